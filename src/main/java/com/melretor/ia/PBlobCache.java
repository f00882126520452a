/*
 * Holds the state of one blob value: its stored file name, size, extension, MIME type and preview,
 * plus a pending edit (Deleted or Updated with the New* values) made before saving. getSize,
 * getFile and getExtension return the pending values when there is an edit, with deletion taking
 * precedence. Update records an edit from a file or null, Reset drops it, and both call InLine to
 * decide from the MIME type whether the content can be shown inline as an image.
 */
package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IDRemoteConnection;

final class PBlobCache {
  int BlobNum;            // Position in the list
  int FldIndex;           // Index of the field containing the set of Blobs
  int RSIndex;
  int BookMark;
  int Size;
  boolean ToDownload = false;
  boolean ToDelete = false;
  int IsValid = -1;
  String MimeType = "";
  String FileName = "";
  String Extension = "";
  boolean IsBlob;
  boolean Downloading = false;
  boolean Downloaded = false;
  boolean DownError = false;
  String SQL = null;
  IDPanel SrcPanel = null;
  IDRemoteConnection DB = null;
  IDCachedRowSet OutRS = null;
  java.util.LinkedList ParamList = null;
  boolean InLine = false;
  String BlobText = null;
  javax.swing.ImageIcon BlobImage = null;

  // In save operations
  boolean Deleted = false;
  boolean Updated = false;
  String NewFile = "";
  int NewSize = 0;
  String NewExtension = "";

  /**
   * Resets the content and edit state but keeps the position, field, bookmark, query and
   * connection fields.
   */
  void clear() {
    Size = 0;
    ToDownload = false;
    ToDelete = false;
    IsValid = -1;
    MimeType = "";
    FileName = "";
    Extension = "";
    Downloading = false;
    Downloaded = false;
    DownError = false;
    InLine = false;
    BlobText = null;
    BlobImage = null;

    Deleted = false;
    Updated = false;
    NewFile = "";
    NewSize = 0;
    NewExtension = "";
  }

  int getSize() {
    if (Deleted)
      return 0;
    if (Updated)
      return NewSize;
    return Size;
  }

  String getFile() {
    if (Deleted)
      return "";
    if (Updated)
      return NewFile;
    return FileName;
  }

  String getExtension() {
    if (Deleted)
      return "";
    if (Updated)
      return NewExtension;
    return Extension;
  }

  // Reset modifiche
  void Reset() {
    // Rebuilds the inline preview from the saved file, since a pending edit may have replaced
    // BlobImage and InLine; the New* values stay, but the getters ignore them once both flags are
    // false.
    if (Deleted || Updated)
      InLine(FileName);
    Deleted = false;
    Updated = false;
  }

  /**
   * A null file marks the blob as deleted. For "photo.jpg" the new extension is "jpg"; a name with
   * no dot keeps the previous NewExtension.
   */
  void Update(java.io.File f) {
    if (f == null) {
      Deleted = true;
      Updated = false;
    }
    else {
      Deleted = false;
      Updated = true;
      Downloaded = true;
      NewFile = f.toString();
      int p = NewFile.lastIndexOf('.');
      if (p > -1)
        NewExtension = NewFile.substring(p + 1);
      // The file length is cast to int.
      NewSize = (int)f.length();
      InLine(NewFile);
    }
  }

  /**
   * The parameter hides the field of the same name. On an empty name only the flag is reset and
   * BlobImage is kept.
   */
  void InLine(String FileName) {
    // Reset the inline flag
    InLine = false;
    if (FileName.length() == 0)
      return;
    // The type comes from the JDK file-name map, which goes by the name's extension; a null result
    // leaves InLine false.
    MimeType = java.net.URLConnection.getFileNameMap().getContentTypeFor(FileName);
    if (MimeType != null && MimeType.substring(0,5).equals("image")) {
      // mime type is image/...
      try {
        BlobImage = new javax.swing.ImageIcon(FileName);
        // The flag is set only after the ImageIcon has been built without an exception.
        InLine = true;
      } catch(Exception e) {}
    }
  }
}
