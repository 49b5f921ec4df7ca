// Stand-in for the NetWare server's web interface (NetWare Remote Manager), which can't be had.
// A plain HTTP server that serves the applet jar, the lantern GIFs, the pages that embed the
// applets (as JNLP files for javaws), the server's health status, read from a file, the mail
// request (no mail leaves the machine) and the health page. It prints a line for each request
// that it acts on.
//
//   java -cp target/nwapplets.jar NWRemoteManager [port] [status file]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class NWRemoteManager implements HttpHandler {
    final static String SERVER_NAME = "NWSERVER";

    File statusFile;

    NWRemoteManager(File statusFile) {
        this.statusFile = statusFile;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8008;
        File statusFile = new File(args.length > 1 ? args[1] : "health.txt");

        start(port, statusFile);
        System.out.println("NetWare Remote Manager stand-in on http://127.0.0.1:" + port
            + "/, health status from " + statusFile);
    }

    static HttpServer start(int port, File statusFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new NWRemoteManager(statusFile));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";

        if (path.equals("/nwapplets.jar")) {
            File jar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
            System.out.println("jar: " + jar);
            if (jar.isFile())
                send(exchange, 200, "application/java-archive", Files.readAllBytes(jar.toPath()));
            else
                send(exchange, 404, "text/plain", "no applet jar".getBytes());
        }
        else if (path.endsWith(".GIF") && getClass().getResource(path) != null) {
            System.out.println("image: " + path);
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream gif = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1)
                gif.write(b, 0, n);
            in.close();
            send(exchange, 200, "image/gif", gif.toByteArray());
        }
        else if (path.equals("/NWSHealth.jnlp")) {
            System.out.println("page: NWSHealth " + query);
            sendApplet(exchange, root, "NWSHealth", 32, 32, query);
        }
        else if (path.equals("/NWHealth/status")) {
            String status = readStatus();
            System.out.println("health status: " + (status == null ? "none" : status));
            if (status == null)
                send(exchange, 503, "text/plain", "no health status".getBytes());
            else
                send(exchange, 200, "text/plain", status.getBytes());
        }
        else if (path.equals("/NWHealth/mail")) {
            System.out.println("mail: " + SERVER_NAME + " health is " + statusWords(query)
                + " (" + query + "); notification mail sent (no mail leaves this machine)");
            send(exchange, 200, "text/plain", "sent".getBytes());
        }
        else if (path.equals("/NWHealth/info")) {
            String status = readStatus();
            System.out.println("health page: " + status);
            send(exchange, 200, "text/html", ("<html><head><title>" + SERVER_NAME + " Health</title></head>"
                + "<body><h1>" + SERVER_NAME + "</h1><p>Server health: " + statusWords(status)
                + "</p></body></html>\n").getBytes());
        }
        else
            send(exchange, 404, "text/plain", "not found".getBytes());
    }

    String readStatus() throws IOException {
        if (!statusFile.isFile())
            return null;
        return new String(Files.readAllBytes(statusFile.toPath())).trim();
    }

    String statusWords(String status) {
        if ("1".equals(status))
            return "good";
        if ("2".equals(status))
            return "suspect";
        if ("3".equals(status))
            return "bad";
        return "unknown";
    }

    // The page that embeds an applet: a JNLP file with one param for each name=value pair.
    void sendApplet(HttpExchange exchange, String root, String applet, int width, int height, String query)
            throws IOException {
        StringBuffer jnlp = new StringBuffer();

        jnlp.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        jnlp.append("<jnlp spec=\"1.0+\" codebase=\"" + root + "\">\n");
        jnlp.append("  <information><title>" + applet + "</title><vendor>" + SERVER_NAME
            + "</vendor></information>\n");
        jnlp.append("  <resources><j2se version=\"1.8+\"/><jar href=\"nwapplets.jar\" main=\"true\"/></resources>\n");
        jnlp.append("  <applet-desc name=\"" + applet + "\" main-class=\"" + applet + "\" documentbase=\""
            + root + "\" width=\"" + width + "\" height=\"" + height + "\">\n");
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int equals = pairs[i].indexOf('=');
                if (equals > 0)
                    jnlp.append("    <param name=\"" + xml(decode(pairs[i].substring(0, equals)))
                        + "\" value=\"" + xml(decode(pairs[i].substring(equals + 1))) + "\"/>\n");
            }
        }
        jnlp.append("  </applet-desc>\n</jnlp>\n");
        send(exchange, 200, "application/x-java-jnlp-file", jnlp.toString().getBytes("UTF-8"));
    }

    String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
