package com.melretor.is;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A plain form field of a multipart request. Its value is read when the part is created,
 * since the parser moves on to the next part afterwards.
 */
class ParamPart extends Part {
    private final byte[] value;
    private final String encoding;

    ParamPart(String name, InputStream in, String encoding) throws IOException {
        super(name);
        this.encoding = encoding;
        // The whole value is read into memory here, up to the next delimiter.
        value = in.readAllBytes();
    }

    /**
     * Returns the value decoded with the request's (or the part's) character set.
     */
    String getStringValue() throws UnsupportedEncodingException {
        // Decoding runs on every call; an unknown charset name throws.
        return new String(value, encoding);
    }

    @Override
    boolean isParam() {
        return true;
    }
}
