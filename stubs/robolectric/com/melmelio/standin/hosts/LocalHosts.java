package com.melmelio.standin.hosts;

import com.melmelio.smart.control.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the outside hosts the app names, on this machine at the address the app's setting
 * gives (BuildConfig.CHECK_INTERNET_ACCESS_URL and GRAVATAR_URL, 127.0.0.1:18089): the page the
 * internet check loads (www.google.com: any path answers 200) and the Gravatar avatar service
 * (www.gravatar.com/avatar/&lt;md5 of the e-mail&gt;?s=&lt;size&gt;&amp;d=404: a PNG of that size for
 * an address given to addAvatar, 404 for any other, as with d=404). A test starts it, and closes
 * it (or never starts it) to take the internet away.
 */
public final class LocalHosts implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Color> avatars = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private LocalHosts(HttpServer server) {
        this.server = server;
    }

    /** Starts the responder; waits up to 10 s for the port if another run still holds it. */
    public static LocalHosts start() throws IOException, InterruptedException {
        URI uri = URI.create(BuildConfig.CHECK_INTERNET_ACCESS_URL);
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
                LocalHosts hosts = new LocalHosts(server);
                server.createContext("/", hosts::answer);
                server.start();
                return hosts;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Gives this e-mail address an avatar (a plain square of this colour). */
    public synchronized void addAvatar(String email, Color color) {
        avatars.put(md5(email.trim().toLowerCase(Locale.US)), color);
    }

    /** The paths (with query) asked so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Color avatar = null;
        boolean isAvatar = uri.getPath().startsWith(URI.create(BuildConfig.GRAVATAR_URL).getPath());
        synchronized (this) {
            requests.add(uri.toString());
            if (isAvatar) {
                avatar = avatars.get(uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
            }
        }
        byte[] body;
        int status = 200;
        if (!isAvatar) {
            body = "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
        } else if (avatar == null) {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        } else {
            body = png(size(uri.getQuery()), avatar);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The "s" parameter, 80 when absent, kept within 1..512 as Gravatar does (up to 2048). */
    private static int size(String query) {
        int size = 80;
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("s=")) {
                    try {
                        size = Integer.parseInt(parameter.substring(2));
                    } catch (NumberFormatException e) {
                        size = 80;
                    }
                }
            }
        }
        return Math.max(1, Math.min(512, size));
    }

    private static byte[] png(int size, Color color) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
