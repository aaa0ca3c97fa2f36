package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for an internet radio station and file host, which can't be had here. It serves the
 * audio files of a folder at /files/NAME, plays them in a loop as a live stream at /stream, and
 * reports its status at /7.html as "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". The status is 1 (on the air) while the folder has an audio file
 * to stream, else 0; the listener figures are counted from the connections to the stream, the
 * bitrate and title come from the file being streamed.
 *
 * Usage: java -cp target/classes station.RadioStation PORT FOLDER [MAX_LISTENERS]
 */
public class RadioStation {
    private final File folder;
    private final int maxListeners;
    private final HttpServer server;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile File nowPlaying;

    public RadioStation(int port, File folder, int maxListeners) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public static void main(String[] args) throws IOException {
        RadioStation station = new RadioStation(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 32);
        station.start();
        System.out.println("Station on http://localhost:" + station.getPort() + "/stream");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
    }

    private synchronized String status() {
        File file = nowPlaying;
        String title = file != null ? file.getName().replaceFirst("\\.[^.]*$", "") : "";
        int bitrate = file != null ? bitrateOf(file) : 0;
        int onAir = audioFiles().length > 0 ? 1 : 0;
        return currentListeners + "," + onAir + "," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + "," + bitrate + "," + title;
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Plays the folder's audio files one after another, for as long as the listener stays, at
     * the pace of each file's bitrate.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        // The file list is read once per connection, so files added to or removed from the folder
        // later don't change what an open stream plays.
        File[] files = audioFiles();
        synchronized (this) {
            if (files.length == 0) {
                send(exchange, 503, "text/html", "<html><body>Off the air</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/html", "<html><body>Station full</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(files[0]));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // Each connection starts from the first file and keeps its own position, unlike a live
            // broadcast, where every listener hears the same point of one shared stream.
            for (int i = 0; ; i = (i + 1) % files.length) {
                // nowPlaying is shared by all stream threads, so the status reports whichever
                // listener's loop last moved to a new file, not one broadcast track.
                nowPlaying = files[i];
                byte[] data = Files.readAllBytes(files[i].toPath());
                // Files without a WAV header get bitrate 0. The status reports that as is, and the
                // stream is paced at the 1024-byte floor, so its speed does not follow the file's
                // real bitrate.
                int bytesPerTenth = Math.max(bitrateOf(files[i]) * 1000 / 8 / 10, 1024);
                for (int offset = 0; offset < data.length; offset += bytesPerTenth) {
                    out.write(data, offset, Math.min(bytesPerTenth, data.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /**
     * The folder's audio files in name order; none while the folder is empty or missing.
     */
    private File[] audioFiles() {
        File[] files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(wav|mp3|ogg)"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * Kilobits a second, from a WAV file's header; 0 for other files.
     */
    private static int bitrateOf(File file) {
        try {
            byte[] header = Arrays.copyOf(Files.readAllBytes(file.toPath()), 44);
            if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                return 0;
            }
            return ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
        } catch (IOException e) {
            return 0;
        }
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
