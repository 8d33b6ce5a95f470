/*
 * Serves PNG-encoded bitmaps from memory over a loopback HTTP server and records the headers of
 * every request, so tests can count downloads and inspect what was sent. serve stores the bytes
 * under a path and returns the full URL; stop frees the port after each test.
 */
package io.dalvinia.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Loopback image server for the tests: a served path answers 200 with a PNG, any other 404. */
final class ImageServer {

    /**
     * Appended on the server's handler thread while tests read it, hence a copy-on-write list; 404
     * requests are recorded too.
     */
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final HttpServer server;

    ImageServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back, so several servers can
        // run at once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            byte[] body = images.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, as the 404 case needs; otherwise the exact byte count
            // is declared before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    String serve(String path, Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so decoded pixels keep the exact colour.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        images.put(path, png.toByteArray());
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    /** Idles the main looper, where background results arrive, until done (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round runs whatever is queued on the main looper, then sleeps 10 ms.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails the test on timeout instead of returning silently.
        assertTrue(done.getAsBoolean());
    }
}
