/*
 * Records a blob's number, field and row-set indexes, bookmark, size and file metadata; IsValid
 * starts at -1.
 */
package com.melretor.is;

import java.io.Serializable;

final class PBlobCache implements Serializable {
  int BlobNum, FldIndex, RSIndex;
  Object BookMark;
  int IsValid;
  int Size;
  String MimeType,FileName,Extension;
  boolean ToDownload;

  PBlobCache() { 
      IsValid=-1; 
      MimeType="";  
      FileName="";  
      Extension="";
  }
}
