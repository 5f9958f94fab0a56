package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote audio host and its SHOUTcast-v1 style radio server, for running and
 * testing on this machine. It serves on the loopback address:
 * /audio/NAME.wav (a generated one-second tone), /playlist/NAME.m3u (an M3U list of this server's
 * tracks and stream), /stream (an endless live tone), /7.html (the stream's status line, computed
 * from this server's own state: the current listeners are its open /stream connections, the unique
 * listeners their distinct remote addresses) and /index.html (a plain HTML page). Settings: the port
 * (first argument or -Dport, default 8642), the stream's song title (-Dsong) and bitrate (-Dbitrate),
 * the listener limit it reports (-Dmax).
 * Run: java stubs/server/StubServer.java [port]
 */
public class StubServer {
    private static final int RATE = 8000;
    private final HttpServer http;
    private final String song = System.getProperty("song", "Stub Radio - Test Tone");
    private final int bitrate = Integer.getInteger("bitrate", 64);
    private final int max = Integer.getInteger("max", 32);
    /** Open /stream connections per remote address; guarded by this. */
    private final Map<String, Integer> uniqueListeners = new HashMap<>();
    private int listeners;
    private int peak;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8642);
        start(port);
        System.out.println("Serving on http://localhost:" + port + "/");
    }

    /** Starts a server on the loopback address and the given port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                byte[] tone = tone(path.hashCode(), RATE);
                send(exchange, "audio/wav", concat(wavHeader(tone.length), tone));
            } else if (path.startsWith("/playlist/") && path.endsWith(".m3u")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                send(exchange, "audio/x-mpegurl", ("#EXTM3U\n"
                        + "#EXTINF:1,Track Two\n" + base + "/audio/track2.wav\n"
                        + "#EXTINF:1,Track Three\n" + base + "/audio/track3.wav\n"
                        + "#EXTINF:-1,Stub Radio\n" + base + "/stream\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    // The second value is always 1 here, while a SHOUTcast v1 server reports 0
                    // there when no source is feeding its stream.
                    status = listeners + ",1," + peak + "," + max + "," + uniqueListeners.size() + "," + bitrate + "," + song;
                }
                send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/index.html")) {
                send(exchange, "text/html", "<html><body>Stub server</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends an endless tone until the listener goes away; each open connection is one listener. */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            uniqueListeners.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", song);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] second = tone(440, RATE);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                listeners--;
                uniqueListeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Unsigned 8-bit mono samples of a sine tone; the seed picks the pitch. */
    private static byte[] tone(int seed, int samples) {
        double hz = 300 + Math.floorMod(seed, 500);
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / RATE));
        }
        return data;
    }

    private static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
