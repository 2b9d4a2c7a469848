/*
 * Stand-in backend (stubs/server), the documents part: it replaces the vendor's generated files:
 * the survey report page (creacl.aspx) and its PDF (OtherContents/.../PianiDAzione), the texts XML
 * (OtherContents/<cid>/Testi), the terms pages (TM/) and the reference attachment files. Everything
 * is made from the server's data when asked for.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.Backend.num;
import static stubs.server.Backend.str;

class Reports {

    private final Backend b;

    Reports(Backend b) {
        this.b = b;
    }

    /** A completed-or-not survey of a user of company cid, or null. */
    Map<String, Object> survey(String cid, String guid) throws Exception {
        return b.row("SELECT s.* FROM dt_s_checklists s JOIN srv_users u ON u.USER_ID = s.S_USER_ID"
                + " WHERE s.S_CHECKLIST_GUID = ? AND u.COMPANY_ID = ? AND s.DATE_DELETED IS NULL", guid, cid);
    }

    /** The report as lines: "#" title, "=" sheet, "-" topic, " " item, "!" action to take. */
    List<String> lines(Map<String, Object> s) throws Exception {
        List<String> out = new ArrayList<>();
        String guid = str(s.get("S_CHECKLIST_GUID"));
        out.add("#Verbale di ispezione: " + s.get("TITLE"));
        out.add(" Punto di ispezione: " + s.get("S_CONTACT_COMPANY") + ", " + s.get("S_CONTACT_TOWN"));
        out.add(" Ispettore: " + s.get("S_USER_NAME"));
        out.add(" Inizio: " + str(s.get("S_DATAINIZIO")) + "   Fine: " + str(s.get("S_DATAFINE")));
        int ok = 0, ko = 0, na = 0;
        List<String> body = new ArrayList<>();
        for (Map<String, Object> sh : b.rows("SELECT * FROM dt_s_sheets WHERE S_CHECKLIST_GUID = ? ORDER BY SORTNUMBER", guid)) {
            body.add("=" + sh.get("TITLE"));
            for (Map<String, Object> t : b.rows("SELECT * FROM dt_s_topics WHERE S_SHEET_GUID = ? ORDER BY SORTNUMBER",
                    sh.get("S_SHEET_GUID"))) {
                body.add("-" + t.get("TITLE"));
                for (Map<String, Object> i : b.rows("SELECT * FROM dt_s_items WHERE S_TOPIC_GUID = ? ORDER BY SORTNUMBER",
                        t.get("S_TOPIC_GUID"))) {
                    List<Map<String, Object>> answers = b.rows("SELECT * FROM dt_s_itemanswers WHERE S_ITEM_GUID = ?"
                            + " ORDER BY SORTNUMBER", i.get("S_ITEM_GUID"));
                    String a = str(i.get("ANSWERS"));
                    boolean conforme = Backend.conforme(i, answers);
                    if (a.isEmpty() || a.equals("2") || a.equals("3")) na++;
                    else if (conforme) ok++;
                    else ko++;
                    body.add(" " + i.get("TITLE") + ": " + answer(i, answers) + (conforme ? "" : "  [NON CONFORME]")
                            + (str(i.get("S_COMMENT")).isEmpty() ? "" : " - " + i.get("S_COMMENT")));
                    if (!conforme && !str(i.get("SR_COSA")).isEmpty()) {
                        body.add("!Azione: " + i.get("SR_COSA") + " (chi: " + str(i.get("SR_CHI")) + ", entro: "
                                + str(i.get("SR_QUANDO_TZ")) + ")");
                    }
                }
            }
        }
        out.add(" Conformi: " + ok + "   Non conformi: " + ko + "   Non applicabili/non valutati: " + na
                + (ok + ko > 0 ? "   Punteggio: " + (100 * ok / (ok + ko)) + "%" : ""));
        out.addAll(body);
        return out;
    }

    static String answer(Map<String, Object> i, List<Map<String, Object>> answers) {
        int type = num(i.get("ITEM_TYPE"));
        String a = str(i.get("ANSWERS"));
        if (a.isEmpty()) return "non risposto";
        if (a.equals("2")) return "N.A.";
        if (a.equals("3")) return "N.V.";
        if (type <= 1) return a.equals("0") ? "Sì" : "No";
        if (type == 12) {
            List<String> chosen = new ArrayList<>();
            for (Map<String, Object> x : answers) if (num(x.get("S_SELECTED")) > 0) chosen.add(str(x.get("TESTO")));
            return String.join(", ", chosen);
        }
        return str(i.get("S_VALORESTRING")).isEmpty() ? str(i.get("S_VALORE")) : str(i.get("S_VALORESTRING"));
    }

    byte[] html(Map<String, Object> s) throws Exception {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(str(s.get("TITLE")))).append("</title></head><body>");
        for (String l : lines(s)) {
            String text = esc(l.substring(1));
            switch (l.charAt(0)) {
                case '#': h.append("<h1>").append(text).append("</h1>"); break;
                case '=': h.append("<h2>").append(text).append("</h2>"); break;
                case '-': h.append("<h3>").append(text).append("</h3>"); break;
                case '!': h.append("<p><i>").append(text).append("</i></p>"); break;
                default: h.append("<p>").append(text).append("</p>");
            }
        }
        return h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] pdf(Map<String, Object> s) throws Exception {
        List<String> text = new ArrayList<>();
        for (String l : lines(s)) text.add(("#=-".indexOf(l.charAt(0)) >= 0 ? "" : "   ") + l.substring(1));
        return pdf(text);
    }

    /** A plain PDF (Helvetica, A4, 50 lines a page) of the given lines. */
    static byte[] pdf(List<String> lines) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null); // pages, filled below
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        StringBuilder kids = new StringBuilder();
        int pages = 0;
        for (int start = 0; start < Math.max(1, lines.size()); start += 50) {
            StringBuilder c = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
            for (String l : lines.subList(start, Math.min(lines.size(), start + 50))) {
                c.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            }
            c.append("ET");
            objects.add("<< /Length " + c.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + c + "\nendstream");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + objects.size() + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
            pages++;
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) x.append(String.format("%010d 00000 n \n", o));
        write(out, x + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    /** Texts XML of a company for one language file (Italiano, Inglese, Francese), or null if none. */
    byte[] texts(String cid, String file) throws Exception {
        List<Map<String, Object>> rows = b.rows("SELECT NAME, VALUE FROM srv_texts WHERE COMPANY_ID IN (0, ?) AND FILE = ?"
                + " ORDER BY COMPANY_ID DESC", cid, file);
        if (rows.isEmpty()) return null;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map<String, Object> r : rows) {
            x.append("    <string name=\"").append(esc(str(r.get("NAME")))).append("\">")
                    .append(esc(str(r.get("VALUE"))).replace("'", "\\'")).append("</string>\n");
        }
        return x.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A page of srv_pages (the terms, TM_<lang> or TM) as HTML, or null. */
    byte[] page(String name) throws Exception {
        Map<String, Object> p = b.row("SELECT * FROM srv_pages WHERE NAME = ?", name);
        if (p == null) return null;
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(str(p.get("TITLE"))) + "</title></head>"
                + "<body><h1>" + esc(str(p.get("TITLE"))) + "</h1><p>" + esc(str(p.get("BODY"))) + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A reference attachment defined in dt_item_attachments / dt_checklist_attachments, made from its row. */
    byte[] referenceAttachment(String guid, String ext) throws Exception {
        Map<String, Object> a = b.row("SELECT ORIGINAL_FILENAME, FILE_EXTENSION, UPLOAD_DATE FROM dt_item_attachments"
                + " WHERE ATTACHMENT_GUID = ? UNION ALL SELECT ORIGINAL_FILENAME, FILE_EXTENSION, UPLOAD_DATE"
                + " FROM dt_checklist_attachments WHERE ATTACHMENT_GUID = ?", guid, guid);
        if (a == null || !str(a.get("FILE_EXTENSION")).equalsIgnoreCase(ext)) return null;
        String title = str(a.get("ORIGINAL_FILENAME"));
        if (ext.equalsIgnoreCase("pdf")) {
            List<String> l = new ArrayList<>();
            l.add(title);
            l.add("Documento di riferimento caricato il " + str(a.get("UPLOAD_DATE")));
            return pdf(l);
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xE3F2FD));
        g.fillRect(0, 0, 320, 200);
        g.setColor(new java.awt.Color(0x1565C0));
        g.fillRect(20, 20 + Math.abs(title.hashCode() % 60), 280, 40); // no text: fonts may be missing
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return javax.imageio.ImageIO.write(img, ext.equalsIgnoreCase("png") ? "png" : "jpg", out) ? out.toByteArray() : null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
