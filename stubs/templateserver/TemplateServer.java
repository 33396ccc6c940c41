/*
 * Stand-in for the app's template server, which cannot be had here: it answers the app's POST
 * calls (/api/<name>, form body Session=…&plat=android&ver=…&d=<url-encoded JSON>) with JSON named
 * as the app's msg classes, and serves the pictures (/img/, /empty/), the ad page (/ad/) and the
 * update APK (/download/). Its data is data.json next to this file; every picture is a solid-colour
 * placeholder made at start in a temp folder, and zbsq_goZB draws the words with Java2D.
 * JDK (com.sun.net.httpserver, java.awt, javax.imageio) and Gson only. Loopback only.
 */
package templateserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Serves a JSON HTTP API and static files on the loopback address from an in-memory copy of
 * data.json. The constructor loads the data, makes a temp folder and binds the server before
 * makeFiles, because the ad page needs port(); makeFiles then draws a solid-colour picture for
 * each type and template, with the sign texts on each demo copy, and writes an ad page and a small
 * zip as the APK. Only after that are the four-thread daemon pool and the server started; stop()
 * shuts both down and deletes the folder. Each request goes through handle: /api/<name> records
 * the raw body, parses the form field d as JSON and builds its answer under the server's lock,
 * since zbsq_stat raises Hot in the shared data and setVersion changes it. Any other path is
 * served only from img, empty, ad or download under the folder. zbsq_goZB draws the posted texts
 * onto the textless picture and saves it under img/result with a counter in its name, and
 * version_url and ad_config replace {server} with this server's address.
 */
