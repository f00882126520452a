/*
 * Decodes a PNG byte array into a three-bytes-per-pixel buffer, plus an optional palette and
 * rendering intent, for the PdfImage base class. Init checks the signature, then reads chunks one
 * after another through the inner PngChunk reader until IEND, keeping header, palette, intent and
 * compressed-data state in local variables. IDAT payloads are inflated in order into one buffer
 * sized from the header values, so those must be read before the first IDAT. Rows are then copied
 * into Data without their leading filter byte, and the base Init runs last with the original
 * bytes.
 */
package com.melretor.idre.pdf.images;

import java.io.ByteArrayInputStream;
import java.util.zip.Inflater;

final public class Png extends PdfImage implements  java.io.Serializable {
    /**
     * Reusable reader for one chunk: length, four-letter type, payload and CRC, read in stream
     * order; each Read overwrites the fields from the previous chunk.
     */
    class PngChunk implements  java.io.Serializable {
        int Len;                    //uint      Length
        int Type;                   //uint      Chunk Type Code
        /**
         * Stays null for zero-length chunks, so callers cannot assume a payload stream exists.
         */
        byte[] DataBytes = null;    //          Chunk Data
        long CRC;                //          CRC
        public PngChunk() {

        }
        /**
         * Consumes exactly one chunk from the shared stream and leaves it at the next chunk's
         * length field; throws on a type byte outside A-Z or a-z, or on a length larger than the
         * bytes left.
         */
        public void Read(ByteArrayInputStream DataPixelsPtr) throws Exception {
            // Cleared first so an empty chunk does not expose the previous chunk's payload.
            DataBytes = null;
            Len=(int)GetUINT(DataPixelsPtr, true);
            Type=(int)GetUINT(DataPixelsPtr, true);
            // The type is checked as one 32-bit value whose top byte is its first letter; each
            // byte must be 65-90 or 97-122, so 0x49 passes and 0x31 throws.
            if (!(((Type>>24)>=65)&&((Type>>24)<=90) ||
                    ((Type>>24)>=97)&&((Type>>24)<=122)))
                throw new Exception("[Png::Chunk.Read] Wrong type byte0 (= "+(char)(Type >>24)+")");
            if (!(((((Type>>16)&0xff)>=65)&&(((Type>>16)&0xff)<=90)) ||
                    ((((Type>>16)&0xff)>=97)&&(((Type>>16)&0xff)<=122))))
                throw new Exception("[Png::Chunk.Read] Wrong type byte1 (= "+(char)((Type >>16)&0xff)+")");
            if (!(((((Type>>8)&0xff)>=65)&&(((Type>>8)&0xff)<=90)) ||
                    ((((Type>>8)&0xff)>=97)&&(((Type>>8)&0xff)<=122))))
                throw new Exception("[Png::Chunk.Read] Wrong type byte2 (= "+(char)((Type >>8)&0xff)+")");
            if (!((((Type&0xff)>=65)&&((Type&0xff)<=90)) ||
                    (((Type&0xff)>=97)&&((Type&0xff)<=122))))
                throw new Exception("[Png::Chunk.Read] Wrong type byte3 (= "+(char)(Type &0xff)+")");

            // Checking against available() keeps the byte loop below from reading past the end of
            // the input; a negative value comes from the int cast of a field at or above 2^31.
            if (Len < 0 || Len > DataPixelsPtr.available())
                throw new Exception("[Png::Chunk.Read] Wrong chunk length (= "+Len+")");
            if (Len!=0) {
                DataBytes = new byte[Len];
                for (int i=0;i< Len;i++)
                    DataBytes[i] = (byte) DataPixelsPtr.read();
            }
            // The CRC is read so that the stream is positioned at the next chunk.
            CRC=GetUINT(DataPixelsPtr, true);
        }
    }

