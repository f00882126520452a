package com.melretor.is;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parts of a <tt>multipart/form-data</tt> request one at a time.
 * Each call to readNextPart returns a ParamPart for a plain field or a FilePart for a file
 * field; the content of a part can be read only until the next call, which skips whatever
 * was left unread. A request whose body is larger than the given limit is refused.
 */
class MultipartParser {

    /**
     * The pushback room holds the delimiter.length-1 bytes of a failed look-ahead, and the two
     * bytes unread at the start.
     */
    private final PushbackInputStream in;
    // "\r\n--" followed by the boundary: ends every part, the first one included
    private final byte[] delimiter;
    private final String encoding;
    private PartInputStream current;
    private boolean done = false;

    MultipartParser(HttpServletRequest req, int maxSize) throws IOException {
        String type = req.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data"))
            throw new IOException("Posted content type isn't multipart/form-data");

        // The declared length is checked first; a body without length is counted while reading.
        long length = req.getContentLengthLong();
        // getContentLengthLong is -1 when no length is declared, so such a body passes here and is
        // limited by LimitedInputStream.
        if (length > maxSize)
            throw new IOException("Posted content length of " + length + " exceeds limit of " + maxSize);

        String boundary = extractParam(type, "boundary");
        if (boundary == null)
            throw new IOException("Separation boundary was not specified");
        // ISO-8859-1 turns each character into one byte, so the delimiter compares byte by byte
        // with the raw body. Boundary "abc" gives 7 bytes.
        delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        String enc = req.getCharacterEncoding();
        encoding = (enc != null) ? enc : "UTF-8";

        in = new PushbackInputStream(new LimitedInputStream(new BufferedInputStream(req.getInputStream()), maxSize), delimiter.length);
        // The body starts with "--boundary" without the line break: giving it one back lets the
        // preamble be skipped as if it were a part.
        in.unread(new byte[] { '\r', '\n' });
        // This first stream covers the preamble up to the first delimiter.
        current = new PartInputStream();
    }

    /**
     * Returns the next part of the request, or null when there are no more.
     */
    Part readNextPart() throws IOException {
        if (done)
            return null;
        // Skip what the caller did not read of the previous part (or the preamble)
        current.transferTo(OutputStream.nullOutputStream());

        // After the delimiter: "--" closes the request, otherwise the line ends
        String line = readLine();
        // A missing line also ends the request, so a body cut right after a delimiter gives no
        // part.
        if (line == null || line.startsWith("--")) {
            done = true;
            return null;
        }

        String name = null;
        String fileName = null;
        String contentType = null;
        // Headers end at the first empty line. Lines without a colon are ignored, and a repeated
        // header keeps its last value.
        while ((line = readLine()) != null && line.length() > 0) {
            int p = line.indexOf(':');
            if (p < 0)
                continue;
            String header = line.substring(0, p).trim().toLowerCase();
            String value = line.substring(p + 1).trim();
            if (header.equals("content-disposition")) {
                name = extractParam(value, "name");
                fileName = extractParam(value, "filename");
            } else if (header.equals("content-type"))
                contentType = value;
        }
        if (line == null)
            throw new EOFException("Unexpected end of multipart request");
        if (name == null)
            throw new IOException("Part without a name");

        // This stream is the one the next readNextPart call skips.
        current = new PartInputStream();
        if (fileName == null) {
            // A charset on the part's own Content-Type wins over the request encoding.
            String charset = (contentType != null) ? extractParam(contentType, "charset") : null;
            return new ParamPart(name, current, charset != null ? charset : encoding);
        }
        // An empty file name means that no file was chosen
        return new FilePart(name, fileName.length() > 0 ? fileName : null,
                contentType != null ? contentType : "application/octet-stream", current);
    }

    /**
     * Reads a header line (ISO-8859-1, CRLF removed); null at the end of the stream.
     */
    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // A bare LF also ends a line; CR bytes are dropped wherever they appear.
        while ((c = in.read()) != -1) {
            if (c == '\n')
                break;
            if (c != '\r')
                sb.append((char) c);
        }
        // A last line without LF is still returned.
        if (c == -1 && sb.length() == 0)
            return null;
        return sb.toString();
    }

    /**
     * Returns the value of "key=value" or key="value" in a header such as
     * <tt>form-data; name="a"; filename="b.txt"</tt>, or null.
     */
    private static String extractParam(String header, String key) {
        String lower = header.toLowerCase();
        int start = 0;
        while (true) {
            // Keys match in a lower-cased copy; the value is taken from the original, so its case
            // is kept.
            int p = lower.indexOf(key + "=", start);
            if (p < 0)
                return null;
            // The key must start a parameter: "name" must not be found inside "filename"
            if (p > 0 && lower.charAt(p - 1) != ';' && lower.charAt(p - 1) != ' ') {
                start = p + 1;
                continue;
            }
            p += key.length() + 1;
            if (p < header.length() && header.charAt(p) == '"') {
                int e = header.indexOf('"', p + 1);
                // A quote that is never closed makes the value run to the end of the header.
                return header.substring(p + 1, e < 0 ? header.length() : e);
            }
            int e = header.indexOf(';', p);
            return header.substring(p, e < 0 ? header.length() : e).trim();
        }
    }

    /**
     * The content of one part: ends before the next delimiter.
     */
    class PartInputStream extends InputStream {
        private boolean eof = false;

        @Override
        public int read() throws IOException {
            if (eof)
                return -1;
            // A body that ends inside a part is an error, not truncated content.
            int c = in.read();
            if (c == -1)
                throw new EOFException("Unexpected end of multipart request");
            // Only a CR can start the delimiter, so other bytes pass without look-ahead.
            if (c == delimiter[0]) {
                // Look ahead: either the whole delimiter follows, or the bytes go back
                byte[] buf = new byte[delimiter.length - 1];
                int n = 0;
                // read may return fewer bytes than asked, so the loop fills the buffer or stops at
                // the end.
                while (n < buf.length) {
                    int r = in.read(buf, n, buf.length - n);
                    if (r == -1)
                        break;
                    n += r;
                }
                boolean match = (n == buf.length);
                for (int i = 0; match && i < n; i++)
                    match = (buf[i] == delimiter[i + 1]);
                if (match) {
                    eof = true;
                    return -1;
                }
                // The bytes go back so they are read again. They may hold a CR that starts the
                // real delimiter.
                in.unread(buf, 0, n);
            }
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            int n = 0;
            while (n < len) {
                // Bytes go through read() one by one, so delimiter detection also applies to bulk
                // reads.
                int c = read();
                if (c == -1)
                    break;
                b[off + n++] = (byte) c;
            }
            // -1 comes only when nothing was read, as the InputStream contract requires.
            return (n == 0) ? -1 : n;
        }
    }

    /**
     * Refuses a body longer than the limit, also when the request did not declare its length.
     */
    static class LimitedInputStream extends FilterInputStream {
        private final long limit;
        private long count = 0;

        LimitedInputStream(InputStream in, long limit) {
            super(in);
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c != -1)
                check(1);
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0)
                check(n);
            return n;
        }

        private void check(int n) throws IOException {
            count += n;
            // The count covers every body byte, headers and delimiters included. Bytes unread into
            // the pushback stream sit above this one and are not counted twice.
            if (count > limit)
                throw new IOException("Posted content exceeds limit of " + limit);
        }
    }
}