public class TemplateServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The words' font: fonts/DroidSansFallback.ttf from the class path (Robolectric's
     *  nativeruntime-dist-compat jar, on the test class path), which has Chinese; else SANS_SERIF. */
    private static final Font FONT = loadFont();

    /** The data of this run (a fresh copy of data.json per start): version, ads, types, templates. */
    public final JsonObject data;
    /** Folder holding img/ (demo pictures, icons, result/), empty/, ad/ and download/. */
    public final File root;
    /** The last raw POST body and API name received. */
    public volatile String lastBody;
    public volatile String lastApi;

    private final HttpServer http;
    private final ExecutorService pool;
    private final AtomicInteger resultNo = new AtomicInteger();

    private TemplateServer(int port) throws IOException {
        data = loadData();
        root = Files.createTempDirectory("templateserver").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        makeFiles();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "templateserver");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static TemplateServer start(int port) {
        try {
            return new TemplateServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        delete(root);
    }

    /** Changes the version_url answer. */
    public synchronized void setVersion(String version, boolean flag) {
        JsonObject v = data.getAsJsonObject("version");
        v.addProperty("Version", version);
        v.addProperty("Flag", flag);
    }

    /** A template's Hot, or -1 when there is no such template. */
    public synchronized int hot(int templateId) {
        JsonObject t = template(templateId);
        return t == null ? -1 : t.get("Hot").getAsInt();
    }

    /** Starts on args[0], or on server_port of src/main/assets/config.properties (default 18765). */
    public static void main(String[] args) throws Exception {
        int port = 18765;
        File conf = new File("src/main/assets/config.properties");
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else if (conf.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(conf)) {
                p.load(in);
            }
            port = Integer.parseInt(p.getProperty("server_port", "18765").trim());
        }
        TemplateServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("TemplateServer on http://127.0.0.1:" + s.port() + "/ (files in " + s.root + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5));
            } else {
                serveFile(ex, URLDecoder.decode(path, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        int slash = path.indexOf('/', 1);
        String dir = slash < 0 ? "" : path.substring(1, slash);
        File f = new File(root, path.substring(1)).getCanonicalFile();
        boolean known = dir.equals("img") || dir.equals("empty") || dir.equals("ad") || dir.equals("download");
        if (!known || !f.isFile() || !f.getPath().startsWith(new File(root, dir).getCanonicalPath() + File.separator)) {
            notFound(ex);
            return;
        }
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private void api(HttpExchange ex, String name) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastBody = body;
        lastApi = name;
        JsonObject req;
        try {
            req = parseD(form(body).get("d"));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain; charset=utf-8", ("bad d: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonElement out;
        synchronized (this) {
            switch (name) {
                case "get_list_templateType": out = types(null); break;
                case "get_list_templateSubType": out = types(num(req, "ParentTypeId", 0)); break;
                case "get_list_template": out = templates(req); break;
                case "zbsq_listSign": out = signs(num(req, "TemplateId", -1)); break;
                case "zbsq_goZB": out = goZB(req); break;
                case "zbsq_stat": out = stat(req); break;
                case "version_url": out = withServer(data.get("version")); break;
                case "ad_config": out = withServer(data.get("ads")); break;
                default: notFound(ex); return;
            }
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    /** d as a JSON object; a JSON string holding JSON is unwrapped; missing, "null" or "" → {}. */
    private static JsonObject parseD(String d) {
        JsonElement e = d == null || d.trim().isEmpty() ? null : JsonParser.parseString(d);
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            e = JsonParser.parseString(e.getAsString());
        }
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---------------------------------------------------------------- answers

    /** Top-level types (parent null) or the sub-types of parent. */
    private JsonArray types(Integer parent) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("types")) {
            int p = num(e.getAsJsonObject(), "ParentTypeId", -1);
            if (parent == null ? p == -1 : p == parent) {
                out.add(e.deepCopy());
            }
        }
        return out;
    }

    /** TemplateType, optional TemplateTypeSub (> 0), Orderby 1 = Hot desc, 2 = CreateDate desc, else data order. */
    private JsonArray templates(JsonObject req) {
        int type = num(req, "TemplateType", -1), sub = num(req, "TemplateTypeSub", 0), order = num(req, "Orderby", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("templates")) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "TemplateType", -2) == type && (sub <= 0 || num(t, "TemplateTypeSub", -2) == sub)) {
                JsonObject c = t.deepCopy();
                c.remove("Signs");
                list.add(c);
            }
        }
        if (order == 1) {
            list.sort(Comparator.comparingInt((JsonObject t) -> num(t, "Hot", 0)).reversed());
        } else if (order == 2) {
            list.sort(Comparator.comparing((JsonObject t) -> str(t, "CreateDate")).reversed());
        }
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private JsonObject template(int id) {
        for (JsonElement e : data.getAsJsonArray("templates")) {
            if (num(e.getAsJsonObject(), "TemplateId", -2) == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** SignListS2C {SignId, SignText, ModifiedText}; an unknown template has none. */
    private JsonArray signs(int templateId) {
        JsonArray out = new JsonArray();
        JsonObject t = template(templateId);
        if (t != null) {
            for (JsonElement e : t.getAsJsonArray("Signs")) {
                JsonObject s = new JsonObject();
                s.add("SignId", e.getAsJsonObject().get("SignId"));
                s.add("SignText", e.getAsJsonObject().get("SignText"));
                s.addProperty("ModifiedText", "");
                out.add(s);
            }
        }
        return out;
    }

    private static JsonObject status(String status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        o.addProperty("Msg", msg);
        return o;
    }

    /** GoZBC2S {TemplateId, SignList:[{SignId, SignText}]} → the words drawn on the textless picture. */
    private JsonObject goZB(JsonObject req) throws IOException {
        JsonObject t = template(num(req, "TemplateId", -1));
        if (t == null) {
            return status("0", "模板不存在");
        }
        JsonArray list = new JsonArray();
        if (req.get("SignList") != null && req.get("SignList").isJsonArray()) {
            list = req.getAsJsonArray("SignList");
        }
        BufferedImage img = copy(ImageIO.read(new File(root, "empty/" + str(t, "TemplateUrl"))));
        Graphics2D g = img.createGraphics();
        int drawn = 0;
        for (JsonElement e : list) {
            JsonObject s = e.getAsJsonObject();
            String text = str(s, "SignText");
            if (text == null || text.isEmpty()) {
                continue;
            }
            JsonObject sign = null;
            for (JsonElement x : t.getAsJsonArray("Signs")) {
                if (num(x.getAsJsonObject(), "SignId", -2) == num(s, "SignId", -1)) {
                    sign = x.getAsJsonObject();
                }
            }
            if (sign == null) {
                g.dispose();
                return status("0", "签名不存在：" + num(s, "SignId", -1));
            }
            drawText(g, sign, text);
            drawn++;
        }
        g.dispose();
        if (drawn == 0) {
            return status("0", "请输入要写的文字");
        }
        String name = "result/" + num(t, "TemplateId", 0) + "_" + resultNo.incrementAndGet() + ".jpg";
        write(img, new File(root, "img/" + name));
        return status("1", name);
    }

    /** StatisticC2S {TemplateId, Item} → Hot + 1. */
    private JsonObject stat(JsonObject req) {
        JsonObject t = template(num(req, "TemplateId", -1));
        if (t == null) {
            return status("0", "模板不存在");
        }
        t.addProperty("Hot", num(t, "Hot", 0) + 1);
        return status("1", "");
    }

    /** A copy with every "{server}" replaced by http://127.0.0.1:<port>. */
    private JsonElement withServer(JsonElement e) {
        return JsonParser.parseString(GSON.toJson(e).replace("{server}", "http://127.0.0.1:" + port()));
    }

    // ---------------------------------------------------------------- data and files

    private static JsonObject loadData() throws IOException {
        InputStream in = TemplateServer.class.getResourceAsStream("/templateserver/data.json");
        if (in == null) {
            in = new FileInputStream("stubs/templateserver/data.json");
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private void makeFiles() throws IOException {
        for (String d : new String[] {"img/result", "empty", "ad", "download"}) {
            new File(root, d).mkdirs();
        }
        for (JsonElement e : data.getAsJsonArray("types")) {
            JsonObject t = e.getAsJsonObject();
            write(solid(64, 64, colour(num(t, "TypeId", 0))), new File(root, "img/" + str(t, "ImgUrl")));
        }
        for (JsonElement e : data.getAsJsonArray("templates")) {
            JsonObject t = e.getAsJsonObject();
            BufferedImage img = solid(num(t, "Width", 300), num(t, "Height", 200), colour(num(t, "TemplateId", 0)));
            write(img, new File(root, "empty/" + str(t, "TemplateUrl")));
            Graphics2D g = img.createGraphics();
            for (JsonElement s : t.getAsJsonArray("Signs")) {
                drawText(g, s.getAsJsonObject(), str(s.getAsJsonObject(), "SignText"));
            }
            if (t.getAsJsonArray("Signs").size() == 0) {
                JsonObject at = new JsonObject();
                at.addProperty("X", 10);
                at.addProperty("Y", 30);
                drawText(g, at, str(t, "TemplateMemo"));
            }
            g.dispose();
            write(img, new File(root, "img/" + str(t, "TemplateDemoUrl")));
        }
        String base = "http://127.0.0.1:" + port();
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>ad</title></head>"
                + "<body style=\"margin:0;background:#ffcc66\">"
                + "<a id=\"show\" href=\"javascript:androidObj.showURL('" + base + "/ad/banner.html?from=ad')\">作个表情</a> "
                + "<a id=\"close\" href=\"javascript:androidObj.closeme()\">关闭</a></body></html>";
        Files.write(new File(root, "ad/banner.html").toPath(), html.getBytes(StandardCharsets.UTF_8));
        byte[] junk = new byte[300000]; // an update of some size: DownloadDailog moves at most 1 % per 1 KB read
        new Random(7).nextBytes(junk);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "download/zgbq.apk")))) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write("<manifest package=\"com.evmevia.zgbq\"/>".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write(junk);
            z.closeEntry();
        }
    }

    private static Color colour(int id) {
        return Color.getHSBColor((id * 0.618034f) % 1f, 0.45f, 0.95f);
    }

    private static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return img;
    }

    private static Font loadFont() {
        try (InputStream in = TemplateServer.class.getResourceAsStream("/fonts/DroidSansFallback.ttf")) {
            if (in != null) {
                return Font.createFont(Font.TRUETYPE_FONT, in);
            }
        } catch (IOException | FontFormatException e) {
            // SANS_SERIF below
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, 1);
    }

    /** text at the sign's place: X, Y (baseline), FontSize (default 24). */
    private static void drawText(Graphics2D g, JsonObject at, String text) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setFont(FONT.deriveFont(Font.BOLD, num(at, "FontSize", 24)));
        g.drawString(text, num(at, "X", 10), num(at, "Y", 30));
    }

    /** JPEG or PNG as the file name says. */
    private static void write(BufferedImage img, File f) throws IOException {
        String format = f.getName().toLowerCase().endsWith(".png") ? "png" : "jpg";
        f.getParentFile().mkdirs();
        if (!ImageIO.write(img, format, f)) {
            throw new IOException("no ImageIO writer for " + f);
        }
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                delete(k);
            }
        }
        f.delete();
    }
}
