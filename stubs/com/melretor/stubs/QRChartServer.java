// Stand-in (stubs/) for a remote chart service that can't be had here: makes QR images with ZXing.
package com.melretor.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the remote chart service that IDImage.CreateQRCode calls (the address is the
 * setting com.melretor.IDImage.QRChartUrl). It answers GET or POST requests with the same
 * parameters the code sends: cht=qr, chs=WIDTHxHEIGHT, chl=text, chld=LEVEL|MARGIN, and returns
 * the QR code as a PNG image (image/png), drawn by ZXing. Other cht values get 400.
 * Start it with start(port) (0 picks a free port) on 127.0.0.1, and stop it with stop().
 */
public class QRChartServer {

    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/chart", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String q = ex.getRequestURI().getRawQuery();
            if ("POST".equals(ex.getRequestMethod()))
                q = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = RestServiceStub.parse(q);
            if (!"qr".equals(p.get("cht"))) {
                reply(ex, 400, "text/plain", "cht=qr expected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] size = p.getOrDefault("chs", "100x100").split("x");
            int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
            String[] chld = p.getOrDefault("chld", "L|4").split("\\|");
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(chld[0]));
            hints.put(EncodeHintType.MARGIN, chld.length > 1 ? Integer.parseInt(chld[1]) : 4);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix m = new QRCodeWriter().encode(p.getOrDefault("chl", ""), BarcodeFormat.QR_CODE, w, h, hints);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            reply(ex, 200, "image/png", png.toByteArray());
        } catch (Exception e) {
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
