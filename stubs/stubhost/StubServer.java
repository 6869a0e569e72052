/*
 * Stand-in for the dictionary download host (Config.DB_URL_BASE) and the demo host of
 * example.GZIPTest: a small static HTTP server on 127.0.0.1. Clients reach it as their HTTP proxy
 * (http.proxyHost/http.proxyPort), so the URLs in the code stay as they are.
 */
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class StubServer implements HttpHandler {
    public static final String DICTIONARY_PATH = "/db/release/enen/";
    public static final String MANIFEST = "enen.manifest";
    public static final String DEMO_PATH = "/demo/svg/";

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public StubServer() throws IOException {
        ByteArrayOutputStream idx = new ByteArrayOutputStream(), dat = new ByteArrayOutputStream();
        DictionaryWriter.write(DictionaryWriter.readWordList(resource("words.tsv")), idx, dat, true);
        files.put(DICTIONARY_PATH + "enen.idx", idx.toByteArray());
        files.put(DICTIONARY_PATH + "enen.dat", dat.toByteArray());
        String manifest = "# local name, remote name, size\n"
                + "enen.idx\tenen.idx\t" + idx.size() + "\n"
                + "enen.dat\tenen.dat\t" + dat.size() + "\n";
        files.put(DICTIONARY_PATH + MANIFEST, manifest.getBytes("UTF-8"));

        byte[] svg = readAll(resource("roadmap.svg"));
        ByteArrayOutputStream svgz = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(svgz);
        gzip.write(svg);
        gzip.close();
        files.put(DEMO_PATH + "roadmap.svg", svg);
        files.put(DEMO_PATH + "roadmap.svgz", svgz.toByteArray());
    }

    /** Starts listening on a free port of 127.0.0.1 and makes it this JVM's HTTP proxy. Returns the port. */
    public int start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return port;
    }

    public byte[] get(String path) {
        return files.get(path);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form "bytes=N-" is honoured here. Any other Range value, such as
        // "bytes=0-99", a suffix range or several ranges, is ignored, and the whole file goes out
        // with 200. HTTP lets a server ignore Range in this way, but a full server would answer
        // those forms with 206 and the bytes asked for.
        if (range != null && range.matches("bytes=\\d+-"))
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= body.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(body, from, body.length - from);
        out.close();
    }

    private static InputStream resource(String name) {
        return StubServer.class.getResourceAsStream(name);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Starts the server, then runs the main method of the class named first with the arguments after it. */
    public static void main(String[] args) throws Exception {
        System.out.println("Stub server on 127.0.0.1:" + new StubServer().start());
        if (args.length > 0) {
            Method main = Class.forName(args[0]).getMethod("main", String[].class);
            main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        }
    }
}
