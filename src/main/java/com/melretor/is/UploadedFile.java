package com.melretor.is;

import java.io.File;

/**
 * A file saved by MultipartRequest: the folder, the name it got there and its content type.
 * All three are null for a file field left empty.
 */
class UploadedFile {
    private final String dir;
    private final String fileSystemName;
    private final String contentType;

    UploadedFile(String dir, String fileSystemName, String contentType) {
        this.dir = dir;
        this.fileSystemName = fileSystemName;
        this.contentType = contentType;
    }

    String getFileSystemName() {
        return fileSystemName;
    }

    String getContentType() {
        return contentType;
    }

    /**
     * Returns the saved file, or null when no file was uploaded.
     */
    File getFile() {
        // Either one being null means the field was left empty.
        if (dir == null || fileSystemName == null)
            return null;
        // The file is only named here, not checked for existence.
        return new File(dir, fileSystemName);
    }
}
