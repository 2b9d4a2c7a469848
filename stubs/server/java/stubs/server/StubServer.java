/*
 * Stand-in backend (stubs/server): a small HTTP server on 127.0.0.1 that replaces the vendor's
 * hosts (AppConfiguration.base_url): Connector.aspx and every command the app sends, the plain
 * downloads under base_url (photos, videos, attachments, texts, report pages and PDFs, terms
 * pages), the SAML login pages and the push registration URL. Jetty keeps response header names
 * as written (the app matches "Content-Disposition" case-sensitively).
 *
 * Start in-process: String base = StubServer.start(); ... StubServer.stop();
 * start() also sets the system property checker.base_url, which AppConfiguration.base_url returns.
 * From a shell: java -cp <test class path> stubs.server.StubServer [port] [data folder]
 */
package stubs.server;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartConfig;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.FormFields;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** The system property AppConfiguration.base_url returns when it is set. */
    public static final String PROPERTY = "checker.base_url";
    /** Where the push registration posts (the string push_notification_server_url, under base_url). */
    public static final String PUSH_PATH = "PushNotification/Register.aspx";

    private static Server server;
    private static Backend backend;
    private static Reports reports;
    private static String baseUrl;

    private StubServer() {
    }

    /** Starts on a free port with a fresh copy of the data set; returns the base URL (ends in "/"). */
    public static synchronized String start() throws Exception {
        return server != null ? baseUrl : start(Files.createTempDirectory("stub-server"), 0);
    }

    /** Starts on port (0: any free one) with its data in dataDir (created from the data set if new). */
    public static synchronized String start(Path dataDir, int port) throws Exception {
        if (server != null) return baseUrl;
        backend = new Backend(dataDir);
        reports = new Reports(backend);
        QueuedThreadPool threads = new QueuedThreadPool(32, 4);
        threads.setName("stub-server");
        threads.setDaemon(true);
        Server s = new Server(threads);
        HttpConfiguration config = new HttpConfiguration();
        config.setUriCompliance(UriCompliance.LEGACY); // the terms URL has a double slash
        config.setSendServerVersion(false);
        ServerConnector connector = new ServerConnector(s, new HttpConnectionFactory(config));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        s.addConnector(connector);
        s.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                serve(request, response, callback);
                return true;
            }
        });
        s.start();
        server = s;
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/";
        System.setProperty(PROPERTY, baseUrl);
        return baseUrl;
    }

    public static synchronized void stop() throws Exception {
        if (server == null) return;
        server.stop();
        backend.close();
        server = null;
        System.clearProperty(PROPERTY);
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }

    /** Reads the server's own data (for tests that check what reached the server). */
    public static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
        return backend.rows(sql, args);
    }

    public static void main(String[] args) throws Exception {
        Path dir = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("stub-server");
        String url = start(dir, args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + url + " (data in " + dir + "), -D" + PROPERTY + "=" + url);
        server.join();
    }

    // ------------------------------------------------------------------ requests

    private static final Pattern TEXTS = Pattern.compile("OtherContents/(\\d+)/Testi/TestiSmartphoneAndroid(\\w+)\\.xml");
    private static final Pattern REPORT_PDF = Pattern.compile("OtherContents/(?:(\\d+)/)?PianiDAzione/\\w/\\w/([\\w-]+)\\.pdf");
    private static final Pattern LEGACY_FILE = Pattern.compile("OtherContents/(Photos|Videos)/(\\w)/(\\w)/([\\w.-]+)");
    private static final Pattern COMPANY_FILE = Pattern.compile("([^/]+)/(Photos|Videos|Attachments)/([\\w.-]+?)(\\.aspx)?");

    private static void serve(Request request, Response response, Callback callback) {
        Backend.Reply reply;
        Path tmp = null;
        try {
            String path = request.getHttpURI().getDecodedPath().replaceAll("^/+", "").replaceAll("/+", "/");
            Map<String, String> p = new HashMap<>();
            Map<String, Path> files = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            for (Fields.Field f : Request.extractQueryParameters(request)) p.put(f.getName().replace("[]", ""), f.getValue());
            String type = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
            if (type != null && type.startsWith("multipart/form-data")) {
                tmp = Files.createTempDirectory(backend.dir.resolve("tmp"), "upload");
                MultiPartConfig config = new MultiPartConfig.Builder().location(tmp).maxPartSize(512L << 20)
                        .maxSize(512L << 20).build();
                for (MultiPart.Part part : MultiPartFormData.getParts(request, request, type, config)) {
                    String name = part.getName().replace("[]", "");
                    if (part.getFileName() == null) {
                        p.put(name, part.getContentAsString(StandardCharsets.UTF_8));
                    } else {
                        Path f = tmp.resolve(UUID.randomUUID().toString());
                        part.writeTo(f);
                        files.put(name, f);
                        names.put(name, part.getFileName());
                    }
                }
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (Fields.Field f : FormFields.getFields(request)) p.put(f.getName().replace("[]", ""), f.getValue());
            }
            reply = route(request, path, p, files, names);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Backend.Reply.of(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            if (tmp != null) deleteTree(tmp);
        }
        response.setStatus(reply.status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, reply.type);
        if (reply.attachment != null) {
            response.getHeaders().put("Content-Disposition", "attachment; filename=\"" + reply.attachment + "\"");
        }
        boolean head = request.getMethod().equals("HEAD");
        response.write(true, head || reply.body == null ? ByteBuffer.allocate(0) : ByteBuffer.wrap(reply.body), callback);
    }

    private static Backend.Reply route(Request request, String path, Map<String, String> p, Map<String, Path> files,
                                       Map<String, String> names) throws Exception {
        Matcher m;
        if (path.equals(PUSH_PATH)) return push(p);
        if (p.containsKey("command")) {
            try {
                return backend.command(p.get("command"), p, files, names, baseUrl);
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> err = Backend.error(p.get("command"), "99", "Errore interno: " + e);
                err.put("ERROR_STACKTRACE", java.util.Arrays.toString(e.getStackTrace()));
                return backend.json(err);
            }
        }
        if (path.equals("creacl.aspx")) {
            Map<String, Object> s = reports.survey(p.get("cid"), p.get("clg"));
            return s == null ? notFound() : Backend.Reply.of(200, "text/html; charset=utf-8", reports.html(s));
        }
        if ((m = TEXTS.matcher(path)).matches()) return found("text/xml; charset=utf-8", reports.texts(m.group(1), m.group(2)));
        if ((m = REPORT_PDF.matcher(path)).matches()) {
            Map<String, Object> s = m.group(1) != null ? reports.survey(m.group(1), m.group(2))
                    : backend.row("SELECT * FROM dt_s_checklists WHERE S_CHECKLIST_GUID = ? AND DATE_DELETED IS NULL", m.group(2));
            return s == null || Backend.num(s.get("S_CHECKLIST_STATUS")) != 1 ? notFound()
                    : Backend.Reply.of(200, "application/pdf", reports.pdf(s));
        }
        if ((m = LEGACY_FILE.matcher(path)).matches()) {
            for (Map<String, Object> c : backend.rows("SELECT COMPANY_ID FROM srv_companies")) {
                Path f = backend.file(Backend.num(c.get("COMPANY_ID")), m.group(1), m.group(2) + m.group(3) + m.group(4));
                if (f != null) return file(f);
            }
            return notFound();
        }
        if (path.startsWith("TM/")) return found("text/html; charset=utf-8", reports.page(path.substring(3).replace(".html", "")));
        if (path.startsWith("Saml/") || path.startsWith("Home/AppConnect")) return saml(request, path, p);
        if ((m = COMPANY_FILE.matcher(path)).matches()) {
            Map<String, Object> c = backend.company(m.group(1));
            if (c == null) return notFound();
            String name = m.group(3);
            if (m.group(4) != null && m.group(2).equals("Photos")) name += "." + (p.containsKey("ext") ? p.get("ext") : "jpg");
            else if (m.group(4) != null && m.group(2).equals("Videos")) name += ".mp4";
            Path f = backend.file(Backend.num(c.get("COMPANY_ID")), m.group(2), name);
            if (f != null) return file(f);
            int dot = name.lastIndexOf('.');
            return m.group(2).equals("Attachments") && dot > 0
                    ? found(type(name), reports.referenceAttachment(name.substring(0, dot), name.substring(dot + 1))) : notFound();
        }
        return notFound();
    }

    /** Push registration (ServerUtilities.register): keeps the device, one row per regId. */
    private static Backend.Reply push(Map<String, String> p) throws Exception {
        backend.exec("DELETE FROM srv_push WHERE REGID = ?", p.get("regId"));
        backend.exec("INSERT INTO srv_push VALUES (?, ?, ?, ?, ?, ?, ?, ?)", p.get("regId"), p.get("SO"), p.get("VERSION_SDK"),
                p.get("VERSION_SO"), p.get("DEVICE_MODEL"), p.get("DEVICE_BRAND"), p.get("LANGUAGE"), System.currentTimeMillis());
        return backend.json(Backend.ok("register"));
    }

    /**
     * The identity provider's pages for a SAML company: Saml/Login/<cid> asks for e-mail and
     * password and goes on to Home/AppConnect, whose element tab4token holds a one-time token
     * for loginsaml.
     */
    private static Backend.Reply saml(Request request, String path, Map<String, String> p) throws Exception {
        String body;
        if (path.startsWith("Saml/Login/") && request.getMethod().equals("POST")) {
            Map<String, Object> u = backend.row("SELECT u.USER_ID FROM srv_users u JOIN srv_companies c USING (COMPANY_ID)"
                    + " WHERE c.COMPANY_ID = ? AND c.SAMLLOGIN = 1 AND lower(u.EMAIL) = lower(trim(?)) AND u.PASSWORD = ?",
                    path.substring(11), Backend.str(p.get("email")), Backend.str(p.get("password")));
            body = u == null ? "<p>Credenziali non valide</p>"
                    : "<script>location.href='" + baseUrl + "Home/AppConnect?t=" + backend.newToken(Backend.num(u.get("USER_ID")), "saml") + "'</script>";
        } else if (path.startsWith("Saml/Login/")) {
            body = "<form method=\"post\"><input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Accedi</button></form>";
        } else if (path.startsWith("Home/AppConnect") && p.containsKey("t")) {
            body = "<input type=\"hidden\" id=\"tab4token\" value=\"" + Reports.esc(p.get("t")) + "\">";
        } else {
            body = "<p>Disconnesso</p>";
        }
        return Backend.Reply.of(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Backend.Reply found(String type, byte[] body) {
        return body == null ? notFound() : Backend.Reply.of(200, type, body);
    }

    private static Backend.Reply notFound() {
        return Backend.Reply.of(404, "text/plain; charset=utf-8", "Non trovato".getBytes(StandardCharsets.UTF_8));
    }

    private static Backend.Reply file(Path f) throws Exception {
        return Backend.Reply.of(200, type(f.getFileName().toString()), Files.readAllBytes(f));
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    private static void deleteTree(Path dir) {
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
            s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (java.io.IOException e) {
            // temporary upload folder: nothing to do
        }
    }
}
