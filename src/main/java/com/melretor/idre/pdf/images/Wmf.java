/*
 * Registers WMF data as a PdfImage: Init parses nothing itself and passes the raw bytes and size
 * straight to the base class Init.
 */
package com.melretor.idre.pdf.images;

import java.io.ByteArrayInputStream;

final public class Wmf extends PdfImage implements  java.io.Serializable {


    public void Init(byte[] DataPixels,int DataPixelsSize) throws Exception {
        ByteArrayInputStream DataPixelsPtr = new ByteArrayInputStream(DataPixels);
        super.Init(DataPixels,DataPixelsSize);
    }

}
