/*
 * Stand-in backend (stubs/server), the command part: it replaces the vendor's Connector.aspx and
 * the database behind it. It keeps its data in one SQLite file (schema.sql + data.sql) and answers
 * each command the app sends (command=...) with the JSON the app parses, or with the zipped SQLite
 * database it downloads. See /work/shared/notes/server.md for the contract.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class Backend {

    /** One answer: a JSON body, or a file sent as an attachment, or a page. */
    static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String attachment;

        static Reply of(int status, String type, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }
    }

    /** The survey tables that hang off a dt_s_checklists row by S_CHECKLIST_GUID. */
    static final List<String> CHILDREN = Arrays.asList("dt_s_sheets", "dt_s_topics", "dt_s_items",
            "dt_s_destinatari", "dt_s_signatures", "dt_s_products", "dt_s_itemdefects", "dt_s_attachments");
    /** What a follow-up database holds (the app copies these into its own). */
    static final List<String> FOLLOWUP = Arrays.asList("dt_s_checklists", "dt_s_sheets", "dt_s_topics",
            "dt_s_items", "dt_s_itemanswers", "dt_s_products", "dt_s_itemdefects", "dt_s_attachments");
    static final List<String> NEW_GUIDS = Arrays.asList("S_CHECKLIST_GUID", "S_SHEET_GUID", "S_TOPIC_GUID",
            "S_ITEM_GUID", "S_ITEMANSWER_GUID", "S_PRODUCT_GUID");
    static final Pattern PASSWORD = Pattern.compile("^.*(?=.{8,})(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).*$");
    static final Pattern DB_DATE = Pattern.compile(
            "(\\d\\d)/(\\d\\d)/(\\d{4}) (\\d\\d):(\\d\\d):(\\d\\d)(?: ?([+-])(\\d\\d):?(\\d\\d))?");

    final Path dir;
    final Connection db;
    final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    Backend(Path dir) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir.resolve("tmp"));
        Path file = dir.resolve("server.sqlite");
        boolean fresh = !Files.exists(file);
        db = DriverManager.getConnection("jdbc:sqlite:" + file);
        if (fresh) {
            for (String script : new String[]{"schema.sql", "data.sql"}) {
                try (InputStream in = Backend.class.getResourceAsStream(script); Statement st = db.createStatement()) {
                    st.executeUpdate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }

    void close() throws Exception {
        db.close();
    }

    // ------------------------------------------------------------------ SQL helpers

    synchronized List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> out = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
                out.add(row);
            }
            return out;
        }
    }

    Map<String, Object> row(String sql, Object... args) throws Exception {
        List<Map<String, Object>> r = rows(sql, args);
        return r.isEmpty() ? null : r.get(0);
    }

    synchronized int exec(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** Column names of a table in a schema (main, dev, up); empty if the table is not there. */
    List<String> columns(String schema, String table) throws Exception {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> c : rows("PRAGMA " + schema + ".table_info(" + table + ")")) out.add((String) c.get("name"));
        return out;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z").format(new Date());
    }

    /** Millis of a dd/MM/yyyy HH:mm:ss [+hh:mm|+hhmm] text, Long.MIN_VALUE when empty or other. */
    static long millis(Object text) {
        Matcher m = DB_DATE.matcher(str(text).trim());
        if (!m.lookingAt()) return Long.MIN_VALUE;
        java.time.LocalDateTime t = java.time.LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        int offset = m.group(7) == null ? 0 : (m.group(7).equals("-") ? -1 : 1)
                * (Integer.parseInt(m.group(8)) * 3600 + Integer.parseInt(m.group(9)) * 60);
        return t.toInstant(java.time.ZoneOffset.ofTotalSeconds(offset)).toEpochMilli();
    }

    // ------------------------------------------------------------------ replies

    static Map<String, Object> ok(String cmd) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CMD", cmd);
        m.put("ERROR_ID", null);
        m.put("ERROR_DESCRIPTION", null);
        m.put("ERROR_MESSAGE", null);
        m.put("ERROR_STACKTRACE", null);
        return m;
    }

    static Map<String, Object> error(String cmd, String id, String message) {
        Map<String, Object> m = ok(cmd);
        m.put("ERROR_ID", id);
        m.put("ERROR_DESCRIPTION", message);
        m.put("ERROR_MESSAGE", message);
        return m;
    }

    Reply json(Map<String, Object> m) {
        return Reply.of(200, "application/json; charset=utf-8", gson.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ commands

    /**
     * Runs one command. p holds the text parameters, files the uploaded parts (name -> local file
     * and its original name), base the server's own address (for the SAML page).
     */
    Reply command(String cmd, Map<String, String> p, Map<String, Path> files, Map<String, String> fileNames,
                  String base) throws Exception {
        switch (cmd) {
            case "validatecompany": return validateCompany(p.get("company_name"), base);
            case "xs_devicelogin": return deviceLogin(p);
            case "loginsaml": return loginByToken(cmd, p.get("user"), "saml", companyId(p.get("company_name")), p.get("device_os"));
            case "loginbytoken": return loginByToken(cmd, p.get("user"), "demo", p.get("company_id"), p.get("device_os"));
            case "registerdemo": return registerDemo(p);
            case "resetpassword": return resetPassword(p.get("company_name"), p.get("email"), base);
            default: break;
        }
        Map<String, Object> u = user(p.get("token"));
        if (u == null) return json(error(cmd, "3", "Token non valido o scaduto"));
        int uid = num(u.get("USER_ID"));
        switch (cmd) {
            case "changepassword": return changePassword(uid, p.get("password"));
            case "startsync": return startSync(u, p.get("device_os"));
            case "getlanguages": return languages(u);
            case "setlanguage": return setLanguage(u, p.get("language_id"));
            case "xs_check_version": return checkVersion(u, p.get("current_version"));
            case "xs_upload_photo": return store(cmd, u, "Photos", files.get("photo"), fileNames.get("photo"));
            case "xs_upload_video": return store(cmd, u, "Videos", files.get("video"), fileNames.get("video"));
            case "xs_upload_attach": return store(cmd, u, "Attachments", files.get("allegati"), fileNames.get("allegati"));
            case "xs_receivesqlitedb": return receiveDb(u, files.get("surveys"));
            case "getsqlitedb": return attachment(zip(buildUserDb(u), "tab4db.sqlite"), "tab4db.zip");
            case "dofollowup": return followUp(u, p.get("s_checklist_guid"));
            case "synchronized":
                exec("UPDATE srv_users SET LASTSYNCHRO = ? WHERE USER_ID = ?", System.currentTimeMillis(), uid);
                log(uid, cmd, p.get("device_os"));
                return json(ok(cmd));
            default:
                return json(error(cmd, "99", "Comando sconosciuto: " + cmd));
        }
    }

    Map<String, Object> company(String name) throws Exception {
        return row("SELECT * FROM srv_companies WHERE lower(COMPANY_NAME) = lower(trim(?))", str(name));
    }

    String companyId(String name) throws Exception {
        Map<String, Object> c = company(name);
        return c == null ? "" : str(c.get("COMPANY_ID"));
    }

    Map<String, Object> user(String token) throws Exception {
        return row("SELECT u.*, c.COMPANY_NAME FROM srv_tokens t JOIN srv_users u USING (USER_ID)"
                + " JOIN srv_companies c USING (COMPANY_ID) WHERE t.TOKEN = ? AND t.KIND = 'session' AND u.ENABLED = 1", str(token));
    }

    String newToken(int uid, String kind) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        exec("INSERT INTO srv_tokens VALUES (?, ?, ?, ?)", token, uid, kind, System.currentTimeMillis());
        return token;
    }

    void log(int uid, String event, String deviceOs) throws Exception {
        JsonObject d = new JsonObject();
        try {
            d = JsonParser.parseString(str(deviceOs)).getAsJsonObject();
        } catch (RuntimeException e) {
            // device_os is "" when the app could not build it
        }
        exec("INSERT INTO srv_log VALUES (?, ?, ?, ?, ?, ?, ?)", uid, event, field(d, "DEVICE_TYPE"),
                field(d, "DEVICE_MODEL"), field(d, "DEVICE_OS"), field(d, "APP_VERSION"), System.currentTimeMillis());
    }

    static String field(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    Reply validateCompany(String name, String base) throws Exception {
        Map<String, Object> c = company(name);
        if (c == null) return json(error("validatecompany", "1", "Azienda non trovata"));
        Map<String, Object> m = ok("validatecompany");
        m.put("COMPANY_ID", num(c.get("COMPANY_ID")));
        m.put("COMPANY_NAME", c.get("COMPANY_NAME"));
        m.put("TAB4LOGIN", num(c.get("TAB4LOGIN")) == 1);
        m.put("SAMLLOGIN", num(c.get("SAMLLOGIN")) == 1);
        m.put("SAMLLOGINENDPOINT", num(c.get("SAMLLOGIN")) == 1 ? base + "Saml/Login/" + c.get("COMPANY_ID") : "");
        m.put("SAMLLOGOUTENDPOINT", num(c.get("SAMLLOGIN")) == 1 ? base + "Saml/Logout" : "");
        return json(m);
    }

    Reply deviceLogin(Map<String, String> p) throws Exception {
        Map<String, Object> u = row("SELECT u.* FROM srv_users u JOIN srv_companies c USING (COMPANY_ID)"
                        + " WHERE lower(c.COMPANY_NAME) = lower(trim(?)) AND c.TAB4LOGIN = 1 AND lower(u.EMAIL) = lower(trim(?))"
                        + " AND u.PASSWORD = ?",
                str(p.get("company_name")), str(p.get("user")), str(p.get("pwd")).trim());
        if (u == null) return json(error("xs_devicelogin", "2", "Azienda, utente o password errati"));
        return login("xs_devicelogin", u, p.get("device_os"));
    }

    /** loginsaml / loginbytoken: a one-time token (from the SAML page or registerdemo) for a session. */
    Reply loginByToken(String cmd, String token, String kind, String companyId, String deviceOs) throws Exception {
        Map<String, Object> u = row("SELECT u.* FROM srv_tokens t JOIN srv_users u USING (USER_ID)"
                + " WHERE t.TOKEN = ? AND t.KIND = ? AND u.COMPANY_ID = ?", str(token), kind, str(companyId));
        if (u == null) return json(error(cmd, "3", "Token non valido"));
        exec("DELETE FROM srv_tokens WHERE TOKEN = ?", token);
        return login(cmd, u, deviceOs);
    }

    Reply login(String cmd, Map<String, Object> u, String deviceOs) throws Exception {
        Map<String, Object> c = row("SELECT * FROM srv_companies WHERE COMPANY_ID = ?", u.get("COMPANY_ID"));
        long now = System.currentTimeMillis();
        if (num(u.get("ENABLED")) != 1) return json(error(cmd, "16", "Utente disabilitato"));
        for (Object expires : new Object[]{u.get("EXPIRES"), c.get("EXPIRES")}) {
            if (expires != null && ((Number) expires).longValue() < now) return json(error(cmd, "17", "Account scaduto"));
        }
        int uid = num(u.get("USER_ID"));
        log(uid, cmd, deviceOs);
        Map<String, Object> m = ok(cmd);
        m.put("USER_ID", uid);
        m.put("TOKEN", newToken(uid, "session"));
        m.put("COMPANY_ID", str(c.get("COMPANY_ID")));
        m.put("COMPANY_NAME", c.get("COMPANY_NAME"));
        m.put("NAME", u.get("NAME"));
        m.put("SURNAME", u.get("SURNAME"));
        m.put("EMAIL", u.get("EMAIL"));
        m.put("LANGUAGE_ID", num(u.get("LANGUAGE_ID")));
        m.put("CLIENT_VERSION", num(c.get("MIN_VERSION_CODE")));
        m.put("LASTSYNCHRO", "/Date(" + (u.get("LASTSYNCHRO") == null ? now : u.get("LASTSYNCHRO")) + ")/");
        m.put("FREQUENZA", str(u.get("FREQUENZA")));
        m.put("CANCLOSECL", num(u.get("CANCLOSECL")) == 1);
        m.put("CANDELEGATE", num(u.get("CANDELEGATE")) == 1);
        m.put("CANEDITPDA", num(u.get("CANEDITPDA")) == 1);
        m.put("CAN_DELEGATE_TO", str(u.get("CAN_DELEGATE_TO")));
        return json(m);
    }

    /** A new demo company with its first user; answers a one-time token for loginbytoken. */
    Reply registerDemo(Map<String, String> p) throws Exception {
        String company = str(p.get("company_name")).trim(), email = str(p.get("email")).trim();
        String problem = company.isEmpty() || !company.matches("[A-Za-z0-9_.-]+") ? "Nome azienda non valido"
                : company(company) != null ? "Azienda già registrata"
                : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Indirizzo e-mail non valido"
                : row("SELECT 1 FROM srv_users WHERE lower(EMAIL) = lower(?)", email) != null ? "E-mail già registrata"
                : !PASSWORD.matcher(str(p.get("password"))).matches() ? "Password troppo debole"
                : str(p.get("nome")).trim().isEmpty() || str(p.get("cognome")).trim().isEmpty() ? "Nome e cognome obbligatori" : null;
        if (problem != null) return json(error("ERROR", "4", problem));
        long now = System.currentTimeMillis();
        exec("INSERT INTO srv_companies (COMPANY_NAME, TAB4LOGIN, SAMLLOGIN, DEMO, EXPIRES, MIN_VERSION_CODE,"
                + " LAST_VERSION_CODE, MIN_VERSION_NAME) VALUES (?, 1, 0, 1, ?, 1, 1, '1.0')", company, now + 30L * 86400000);
        int cid = num(row("SELECT last_insert_rowid() AS ID").get("ID"));
        exec("INSERT INTO srv_modules SELECT ?, CONFIGURATION_ID, CHIAVE, VALORE FROM srv_modules WHERE COMPANY_ID ="
                + " (SELECT MIN(COMPANY_ID) FROM srv_companies)", cid);
        exec("INSERT INTO srv_users (COMPANY_ID, EMAIL, PASSWORD, NAME, SURNAME, LANGUAGE_ID, ENABLED, FREQUENZA,"
                        + " CANCLOSECL, CANDELEGATE, CANEDITPDA, CAN_DELEGATE_TO, LASTSYNCHRO) VALUES (?, ?, ?, ?, ?, 1, 1, '', 1, 0, 1, '', ?)",
                cid, email, p.get("password"), p.get("nome").trim(), p.get("cognome").trim(), now);
        int uid = num(row("SELECT last_insert_rowid() AS ID").get("ID"));
        Map<String, Object> m = ok("NEW_TOKEN");
        m.put("TOKEN", newToken(uid, "demo"));
        m.put("COMPANY_ID", String.valueOf(cid));
        m.put("USER_ID", uid);
        return json(m);
    }

    /** A new password, mailed (to the outbox) to the user found by company and e-mail. */
    Reply resetPassword(String companyName, String email, String base) throws Exception {
        Map<String, Object> u = row("SELECT u.* FROM srv_users u JOIN srv_companies c USING (COMPANY_ID)"
                + " WHERE lower(c.COMPANY_NAME) = lower(trim(?)) AND lower(u.EMAIL) = lower(trim(?))", str(companyName), str(email));
        if (u == null) return json(error("resetpassword", "2", "Indirizzo e-mail non trovato"));
        String password = "Pw" + UUID.randomUUID().toString().replace("-", "").substring(0, 6) + "7x";
        exec("UPDATE srv_users SET PASSWORD = ? WHERE USER_ID = ?", password, u.get("USER_ID"));
        exec("INSERT INTO srv_outbox VALUES (?, ?, ?, ?)", u.get("EMAIL"), "Nuova password",
                "Gentile " + u.get("NAME") + ", la tua nuova password è " + password + " (" + base + ")", System.currentTimeMillis());
        return json(ok("resetpassword"));
    }

    Reply changePassword(int uid, String password) throws Exception {
        if (password == null || !PASSWORD.matcher(password).matches()) {
            return json(error("changepassword", "4",
                    "La password deve avere almeno 8 caratteri, con una maiuscola, una minuscola e un numero"));
        }
        exec("UPDATE srv_users SET PASSWORD = ? WHERE USER_ID = ?", password, uid);
        return json(ok("changepassword"));
    }

    Reply startSync(Map<String, Object> u, String deviceOs) throws Exception {
        log(num(u.get("USER_ID")), "startsync", deviceOs);
        Map<String, Object> c = row("SELECT * FROM srv_companies WHERE COMPANY_ID = ?", u.get("COMPANY_ID"));
        String version = "";
        try {
            version = field(JsonParser.parseString(str(deviceOs)).getAsJsonObject(), "APP_VERSION");
        } catch (RuntimeException e) {
            // no device_os: nothing to compare
        }
        if (!version.isEmpty() && compareVersions(version, str(c.get("MIN_VERSION_NAME"))) < 0) {
            return json(error("startsync", "9", "Versione dell'app non più supportata"));
        }
        return json(ok("startsync"));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** The company's languages; ACTIVE marks the user's own. */
    Reply languages(Map<String, Object> u) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> l : rows("SELECT LANGUAGE_ID, LANGUAGE_NAME FROM srv_languages WHERE COMPANY_ID IN (0, ?)"
                + " GROUP BY LANGUAGE_ID ORDER BY LANGUAGE_ID", u.get("COMPANY_ID"))) {
            l.put("ACTIVE", num(l.get("LANGUAGE_ID")) == num(u.get("LANGUAGE_ID")));
            list.add(l);
        }
        Map<String, Object> m = ok("getlanguages");
        m.put("LANGUAGES", list);
        return json(m);
    }

    Reply setLanguage(Map<String, Object> u, String languageId) throws Exception {
        if (row("SELECT 1 FROM srv_languages WHERE COMPANY_ID IN (0, ?) AND LANGUAGE_ID = ?",
                u.get("COMPANY_ID"), str(languageId)) == null) {
            return json(error("setlanguage", "4", "Lingua non disponibile"));
        }
        exec("UPDATE srv_users SET LANGUAGE_ID = ? WHERE USER_ID = ?", Integer.parseInt(languageId), u.get("USER_ID"));
        return json(ok("setlanguage"));
    }

    Reply checkVersion(Map<String, Object> u, String current) throws Exception {
        Map<String, Object> c = row("SELECT * FROM srv_companies WHERE COMPANY_ID = ?", u.get("COMPANY_ID"));
        int version = str(current).trim().matches("\\d+") ? Integer.parseInt(current.trim()) : 0;
        Map<String, Object> m = ok("xs_check_version");
        m.put("ISVALID", version >= num(c.get("LAST_VERSION_CODE")));
        m.put("STOP", version < num(c.get("MIN_VERSION_CODE")));
        return json(m);
    }

    /** Keeps an uploaded photo, video or attachment, by its file name, in the company's folder. */
    Reply store(String cmd, Map<String, Object> u, String kind, Path file, String name) throws Exception {
        String clean = name == null ? "" : Path.of(name.replace('\\', '/')).getFileName().toString();
        if (file == null || !clean.matches("[A-Za-z0-9._-]+")) return json(error(cmd, "5", "File mancante o nome non valido"));
        Path to = dir.resolve("files").resolve(str(u.get("COMPANY_ID"))).resolve(kind).resolve(clean);
        Files.createDirectories(to.getParent());
        Files.copy(file, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Map<String, Object> m = ok(cmd);
        m.put("FILE", clean);
        return json(m);
    }

    /** A stored file of a company (kind Photos, Videos, Attachments), or null. */
    Path file(int companyId, String kind, String name) {
        Path f = dir.resolve("files").resolve(String.valueOf(companyId)).resolve(kind).resolve(name);
        return name.matches("[A-Za-z0-9._-]+") && Files.isRegularFile(f) ? f : null;
    }

    Reply attachment(byte[] zip, String name) {
        Reply r = Reply.of(200, "application/zip", zip);
        r.attachment = name;
        return r;
    }

    // ------------------------------------------------------------------ databases

    /** Tables of the database the app downloads, with the rows of this user. */
    Path buildUserDb(Map<String, Object> u) throws Exception {
        Path f = dir.resolve("tmp").resolve(UUID.randomUUID() + ".sqlite");
        Object uid = u.get("USER_ID");
        String mine = "(SELECT S_CHECKLIST_GUID FROM main.dt_s_checklists WHERE S_USER_ID = " + num(uid)
                + " AND DATE_DELETED IS NULL)";
        synchronized (this) {
            exec("ATTACH DATABASE ? AS dev", f.toString());
            try {
                for (Map<String, Object> t : rows("SELECT name, sql FROM main.sqlite_master WHERE type = 'table'"
                        + " AND name LIKE 'dt\\_%' ESCAPE '\\' ORDER BY name")) {
                    String name = (String) t.get("name");
                    exec(((String) t.get("sql")).replaceFirst("CREATE TABLE " + name, "CREATE TABLE dev." + name));
                    String where = name.equals("dt_users") || name.equals("dt_modules") ? "WHERE 0"
                            : name.equals("dt_calendario") ? "WHERE USER_ID = " + num(uid)
                            : name.equals("dt_s_checklists") ? "WHERE S_CHECKLIST_GUID IN " + mine
                            : name.equals("dt_s_itemanswers") ? "WHERE S_ITEM_GUID IN (SELECT S_ITEM_GUID FROM main.dt_s_items"
                            + " WHERE S_CHECKLIST_GUID IN " + mine + ")"
                            : (name.startsWith("dt_s_") || name.equals("dt_delegations"))
                            && columns("main", name).contains("S_CHECKLIST_GUID") ? "WHERE S_CHECKLIST_GUID IN " + mine : "";
                    exec("INSERT INTO dev." + name + " SELECT * FROM main." + name + " " + where);
                }
                exec("INSERT INTO dev.dt_users SELECT USER_ID, EMAIL, NAME, SURNAME FROM srv_users"
                        + " WHERE COMPANY_ID = ? AND ENABLED = 1", u.get("COMPANY_ID"));
                exec("INSERT INTO dev.dt_modules SELECT CONFIGURATION_ID, CHIAVE, VALORE FROM srv_modules"
                        + " WHERE COMPANY_ID = ?", u.get("COMPANY_ID"));
                int id = 1000;
                for (String k : new String[]{"CANCLOSECL", "CANDELEGATE", "CANEDITPDA", "CAN_DELEGATE_TO"}) {
                    Object v = u.get(k);
                    exec("INSERT INTO dev.dt_modules VALUES (?, ?, ?)", id++, k,
                            k.startsWith("CAN_") ? str(v) : String.valueOf(num(v) == 1));
                }
            } finally {
                exec("DETACH DATABASE dev");
            }
        }
        return f;
    }

    /** Zips one database file as a single flat entry, and deletes the file. */
    static byte[] zip(Path db, String entry) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(Files.readAllBytes(db));
            z.closeEntry();
        }
        Files.delete(db);
        return out.toByteArray();
    }

    /**
     * Merges the surveys of an uploaded device database: each survey of this user (or delegated
     * by this user) replaces the server's copy unless the server's is newer, and is marked
     * synchronised; a deleted one is removed; calendar progress and new product values are kept.
     */
    Reply receiveDb(Map<String, Object> u, Path zipFile) throws Exception {
        Path sqlite = dir.resolve("tmp").resolve(UUID.randomUUID() + ".sqlite");
        boolean found = false;
        if (zipFile != null) {
            try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zipFile))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    if (!found && e.getName().toLowerCase().endsWith(".sqlite")) {
                        Files.copy(z, sqlite);
                        found = true;
                    }
                }
            } catch (java.io.IOException e) {
                found = false;
            }
        }
        if (!found) return json(error("xs_receivesqlitedb", "5", "Archivio senza database"));
        int uid = num(u.get("USER_ID")), merged = 0;
        synchronized (this) {
            exec("ATTACH DATABASE ? AS up", sqlite.toString());
            try {
                if (columns("up", "dt_s_checklists").isEmpty()) return json(error("xs_receivesqlitedb", "5", "Database non valido"));
                for (Map<String, Object> s : rows("SELECT * FROM up.dt_s_checklists")) {
                    if (mergeSurvey(u, s)) merged++;
                }
                exec("UPDATE main.dt_calendario SET (S_CHECKLIST_GUID, S_CHECKLIST_STATUS, DATE_MODIFIED) ="
                        + " (SELECT c.S_CHECKLIST_GUID, c.S_CHECKLIST_STATUS, c.DATE_MODIFIED FROM up.dt_calendario c"
                        + " WHERE c.ISPEZIONE_ID = dt_calendario.ISPEZIONE_ID)"
                        + " WHERE USER_ID = ? AND ISPEZIONE_ID IN (SELECT ISPEZIONE_ID FROM up.dt_calendario)", uid);
                if (!columns("up", "dt_s_productfields").isEmpty()) {
                    exec("INSERT INTO main.dt_s_productfields SELECT ID, FIELD, VALUE, DATE_DELETED FROM up.dt_s_productfields"
                            + " WHERE ID NOT IN (SELECT ID FROM main.dt_s_productfields)");
                }
            } finally {
                exec("DETACH DATABASE up");
                Files.deleteIfExists(sqlite);
            }
        }
        Map<String, Object> m = ok("xs_receivesqlitedb");
        m.put("SURVEYS", merged);
        return json(m);
    }

    private boolean mergeSurvey(Map<String, Object> u, Map<String, Object> s) throws Exception {
        int uid = num(u.get("USER_ID")), owner = num(s.get("S_USER_ID"));
        String guid = str(s.get("S_CHECKLIST_GUID"));
        Map<String, Object> ownerRow = row("SELECT * FROM srv_users WHERE USER_ID = ? AND COMPANY_ID = ?", owner, u.get("COMPANY_ID"));
        Map<String, Object> old = row("SELECT * FROM main.dt_s_checklists WHERE S_CHECKLIST_GUID = ?", guid);
        if (guid.isEmpty() || ownerRow == null || (owner != uid && num(s.get("CREATOR_USER_ID")) != uid)) return false;
        if (old != null && num(old.get("S_USER_ID")) != uid && num(old.get("CREATOR_USER_ID")) != uid) return false;
        if (old != null && millis(old.get("DATE_MODIFIED")) > millis(s.get("DATE_MODIFIED"))) return false;
        exec("DELETE FROM main.dt_s_itemanswers WHERE S_ITEM_GUID IN (SELECT S_ITEM_GUID FROM main.dt_s_items"
                + " WHERE S_CHECKLIST_GUID = ?)", guid);
        for (String t : CHILDREN) exec("DELETE FROM main." + t + " WHERE S_CHECKLIST_GUID = ?", guid);
        exec("DELETE FROM main.dt_s_checklists WHERE S_CHECKLIST_GUID = ?", guid);
        if (s.get("DATE_DELETED") != null && !str(s.get("DATE_DELETED")).isEmpty()) {
            exec("DELETE FROM main.dt_delegations WHERE S_CHECKLIST_GUID = ?", guid);
            return true;
        }
        copy("up", "main", "dt_s_checklists", "WHERE S_CHECKLIST_GUID = ?", guid);
        for (String t : CHILDREN) copy("up", "main", t, "WHERE S_CHECKLIST_GUID = ?", guid);
        copy("up", "main", "dt_s_itemanswers", "WHERE S_ITEM_GUID IN (SELECT S_ITEM_GUID FROM up.dt_s_items"
                + " WHERE S_CHECKLIST_GUID = ?)", guid);
        exec("UPDATE main.dt_s_checklists SET S_CHECKLIST_STATUS_SINCRO = 1 WHERE S_CHECKLIST_GUID = ?", guid);
        if (owner != uid && num(s.get("S_CHECKLIST_STATUS")) != 1) {
            exec("DELETE FROM main.dt_delegations WHERE S_CHECKLIST_GUID = ?", guid);
            exec("INSERT INTO main.dt_delegations VALUES (?, ?, ?, ?, ?)", guid, u.get("NAME"), u.get("SURNAME"),
                    u.get("EMAIL"), now());
        }
        return true;
    }

    /** INSERT ... SELECT of the columns two schemas share. */
    private void copy(String from, String to, String table, String where, Object... args) throws Exception {
        List<String> shared = columns(to, table);
        shared.retainAll(columns(from, table));
        if (shared.isEmpty()) return;
        String cols = String.join(", ", shared);
        exec("INSERT INTO " + to + "." + table + " (" + cols + ") SELECT " + cols + " FROM " + from + "." + table + " " + where, args);
    }

    /**
     * A new survey that follows up a completed one of this user: the old survey's tree with fresh
     * GUIDs, open again, linked to the old one (S_LEGO_CHECKLIST_GUID), its non-conforming items
     * flagged (S_IS_LEGO). Sent as a zip holding <new guid>.sqlite.
     */
    Reply followUp(Map<String, Object> u, String oldGuid) throws Exception {
        Map<String, Object> old = row("SELECT * FROM dt_s_checklists WHERE S_CHECKLIST_GUID = ? AND S_USER_ID = ?"
                + " AND S_CHECKLIST_STATUS = 1 AND DATE_DELETED IS NULL", str(oldGuid), u.get("USER_ID"));
        if (old == null) return json(error("dofollowup", "4", "Ispezione completata non trovata"));
        Path f = dir.resolve("tmp").resolve(UUID.randomUUID() + ".sqlite");
        String guid;
        synchronized (this) {
            exec("ATTACH DATABASE ? AS dev", f.toString());
            try {
                for (String t : FOLLOWUP) {
                    String sql = str(row("SELECT sql FROM main.sqlite_master WHERE name = ?", t).get("sql"));
                    exec(sql.replaceFirst("CREATE TABLE " + t, "CREATE TABLE dev." + t));
                }
                for (String t : FOLLOWUP) {
                    if (!t.equals("dt_s_itemanswers")) copy("main", "dev", t, "WHERE S_CHECKLIST_GUID = ?", oldGuid);
                }
                copy("main", "dev", "dt_s_itemanswers", "WHERE S_ITEM_GUID IN (SELECT S_ITEM_GUID FROM main.dt_s_items"
                        + " WHERE S_CHECKLIST_GUID = ?)", oldGuid);
                exec("CREATE TABLE dev.guids (OLD TEXT, NEW TEXT)");
                for (String t : FOLLOWUP) {
                    for (String c : columns("dev", t)) {
                        if (NEW_GUIDS.contains(c)) exec("INSERT INTO dev.guids SELECT DISTINCT " + c + ", NULL FROM dev." + t
                                + " WHERE " + c + " <> '' AND " + c + " NOT IN (SELECT OLD FROM dev.guids)");
                    }
                }
                for (Map<String, Object> g : rows("SELECT OLD FROM dev.guids")) {
                    exec("UPDATE dev.guids SET NEW = ? WHERE OLD = ?", UUID.randomUUID().toString(), g.get("OLD"));
                }
                guid = str(row("SELECT NEW FROM dev.guids WHERE OLD = ?", oldGuid).get("NEW"));
                for (String t : FOLLOWUP) {
                    for (String c : columns("dev", t)) {
                        if (NEW_GUIDS.contains(c)) exec("UPDATE dev." + t + " SET " + c + " = (SELECT NEW FROM dev.guids WHERE OLD = "
                                + c + ") WHERE " + c + " IN (SELECT OLD FROM dev.guids)");
                    }
                }
                exec("DROP TABLE dev.guids");
                exec("UPDATE dev.dt_s_checklists SET S_CHECKLIST_STATUS = 0, S_CHECKLIST_STATUS_SINCRO = 0,"
                        + " S_VERBALE_CHIUSO = 0, S_INVIATO_PARZIALE = 0, S_IS_LEGO = 1, S_LEGO_CHECKLIST_GUID = ?,"
                        + " S_DATAINIZIO = ?, S_DATAFINE = NULL, DATE_MODIFIED = ?, CREATOR_USER_ID = S_USER_ID", oldGuid, now(), now());
                for (Map<String, Object> item : rows("SELECT * FROM dev.dt_s_items")) {
                    List<Map<String, Object>> answers = rows("SELECT * FROM dev.dt_s_itemanswers WHERE S_ITEM_GUID = ?"
                            + " ORDER BY SORTNUMBER", item.get("S_ITEM_GUID"));
                    exec("UPDATE dev.dt_s_items SET S_IS_LEGO = ? WHERE S_ITEM_GUID = ?",
                            conforme(item, answers) ? 0 : 1, item.get("S_ITEM_GUID"));
                }
            } finally {
                exec("DETACH DATABASE dev");
            }
        }
        return attachment(zip(f, guid + ".sqlite"), guid + ".zip");
    }

    /** The app's conformity rule (Item.is_conforme) on a stored item row. */
    static boolean conforme(Map<String, Object> item, List<Map<String, Object>> answers) {
        int type = num(item.get("ITEM_TYPE"));
        boolean answered = "1".equalsIgnoreCase(str(item.get("ANSWERS")));
        if (!answered) return true;
        if (type <= 1) return false;
        if (type == 12) {
            for (Map<String, Object> a : answers) if (num(a.get("S_SELECTED")) > 0) return num(a.get("ISRED")) <= 0;
            return true;
        }
        if (type != 2 && type != 3 && type != 11 && type != 4 && type != 8) return true;
        double v = item.get("S_VALORE") instanceof Number ? ((Number) item.get("S_VALORE")).doubleValue() : 0;
        String min = str(item.get("SOGLIA_MIN")).replace(',', '.').replaceAll("\\.0$", "");
        String max = str(item.get("SOGLIA_MAX")).replace(',', '.').replaceAll("\\.0$", "");
        boolean threshold = !(min.isEmpty() && max.isEmpty())
                && !(!max.isEmpty() && Double.parseDouble(max) == 0 && !min.isEmpty() && Double.parseDouble(min) == 0);
        if (!threshold || (v <= 0 && type != 4 && type != 8)) return true;
        return !((!max.isEmpty() && v > Double.parseDouble(max)) || (!min.isEmpty() && v < Double.parseDouble(min)));
    }
}