    /**
     * Parses the whole PNG in DataPixels and fills Width, Height, BitsPerComponent, Palette, Dict,
     * Data and ColorSpace before delegating to the base Init; any layout it does not accept raises
     * an Exception.
     */
    public void Init(byte[] DataPixels,int DataPixelsSize) throws Exception {
        ByteArrayInputStream DataPixelsPtr = new ByteArrayInputStream(DataPixels);

        // The eight signature bytes are read one at a time and each compared to its fixed value,
        // so the first mismatch names its position in the message.
        int b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==137))
            throw new Exception("[Png::Init] Wrong signature byte0 (= 0x"+Integer.toHexString(b)+")");
        b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==80))
            throw new Exception("[Png::Init] Wrong signature byte1 (= 0x"+Integer.toHexString(b)+")");
        b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==78))
            throw new Exception("[Png::Init] Wrong signature byte2 (= 0x"+Integer.toHexString(b)+")");
        b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==71))
            throw new Exception("[Png::Init] Wrong signature byte3 (= 0x"+Integer.toHexString(b)+")");
        b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==13))
            throw new Exception("[Png::Init] Wrong signature byte4 (= 0x"+Integer.toHexString(b)+")");
        b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==10))
            throw new Exception("[Png::Init] Wrong signature byte5 (= 0x"+Integer.toHexString(b)+")");
        b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==26))
            throw new Exception("[Png::Init] Wrong signature byte6 (= 0x"+Integer.toHexString(b)+")");
        b=(int)GetNUINT(DataPixelsPtr, 1);
        if (!(b==10))
            throw new Exception("[Png::Init] Wrong signature byte7 (= 0x"+Integer.toHexString(b)+")");
        
        // A single chunk object is reused for every chunk read in the loop.
        PngChunk Chunk = new PngChunk();
        int ColorType=0;
        int BitDepth=0;
        int CompressionMethod=0;
        int FilterMethod=0;
        int InterlaceMethod=0;
        float GammaFact = 1;
        // One Inflater spans all IDAT chunks because their payloads form one continuous zlib
        // stream.
        Inflater decompr = new Inflater();
        byte[] BuffOut = null;
        int BuffOutLen = 0;
        // Counts the bytes inflated so far, which is also where the next IDAT chunk's output
        // starts.
        int BuffOutPtr  =0;

        boolean Done = false;
        // Runs until an IEND chunk; chunk types not listed in the switch are read and skipped.
        while (!Done) {
            Chunk.Read(DataPixelsPtr);
            ByteArrayInputStream Ptr=null;
            // Ptr stays null for empty chunks.
            if (Chunk.DataBytes != null)
                Ptr=new ByteArrayInputStream(Chunk.DataBytes);
            switch (Chunk.Type){
                case 0x49484452:    //IHDR
                    Width=(int)GetUINT(Ptr, true);
                    Height=(int)GetUINT(Ptr, true);
                    if (Width <= 0 || Height <= 0)
                        throw new Exception("[Png::Init] IHDR table: Wrong image size (= " + Width + "x" + Height + ")");
                    BitDepth=(int)GetNUINT(Ptr, 1);
                    // A 16-bit depth is reported on the PDF side as 8 bits per component.
                    BitsPerComponent = BitDepth;
                    if (BitsPerComponent==16)
                        BitsPerComponent=8;
                    ColorType=(int)GetNUINT(Ptr, 1);
                    // allowed PNG color types: gray, RGB, palette, gray+alpha, RGB+alpha
                    if (!((ColorType==0)||(ColorType==2)||
                            (ColorType==3)||(ColorType==4)||
                            (ColorType==6)))
                        throw new Exception("[Png::Init] IHDR table: Wrong Bit Depth (= " +ColorType+ ")");
                    CompressionMethod=(int)GetNUINT(Ptr, 1);
                    if (!(CompressionMethod==0))
                        throw new Exception("[Png::Init] IHDR table: Compression not handled");
                    FilterMethod=(int)GetNUINT(Ptr, 1);
                    if (!(FilterMethod==0))
                        throw new Exception("[Png::Init] IHDR table: FilterMethod not handled");
                    InterlaceMethod=(int)GetNUINT(Ptr, 1);
                    if (!(InterlaceMethod==0))
                        throw new Exception("[Png::Init] IHDR table: InterlaceMethod not handled");
                    break;
                case 0x504C5445:    //PLTE
                    // Gray types reject a palette; types 2 and 6 accept one but ignore it, and
                    // only type 3 builds one.
                    if ((ColorType==0)||(ColorType==4))
                        throw new Exception("[Png::Init] PLTE table: Wrong ColorType (=" + ColorType + ")");
                    if (ColorType==3) {
                        // Each entry is three bytes, so a 12-byte chunk gives 4 entries.
                        if ((Chunk.Len%3)!=0)
                            throw new Exception("[Png::Init] PLTE table: Wrong Chunk Length (=" + Chunk.Len +  "): must be a multiple of 3");
                        else
                            ComputePalette(Ptr, (Chunk.Len/3));
                    }
                    break;
                case 0x67414d41:    //gAMA
                    // The stored integer becomes its reciprocal scaled by 100000, so 45455 gives
                    // about 2.2; zero is left as it is so that nothing is divided by it.
                    GammaFact = GetUINT(Ptr, true);
                    if (GammaFact!=0)
                        GammaFact=(float)(100000.0/GammaFact);
                    break;
                case 0x73524742:    //sRGB
                    // The single payload byte selects the rendering intent written to the image
                    // dictionary; any value above 3 is rejected.
                    b = (int)GetNUINT(Ptr, 1);
                    switch (b){
                        case 0:
                            Dict.Add("/Intent","/Perceptual");
                            break;
                        case 1:
                            Dict.Add("/Intent","/RelativeColorimetric");
                            break;
                        case 2:
                            Dict.Add("/Intent","/Saturation");
                            break;
                        case 3:
                            Dict.Add("/Intent","/AbsoluteColorimetric");
                            break;
                        default:
                            throw new Exception("[Png::Init] sRGB table: Unexpected type (=" +b+ ")");
                    }
                    break;
                case 0x69434350:    //iCCP
                    // Skips the NUL-terminated profile name; the loop also consumes the terminator,
                    // and the byte read after it is checked as the compression method.
                    for(b = (int)GetNUINT(Ptr, 1); b != 0; b = (int)GetNUINT(Ptr, 1));
                    b=(int)GetNUINT(Ptr, 1);
                    if (b != 0)
                        throw new Exception("[Png::Init] iCCP table: Unexpected compression method (=" + b +  ")");
                    break;
                case 0x49444154:    //IDAT
                    // The output buffer is allocated on the first IDAT only, from the header
                    // values read so far; later IDAT chunks append to it.
                    if(BuffOut==null){
                        long OutLen = 0;
                        switch (ColorType) {
                            case 2:    // RGB
                                // Sizes allow one extra row and column of slack, so RGB at 100x50
                                // gives 3*101*51 = 15453 bytes, or 15463 with the margin below.
                                OutLen = 3L * (Width + 1L) * (Height + 1L);
                                break;
                            case 3:    // palette
                                OutLen = 2L * (Width + 1L) * (Height + 1L);
                                break;
                            case 0:    // gray
                                OutLen = BitDepth * (Width + 1L) * (Height + 1L) / 8;
                                break;
                            case 4:    // gray + alpha
                                OutLen = BitDepth * (Width + 1L) * (Height + 1L) / 8;
                                break;
                            case 6:    // RGB + alpha
                                OutLen = BitDepth * (Width + 1L) * (Height + 1L) * 6;
                                break;
                        }
                        OutLen+=10; //margin of safety
                        // Sizes are computed as long so that this check catches dimensions whose
                        // buffer would not fit in an int.
                        if (OutLen > Integer.MAX_VALUE)
                            throw new Exception("[Png::Init] IDAT table: image too large (= " + Width + "x" + Height + ")");
                        BuffOutLen = (int)OutLen;
                        BuffOut = new byte[BuffOutLen];
                    }
                    // Each chunk's payload replaces the Inflater's input, and its output is
                    // written at BuffOutPtr into the space still free.
                    decompr.setInput(Chunk.DataBytes,0,Chunk.Len);
                    BuffOutPtr += decompr.inflate(BuffOut, BuffOutPtr, BuffOut.length-BuffOutPtr);
                    break;
                case 0x49454E44:    //IEND
                    Done = true;
                    break;
            }//switch
        } //while
        // Releases the Inflater's native zlib resources once all chunks are read.
        decompr.end();

        //GammaFact is not handled in Java
        if (Height > 0 && Width > 0 &&
                (BuffOut == null || (3L * Width + 1L) * Height > BuffOut.length))
            throw new Exception("[Png::Init] Image data too short for size " + Width + "x" + Height);
        // The check above requires one filter byte plus three bytes per pixel in every row, so
        // 100x50 needs 301*50 = 15050 bytes, which fits in 15463; Data then holds three bytes per
        // pixel with no filter bytes.
        DataSize = Width * Height * 3;
        Data = new byte[DataSize];
        int idx = 0;
        // Assumes unfiltered rows of three bytes per pixel; each row is taken as one filter byte
        // followed by its pixel bytes.
        for (int y = 0; y< Height;y++) {
            // skip the filter-type byte at the start of each row
            idx++;
            // Row y starts at y*Width*3 in Data, while idx in BuffOut moves one byte further ahead
            // per row because of the skipped filter bytes.
            for (int x = 0; x < Width *3;x++)
                Data[x+ y * Width *3] = BuffOut[idx++];
        }
        ColorSpace = 3;
        // The base Init receives the original file bytes, not the decoded Data.
        super.Init(DataPixels,DataPixelsSize);
    }

    /**
     * Writes the raw palette into Palette as a parenthesised PDF literal string, escaping the
     * bytes that would otherwise break the string.
     */
    private void           ComputePalette(ByteArrayInputStream DataPixels,int nEntries) {


        // Each of the nEntries*3 raw bytes takes at most two output bytes, plus the two
        // parentheses, so 4 entries reserve 26 bytes; PaletteSize keeps the raw count of 12 and
        // PaletteLen ends at the escaped length.
        Palette = new byte[nEntries*6+2];
        PaletteSize = nEntries * 3;
        PaletteLen = 0;

        Palette[PaletteLen++] = 0x28;    // (
        for (int i=0; i< nEntries*3;i++) {
            byte b = (byte) DataPixels.read();
            // A raw 0x28 becomes the two bytes backslash and open parenthesis, while bytes 128-255
            // are negative as Java bytes and are copied unchanged by the default case.
            switch (b) {
                case 8:
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = 'b';
                    break;
                case 9:
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = 't';
                    break;
                case 10:
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = 'n';
                    break;
                case 13:
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = 'r';
                    break;
                case 12:
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = 'f';
                    break;
                case 40:    // (
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = '(';
                    break;
                case 41:    // )
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = ')';
                    break;
                case 92:
                    Palette[PaletteLen++] = '\\';
                    Palette[PaletteLen++] = '\\';
                    break;
                default:
                    Palette[PaletteLen++] = b;
                    break;
            }
        }
        Palette[PaletteLen++] = 0x29;      // )
    }

}
