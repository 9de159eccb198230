// Stand-in for the maker's backend, for development and tests only. It replaces the remote
// services the app calls (login, document package list and zip download, price list, cart
// order, warranty lookup) with a small local HTTP server that works from the files under
// stubs/server/data. Tokens and accepted orders live in memory only: a restart forgets them.
// Run from the repository root: java stubs/server/src/backend/BackendStub.java [port] [dataDir]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendStub {
    static final String META = "package.properties";
    static final String TEXT = "text/plain; charset=utf-8", JSON_TYPE = "application/json; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user name
    private final List<String> orders = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        BackendStub stub = start(port, dir);
        System.out.println("backend stub on http://127.0.0.1:" + stub.port() + "/ with data " + dir.getAbsolutePath());
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) serving the given data folder. */
    public static BackendStub start(int port, File dataDir) throws IOException {
        return new BackendStub(port, dataDir);
    }

    private BackendStub(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops the server at once; tokens and orders are lost. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    /** Accepted orders, oldest first, each as JSON {"user","ordercode","refcustomerorder","items"}. */
    public List<String> orders() { synchronized (orders) { return new ArrayList<>(orders); } }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.equals("/pricelist") && method.equals("GET")) {
                reply(ex, 200, JSON_TYPE, pricelist());
            } else if (path.startsWith("/packages/") && path.endsWith(".zip") && method.equals("GET")) {
                byte[] zip = zipPackage(path.substring(10, path.length() - 4));
                if (zip == null) reply(ex, 404, TEXT, "not found");
                else reply(ex, 200, "application/zip", zip);
            } else if (Arrays.asList("/login", "/documents", "/cart", "/warranty").contains(path) && method.equals("POST")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String body = post(path, form, ex.getRequestHeaders().getFirst("Host"));
                reply(ex, 200, body.startsWith("{") ? JSON_TYPE : TEXT, body);
            } else {
                reply(ex, 404, TEXT, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, TEXT, "ERR: server error");
        } finally {
            ex.close();
        }
    }

    private String post(String path, Map<String, String> form, String host) throws IOException {
        String action = form.getOrDefault("Action", ""), user = form.getOrDefault("User", "").trim();
        if (path.equals("/login")) {
            if (!action.equals("LOGIN")) return "ERR: unknown action";
            Map<String, Object> u = findUser(user);
            if (u == null || !String.valueOf(u.get("password")).equals(form.get("Password"))) return "0";
            String token = UUID.randomUUID().toString().replace("-", ""); // from a SecureRandom
            tokens.put(token, String.valueOf(u.get("user")));
            return token;
        }
        String expected = Map.of("/documents", "APPSERVICE001", "/cart", "APPSERVICE002", "/warranty", "APPSERVICE003").get(path);
        if (!action.equals(expected)) return "ERR: unknown action";
        String owner = tokens.get(form.getOrDefault("IDLogin", ""));
        Map<String, Object> u = findUser(user);
        if (owner == null || u == null || !owner.equalsIgnoreCase(user)) return "ERR: invalid login";
        if (path.equals("/documents")) return documents(u, host);
        if (path.equals("/cart")) return cart(String.valueOf(u.get("user")), form.getOrDefault("Order", ""));
        return warranty(u, form.getOrDefault("Serial", ""));
    }

    // ---- services ----

    private String documents(Map<String, Object> user, String host) throws IOException {
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + port();
        List<Object> products = new ArrayList<>();
        File[] dirs = new File(dataDir, "packages").listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (File d : dirs) {
                String id = d.getName();
                if (!id.matches("[A-Z0-9_-]+")) continue;
                Properties meta = new Properties();
                File mf = new File(d, META);
                if (mf.isFile()) try (Reader r = Files.newBufferedReader(mf.toPath(), StandardCharsets.UTF_8)) { meta.load(r); }
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("code", meta.getProperty("code", id));
                p.put("name", meta.getProperty("name", id));
                p.put("url", "http://" + host + "/packages/" + id.toLowerCase() + ".zip");
                p.put("data", fmt.format(new Date(newest(d, d))));
                p.put("mat", meta.getProperty("mat", ""));
                p.put("datap", meta.getProperty("datap", ""));
                products.add(p);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("country", user.get("country"));
        out.put("products", products);
        return Json.write(out);
    }

    /** Newest modification time of the files under dir, the metadata file left out. */
    private static long newest(File root, File dir) {
        long max = 0;
        for (File f : list(dir)) {
            if (f.isDirectory()) max = Math.max(max, newest(root, f));
            else if (!(dir.equals(root) && f.getName().equals(META))) max = Math.max(max, f.lastModified());
        }
        return max;
    }

    private static List<File> list(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) return List.of();
        Arrays.sort(fs);
        return Arrays.asList(fs);
    }

    private byte[] zipPackage(String id) throws IOException {
        id = id.toUpperCase();
        File dir = new File(new File(dataDir, "packages"), id);
        if (!id.matches("[A-Z0-9_-]+") || !dir.isDirectory()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File f : list(dir)) {
            if (prefix.isEmpty() && f.getName().equals(META)) continue;
            String name = prefix + f.getName() + (f.isDirectory() ? "/" : "");
            ZipEntry e = new ZipEntry(name);
            e.setTime(f.lastModified());
            zip.putNextEntry(e);
            if (f.isFile()) Files.copy(f.toPath(), zip);
            zip.closeEntry();
            if (f.isDirectory()) addToZip(zip, f, name);
        }
    }

    private String pricelist() throws IOException {
        List<Object> codes = new ArrayList<>();
        for (Object o : catalog().values()) {
            Map<?, ?> c = (Map<?, ?>) o;
            Map<String, Object> item = new LinkedHashMap<>();
            for (String k : new String[] {"code", "cur", "ita", "exp"}) item.put(k, str(c.get(k)));
            for (String k : new String[] {"listita", "listexp"}) item.put(k, c.get(k) instanceof Number ? c.get(k) : 0);
            codes.add(item);
        }
        return Json.write(Map.of("codes", codes));
    }

    private String cart(String user, String order) throws IOException {
        if (!order.trim().startsWith("{")) order = URLDecoder.decode(order, StandardCharsets.UTF_8);
        Map<String, Object> cat = catalog();
        List<Object> errors = new ArrayList<>(), lines = new ArrayList<>();
        Object parsed;
        try { parsed = Json.parse(order); } catch (RuntimeException e) { parsed = null; }
        Object items = parsed instanceof Map ? ((Map<?, ?>) parsed).get("items") : null;
        if (!(items instanceof List) || ((List<?>) items).isEmpty()) return cartReply(false, errors);
        for (Object o : (List<?>) items) {
            Map<?, ?> line = o instanceof Map ? (Map<?, ?>) o : Map.of();
            String code = line.get("itemcode") == null ? "" : String.valueOf(line.get("itemcode")).trim();
            long qty = line.get("quantity") instanceof Number ? ((Number) line.get("quantity")).longValue() : 0;
            String err = !cat.containsKey(code) ? "Unknown item code" : qty < 1 ? "Quantity must be at least 1" : null;
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("itemcode", code);
            l.put("quantity", qty);
            if (err != null) { l.put("errtext", err); errors.add(l); } else lines.add(l);
        }
        if (!errors.isEmpty()) return cartReply(false, errors);
        Map<?, ?> p = (Map<?, ?>) parsed;
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("user", user);
        rec.put("ordercode", p.get("ordercode") == null ? "" : p.get("ordercode"));
        rec.put("refcustomerorder", p.get("refcustomerorder") == null ? "" : p.get("refcustomerorder"));
        rec.put("items", lines);
        String json = Json.write(rec);
        orders.add(json);
        System.out.println("order accepted: " + json);
        return cartReply(true, errors);
    }

    private static String cartReply(boolean ok, List<Object> errors) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", ok ? "OK" : "KO");
        out.put("erritems", errors);
        return Json.write(out);
    }

    // Status texts, Italian for Italian users and English for the others.
    private static final Map<String, String[]> TEXTS = Map.of(
            "ita", new String[] {"Matricola non trovata", "Collaudata il %s", "Non collaudata",
                    "Garanzia estesa valida fino al %s", "Garanzia estesa scaduta il %s", "Nessuna garanzia estesa"},
            "eng", new String[] {"Serial not found", "Tested on %s", "Not tested",
                    "Extended warranty valid until %s", "Extended warranty expired on %s", "No extended warranty"});

    private String warranty(Map<String, Object> user, String serial) throws IOException {
        String[] t = TEXTS.get("ita".equals(user.get("country")) ? "ita" : "eng");
        Map<?, ?> found = null;
        for (Object o : listOf(readJson("warranty.json"), "serials"))
            if (String.valueOf(((Map<?, ?>) o).get("serial")).equalsIgnoreCase(serial.trim())) found = (Map<?, ?>) o;
        String[] res;
        if (found == null || serial.isBlank()) {
            res = new String[] {t[0], "#cc0000", t[0], "#808080"};
        } else {
            String tested = str(found.get("testdate")), until = str(found.get("extendeduntil"));
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            res = new String[] {
                    tested.isEmpty() ? t[2] : String.format(t[1], tested), tested.isEmpty() ? "#cc0000" : "#008000",
                    until.isEmpty() ? t[5] : String.format(until.compareTo(today) >= 0 ? t[3] : t[4], until),
                    until.isEmpty() ? "#808080" : until.compareTo(today) >= 0 ? "#008000" : "#e07000"};
        }
        Map<String, Object> out = new LinkedHashMap<>();
        String[] keys = {"collaudab", "collaudabcolor", "estendgar", "estendgarcolor"};
        for (int k = 0; k < 4; k++) out.put(keys[k], res[k]);
        return Json.write(out);
    }

    // ---- data files ----

    private Object readJson(String name) throws IOException {
        return Json.parse(Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8));
    }

    private static List<?> listOf(Object json, String key) {
        Object v = json instanceof Map ? ((Map<?, ?>) json).get(key) : null;
        return v instanceof List ? (List<?>) v : List.of();
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o).trim(); }

    @SuppressWarnings("unchecked")
    private Map<String, Object> findUser(String name) throws IOException {
        for (Object o : listOf(readJson("users.json"), "users"))
            if (String.valueOf(((Map<?, ?>) o).get("user")).equalsIgnoreCase(name)) return (Map<String, Object>) o;
        return null;
    }

    /** Catalog items by code, in file order. */
    private Map<String, Object> catalog() throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object o : listOf(readJson("catalog.json"), "codes")) out.put(String.valueOf(((Map<?, ?>) o).get("code")), o);
        return out;
    }

    // ---- HTTP helpers ----

    static Map<String, String> parseForm(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Minimal JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.error();
            return v;
        }

        private RuntimeException error() { return new IllegalArgumentException("bad JSON at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    if (!eat(':')) throw error();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw error();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw error();
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error();
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(++i);
                int k = "nrtbf".indexOf(e);
                if (k >= 0) b.append("\n\r\t\b\f".charAt(k));
                else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                else b.append(e);
            }
            throw error();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { b.append(sep); write(o, b); sep = ","; }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
                b.append(((Double) v).longValue());
            } else {
                b.append(v); // Long, Integer, Double, Boolean, null
            }
        }
    }
}
