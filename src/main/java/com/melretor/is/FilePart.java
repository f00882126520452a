package com.melretor.is;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file field of a multipart request. The content can be written once, before the parser
 * reads the next part.
 */
class FilePart extends Part {
    private final String fileName;
    private final String contentType;
    private final InputStream in;

    FilePart(String name, String fileName, String contentType, InputStream in) {
        super(name);
        this.fileName = fileName;
        this.contentType = contentType;
        this.in = in;
    }

    /**
     * Returns the file name sent by the browser (it may hold the client's path), or null when
     * no file was chosen.
     */
    String getFileName() {
        return fileName;
    }

    String getContentType() {
        return contentType;
    }

    /**
     * Writes the content to the given file and returns the number of bytes written.
     */
    long writeTo(File file) throws IOException {
        // FileOutputStream creates or truncates the file; try-with-resources closes it even when
        // copying fails.
        try (OutputStream out = new FileOutputStream(file)) {
            // Copying consumes the stream. A second call, or one made after the parser's next
            // readNextPart, finds it ended and writes an empty file.
            return in.transferTo(out);
        }
    }

    @Override
    boolean isFile() {
        return true;
    }
}
