package com.melretor.is.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The blob field (PICTURE) of the product panel: a file uploaded into a row (WCI=IWUpload) and
 * downloaded back (WCI=IWBlob).
 */
class BlobTest extends WebAppBase
{
  @Test
  void fileIsUploadedIntoTheRowAndDownloadedBack() throws Exception
  {
    // (byte)i wraps after 255, so 256 becomes 0 again and the 300 bytes hold every byte value; any
    // bytes altered on the way up or down fail the comparisons.
    byte[] file = new byte[300];
    for (int i = 0; i < file.length; i++)
      file[i] = (byte)i;
    open();
    // unlock the panel and put field 4 (PICTURE) of the current row in upload mode
    String x = rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"unlock\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"upload4\"/>");
    assertTrue(x.contains("mim=\"upload\""), x);

    // the form of the client posts the file
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // ISO-8859-1 turns each char into exactly one byte; the boundary XyZ must match the one in the
    // Content-Type header below.
    body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"B1\"; filename=\"pic.png\"\r\n"
        + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    body.write(file);
    body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
    HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + "?WCI=IWUpload"))
        .header("Content-Type", "multipart/form-data; boundary=XyZ")
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, r.statusCode());

    // The database is read only after this save.
    x = rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
    // the value's link: frame index in two digits and the blob number
    Matcher m = Pattern.compile("url=\"\\?WCI=IWBlob&[a-z;]*WCE=(01[0-9]+)\"").matcher(x);
    assertTrue(m.find(), x);

    // the row holds the file after the 16-byte header of the blob ("BLOB" and the extension)
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("example.db"));
        ResultSet rs = c.createStatement().executeQuery("select PICTURE from PRODUCTS where ID=1")) {
      assertTrue(rs.next());
      byte[] v = rs.getBytes(1);
      // Only the first 7 bytes of the header are compared; bytes 7 to 15 are not checked.
      assertEquals("BLOBpng", new String(v, 0, 7, StandardCharsets.ISO_8859_1));
      assertArrayEquals(file, Arrays.copyOfRange(v, 16, v.length));
    }

    // The same client sends the session cookie of the upload.
    HttpResponse<byte[]> d = http.send(HttpRequest.newBuilder(URI.create(base + "?WCI=IWBlob&WCE=" + m.group(1))).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    // orElse("") makes a missing header fail the comparison instead of throwing.
    assertEquals("image/png", d.headers().firstValue("Content-Type").orElse(""));
    assertArrayEquals(file, d.body());
  }
}
