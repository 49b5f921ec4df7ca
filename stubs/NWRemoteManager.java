// Stand-in for the NetWare server's web interface (NetWare Remote Manager), which can't be had.
// A plain HTTP server that serves the applet jar, the lantern GIFs, the pages that embed the
// applets (as JNLP files for javaws), the server's health status, read from a file, the mail
// request (no mail leaves the machine), the health page, the start page and a few console screens
// (80x25 cells of data type, attribute and character, with a cursor and a handle) that take the
// keys and buttons of nwscreen. It prints a line for each request that it acts on; the console
// screen's polling for its data is not printed.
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
import java.util.Vector;

public class NWRemoteManager implements HttpHandler {
    final static String SERVER_NAME = "NWSERVER";

    final static String SCREENS = "/ServerScreens/NWSCRAPP/";
    final static int ROWS = 25;
    final static int COLS = 80;
    final static int SCREEN_LIST = 98;
    final static int EMERGENCY_CONSOLE = 99;
    final static String[] SPECIAL_KEYS = { "", "", "Enter", "Esc", "Backspace", "Del", "Ins",
        "Up", "Down", "Right", "Left", "Home", "End", "PgUp", "PgDn" };

    File statusFile;
    Vector<Screen> screens = new Vector<Screen>();
    int current = 0;
    Screen special;
    boolean titleBar = false;
    int timeSignature = (int) (System.currentTimeMillis() / 1000 % 100000000) + 1;

    NWRemoteManager(File statusFile) {
        this.statusFile = statusFile;

        Screen console = new Screen(1, "System Console");
        console.box(1, 2, 3, 45, false, 0x1F);
        console.text(2, 4, "NetWare Remote Manager stand-in", 0x1F);
        console.text(5, 0, "Server " + SERVER_NAME + " is up.", 0x0E);
        console.text(7, 0, SERVER_NAME + ":", 0x07);
        console.row = 7;
        console.col = SERVER_NAME.length() + 1;
        screens.add(console);

        Screen logger = new Screen(2, "Logger Screen");
        logger.text(0, 0, "Loading module CONLOG.NLM", 0x07);
        logger.text(1, 0, "Loading module PORTAL.NLM (NetWare Remote Manager)", 0x07);
        logger.text(2, 0, "Health monitor started", 0x0A);
        logger.row = 3;
        screens.add(logger);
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
        else if (path.equals("/GUIMirror/Start")) {
            System.out.println("start page");
            StringBuffer page = new StringBuffer("<html><head><title>" + SERVER_NAME
                + " Console Screens</title></head><body><h1>" + SERVER_NAME + " Console Screens</h1>\n");
            for (int i = 0; i < screens.size(); i++)
                page.append("<p><a href=\"" + SCREENS + (i + 1) + "/FONT/12\">" + (i + 1) + " "
                    + screens.get(i).name + "</a></p>\n");
            send(exchange, 200, "text/html", page.append("</body></html>\n").toString().getBytes());
        }
        else if (path.startsWith(SCREENS) && path.split("/").length >= 5)
            handleScreen(exchange, root, path.substring(SCREENS.length()).split("/", 3));
        else
            send(exchange, 404, "text/plain", "not found".getBytes());
    }

