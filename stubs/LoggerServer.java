/*
 * Stand-in for the data logger's web server (not the device itself): the page that the logger
 * generated for the applet, the applet's jar, closew.html and the cgi-bin programs that MultiGraph
 * and DataLoader call, each answer computed from the request and the files beside this one:
 * multigraph.jnlp (the page), lang-<language>.txt (texts), logs/<UID>.log (the log store).
 * Start from the project's root: java stubs/LoggerServer.java [port]   (8080 by default, localhost)
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/* A plain socket server: the JDK's com.sun.net.httpserver refuses the raw '|' of the Mask field
 * that the type-300 request carries in its query. */
public class LoggerServer {
    static final Path STUBS = Path.of("stubs");
    static final Path JAR = Path.of("target", "multigraph.jar");

    record Request(String method, String path, String query, String host, String body) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in data logger on http://localhost:" + port + "/multigraph.jnlp");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket; OutputStream os = socket.getOutputStream()) {
            Request req = read(new BufferedInputStream(socket.getInputStream()));
            String status = "200 OK", type = "text/plain; charset=UTF-8";
            byte[] out;
            try {
                out = answer(req);
                if (req.path().endsWith(".jnlp")) type = "application/x-java-jnlp-file";
                if (req.path().endsWith(".html")) type = "text/html; charset=UTF-8";
                if (req.path().endsWith(".jar")) type = "application/java-archive";
                if (out == null) {
                    status = "404 Not Found";
                    out = "not found\n".getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = "500 Internal Server Error";
                out = (e + "\n").getBytes(StandardCharsets.UTF_8);
            }
            os.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length
                      + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!req.method().equals("HEAD")) os.write(out);
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static Request read(InputStream in) throws IOException {
        String[] first = line(in).split(" ");
        String host = "localhost";
        int length = 0;
        for (String h; !(h = line(in)).isEmpty(); ) {
            String name = h.substring(0, h.indexOf(':')).trim().toLowerCase();
            String value = h.substring(h.indexOf(':') + 1).trim();
            if (name.equals("host")) host = value;
            if (name.equals("content-length")) length = Integer.parseInt(value);
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8).trim();
        int q = first[1].indexOf('?');
        return new Request(first[0], q < 0 ? first[1] : first[1].substring(0, q),
                           q < 0 ? null : first[1].substring(q + 1), host, body);
    }

    static byte[] answer(Request req) throws IOException {
        switch (req.path()) {
            case "/multigraph.jnlp": return page(req);
            case "/multigraph.jar": return Files.readAllBytes(JAR);
            case "/closew.html": return Files.readAllBytes(STUBS.resolve("closew.html"));
            case "/cgi-bin/getlang.cgi": return texts(req.body());
            case "/cgi-bin/nph-graphdata.cgi": return builtinLog(req.body());
            /* server type 500 posts the fields, type 300 asks for its page 15 with them in the query */
            case "/cgi-bin/viewLog.cgi": return oldStyleLog(fields(req.body()));
            default: return req.path().startsWith("/cgi-bin/") ? oldStyleLog(fields(req.query())) : null;
        }
    }

    static Map<String, String> fields(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /* the page, with the codebase it was asked under */
    static byte[] page(Request req) throws IOException {
        return Files.readString(STUBS.resolve("multigraph.jnlp"))
            .replace("http://localhost:8080/", "http://" + req.host() + "/").getBytes(StandardCharsets.UTF_8);
    }

    /* LANGTEXT=<lang>|applet-graph|KEY|KEY|...| : one line per key, in order */
    static byte[] texts(String body) throws IOException {
        String[] req = body.substring("LANGTEXT=".length()).split("\\|");
        Path file = STUBS.resolve("lang-" + req[0] + ".txt");
        if (!Files.exists(file)) file = STUBS.resolve("lang-en.txt");
        Properties texts = new Properties();
        texts.load(Files.newBufferedReader(file, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (String key : Arrays.copyOfRange(req, 2, req.length)) {
            out.append(texts.getProperty(key, key)).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /* the log store: channel ids (d: digital) and one row per sample: time, status, values */
    static class Log {
        List<String> channels = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();

        Log(String uid, long from, long to) throws IOException {
            for (String line : Files.readAllLines(STUBS.resolve("logs").resolve(uid + ".log"))) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("channels")) {
                    channels.addAll(Arrays.asList(f).subList(1, f.length));
                } else if (!f[0].startsWith("#") && !f[0].isEmpty()) {
                    long t = Long.parseLong(f[0]);
                    if (t >= from && t <= to) rows.add(f);
                }
            }
        }

        /* column of a channel id in a row, or -1 */
        int column(String id, boolean digital) {
            int c = channels.indexOf(digital ? "d" + id : id);
            return c < 0 ? -1 : c + 2;
        }
    }

    /* xjstat <db>1 2 <UID> <start> <end> <density> <analog a/b> <digital type 0> <99> <66> <33> <max> <skip> */
    static byte[] builtinLog(String body) throws IOException {
        String[] cmd = body.split("\\s+");
        Log log = new Log(cmd[3], Long.parseLong(cmd[4]), Long.parseLong(cmd[5]));
        List<Integer> analog = columns(log, cmd[7], false);
        List<Integer> digital = columns(log, cmd[8], true);
        int max = Integer.parseInt(cmd[12]);
        StringBuilder out = new StringBuilder("Content-Type: text/plain\n\n");
        for (String[] row : log.rows.subList(0, Math.min(max, log.rows.size()))) {
            out.append(row[0]).append('/').append(row[1]);
            for (int c : analog) out.append('/').append(row[c]);
            if (!digital.isEmpty()) out.append('/');
            for (int c : digital) out.append(row[c]);
            out.append('\n');
        }
        return out.append("LOADOK\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static List<Integer> columns(Log log, String ids, boolean digital) {
        List<Integer> columns = new ArrayList<>();
        if (ids.equals("-")) return columns;
        for (String id : ids.split("/")) {
            int c = log.column(id, digital);
            if (c < 0) throw new IllegalArgumentException("no channel " + id + " in the log");
            columns.add(c);
        }
        return columns;
    }

    /* older servers: a zero-padded count, then time|status|field|field|...| in Mask order */
    static byte[] oldStyleLog(Map<String, String> f) throws IOException {
        if (!f.containsKey("UID")) return null;
        Log log = new Log(f.get("UID"), Long.parseLong(f.get("StartTime")), Long.parseLong(f.get("EndTime")));
        StringBuilder out = new StringBuilder(String.format("%05d\n", log.rows.size()));
        for (String[] row : log.rows) {
            /* status flags stop / no link / off become the digits 3 / 2 / 4, none 1 */
            int status = row[1].charAt(0) == '1' ? 3 : row[1].charAt(1) == '1' ? 2 : row[1].charAt(2) == '1' ? 4 : 1;
            out.append(String.format("%010d|%d|", Long.parseLong(row[0]), status));
            for (String id : f.get("Mask").split("\\|")) {
                int c = log.column(id, false);
                if (c >= 0) {
                    out.append(String.format("%6s|", row[c]));
                } else if ((c = log.column(id, true)) >= 0) {
                    out.append(row[c]).append('|');
                } else {
                    throw new IllegalArgumentException("no channel " + id + " in the log");
                }
            }
            out.append('\n');
        }
        return out.append("LOADOK\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
