// Stand-in for the station's servers: the live MP3 mount and the now-playing API. It runs on
// 127.0.0.1 on a free port; the https://…example addresses reach it through Host.route().
package fr.evvafen.radio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StationServer implements AutoCloseable {
    public static final Path DEFAULT_NOW_PLAYING = Path.of("stubs/nowplaying.json");

    private final HttpServer server;
    private final byte[] tone = Files.readAllBytes(Path.of("stubs/tone.mp3"));
    private final Path nowPlaying;
    public final AtomicInteger streamRequests = new AtomicInteger();

    public StationServer(Path nowPlaying) throws IOException {
        this.nowPlaying = nowPlaying;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "station");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (exchange) {
                if (path.endsWith(".mp3")) {
                    // A live mount: the short tone again and again until the listener hangs up.
                    streamRequests.incrementAndGet();
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream out = exchange.getResponseBody();
                    while (true) out.write(tone);
                } else if (path.equals("/api/azuracast-nowplaying") && Files.isRegularFile(nowPlaying)) {
                    // Read again on every request, so an edit while the app runs changes the song.
                    byte[] body = Files.readAllBytes(nowPlaying);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException hungUp) {
                // The listener closed the stream.
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