    // /ServerScreens/NWSCRAPP/<n>/<command>/<rest>: screen n, or the current one when n is 0.
    void handleScreen(HttpExchange exchange, String root, String[] request) throws IOException {
        int n;
        try {
            n = Integer.parseInt(request[0]);
        } catch (NumberFormatException e) {
            n = -1;
        }
        boolean known = n >= 0 && n <= screens.size();
        String command = request[1];
        String rest = request.length > 2 ? request[2] : "";

        if (command.equals("TEXTSCR")) {
            send(exchange, 200, "text/plain; charset=UTF-8", (known ? screenData() : "0/0/0/0/").getBytes("UTF-8"));
            return;
        }
        if (command.equals("FONT")) {
            if (known && n != 0) {
                current = n - 1;
                special = null;
            }
            System.out.println("page: nwscreen " + n + " font " + rest);
            int size = Integer.parseInt(rest);
            sendApplet(exchange, root, "nwscreen", 48 * size + 40, 36 * size + 40,
                "fontSize=" + size + "&screen=" + n + "&serverName=" + SERVER_NAME);
            return;
        }
        if (command.equals("INPUT")) {
            input(rest);
            send(exchange, 200, "text/plain", "OK".getBytes());
            return;
        }
        if (command.equals("NEXT") || command.equals("PREV")) {
            current = (current + (command.equals("NEXT") ? 1 : screens.size() - 1)) % screens.size();
            special = null;
        }
        else if (command.equals("CTRLESC")) {
            special = new Screen(SCREEN_LIST, "Screen List");
            special.box(5, 20, 8 + screens.size(), 59, true, 0x1F);
            special.text(6, 22, "Current Screens", 0x1E);
            for (int i = 0; i < screens.size(); i++)
                special.text(7 + i, 22, (i + 1) + "  " + screens.get(i).name, 0x1F);
            special.text(8 + screens.size(), 22, " Type a number, or Esc ", 0x1F);
        }
        else if (command.equals("CTRLALTESC")) {
            special = new Screen(EMERGENCY_CONSOLE, "Emergency Console");
            special.box(8, 15, 12, 64, true, 0x4F);
            special.text(9, 17, "Emergency Console of " + SERVER_NAME, 0x4F);
            special.text(11, 17, "Esc returns to the screen before", 0x4F);
        }
        else if (command.equals("TITLE"))
            titleBar = !titleBar;
        else {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        System.out.println("screen: " + command + ", now " + screen().handle + " " + screen().name);
        send(exchange, 200, "text/plain", "OK".getBytes());
    }

    Screen screen() {
        return special != null ? special : screens.get(current);
    }

    // <handle>/<time signature>/<cursor row>/<cursor column>/ and the cells, three characters each.
    String screenData() {
        Screen s = screen();
        String title = " " + SERVER_NAME + "   " + s.name;
        StringBuffer data = new StringBuffer(s.handle + "/" + timeSignature + "/" + s.row + "/" + s.col + "/");

        for (int i = 0; i < ROWS * COLS; i++) {
            if (titleBar && i < COLS)
                data.append((char) 0).append((char) 0x70).append(i < title.length() ? title.charAt(i) : ' ');
            else
                data.append(s.type[i]).append(s.attr[i]).append(s.ch[i]);
        }
        return data.toString();
    }

    // The codes that nwscreen's keyPressed and keyTyped send: a character and its modifiers,
    // %01 and a special key, %02 and a function key, each with its modifiers.
    void input(String codes) {
        String[] hex = codes.split("%");
        int[] c = new int[hex.length];
        int count = 0;

        for (int i = 0; i < hex.length; i++) {
            try {
                c[count] = Integer.parseInt(hex[i], 16);
                count++;
            } catch (NumberFormatException e) {
            }
        }
        for (int i = 0; i + 1 < count; i += 2) {
            int code = c[i];
            int key = code;
            if ((code == 0x01 || code == 0x02) && i + 2 < count)
                key = c[++i];
            int modifiers = c[i + 1];
            String name;

            if (code == 0x01)
                name = key < SPECIAL_KEYS.length ? SPECIAL_KEYS[key] : "key " + key;
            else if (code == 0x02)
                name = "F" + (key - ((modifiers & 1) != 0 ? 10 : 0) - ((modifiers & 4) != 0 ? 20 : 0)
                    - ((modifiers & 8) != 0 ? 30 : 0));
            else if (code == 0x09)
                name = "Tab";
            else {
                if (code == 0x04)
                    key = '/';
                name = key < 0x20 || key == 0x7F ? "^" + (char) (key ^ 0x40) : key == ' ' ? "Space" : "" + (char) key;
            }
            System.out.println("key: " + ((modifiers & 1) != 0 ? "Shift+" : "") + ((modifiers & 4) != 0 ? "Ctrl+" : "")
                + ((modifiers & 8) != 0 ? "Alt+" : "") + name);
            press(code, key, modifiers);
        }
    }

    void press(int code, int key, int modifiers) {
        Screen s = screen();

        if (code == 0x01) {
            if (key == 3 && special != null)
                special = null;
            else if (key == 2)
                s.newLine();
            else if (key == 4 && s.col > 0)
                s.put(s.row, --s.col, 0, 0x07, ' ');
            else if (key == 7 && s.row > 0)
                s.row--;
            else if (key == 8 && s.row < ROWS - 1)
                s.row++;
            else if (key == 9 && s.col < COLS - 1)
                s.col++;
            else if (key == 10 && s.col > 0)
                s.col--;
        }
        else if (code != 0x02 && code != 0x09 && key >= 0x20 && key != 0x7F && (modifiers & 12) == 0) {
            if (s.handle == SCREEN_LIST) {
                if (key > '0' && key <= '0' + screens.size()) {
                    current = key - '1';
                    special = null;
                }
            }
            else
                s.write((char) key);
        }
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

    // A console screen: 80x25 cells of data type (0x10: a box-drawing character), attribute
    // (background colour in the high four bits, foreground in the low ones) and character.
    static class Screen {
        int handle;
        String name;
        char[] type = new char[ROWS * COLS];
        char[] attr = new char[ROWS * COLS];
        char[] ch = new char[ROWS * COLS];
        int row = 0, col = 0;

        Screen(int handle, String name) {
            this.handle = handle;
            this.name = name;
            for (int i = 0; i < ROWS * COLS; i++)
                put(i / COLS, i % COLS, 0, 0x07, ' ');
        }

        void put(int row, int col, int type, int attribute, char c) {
            this.type[row * COLS + col] = (char) type;
            attr[row * COLS + col] = (char) attribute;
            ch[row * COLS + col] = c;
        }

        void text(int row, int col, String s, int attribute) {
            for (int i = 0; i < s.length(); i++)
                put(row, col + i, 0, attribute, s.charAt(i));
        }

        // A box in the code page's single (0xDA 0xC4 0xBF 0xB3 0xC0 0xD9) or double lines, filled.
        void box(int top, int left, int bottom, int right, boolean dbl, int attribute) {
            for (int r = top; r <= bottom; r++) {
                for (int c = left; c <= right; c++) {
                    char line = ' ';
                    if (r == top || r == bottom)
                        line = dbl ? (char) 0xCD : (char) 0xC4;
                    if (c == left || c == right)
                        line = dbl ? (char) 0xBA : (char) 0xB3;
                    if (r == top && c == left)
                        line = dbl ? (char) 0xC9 : (char) 0xDA;
                    if (r == top && c == right)
                        line = dbl ? (char) 0xBB : (char) 0xBF;
                    if (r == bottom && c == left)
                        line = dbl ? (char) 0xC8 : (char) 0xC0;
                    if (r == bottom && c == right)
                        line = dbl ? (char) 0xBC : (char) 0xD9;
                    put(r, c, line == ' ' ? 0 : 0x10, attribute, line);
                }
            }
        }

        void write(char c) {
            put(row, col, 0, 0x07, c);
            if (++col == COLS)
                newLine();
        }

        void newLine() {
            col = 0;
            if (row < ROWS - 1) {
                row++;
                return;
            }
            System.arraycopy(type, COLS, type, 0, (ROWS - 1) * COLS);
            System.arraycopy(attr, COLS, attr, 0, (ROWS - 1) * COLS);
            System.arraycopy(ch, COLS, ch, 0, (ROWS - 1) * COLS);
            for (int c = 0; c < COLS; c++)
                put(ROWS - 1, c, 0, 0x07, ' ');
        }
    }
}
