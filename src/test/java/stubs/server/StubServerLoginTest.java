package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server's own login command, over HTTP, as the app sends it. */
public class StubServerLoginTest {

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = StubServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        StubServer.stop();
    }

    private static HttpURLConnection post(String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + "Connector.aspx").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static JsonObject login(String password) throws Exception {
        HttpURLConnection c = post("command", "xs_devicelogin", "company_name", "acme",
                "user", "mario.rossi@acme.example", "pwd", password, "device_os", "", "device", "", "token", "");
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    @Test
    public void rightPasswordGivesASessionAndItsDatabase() throws Exception {
        JsonObject r = login("Password1");
        assertTrue(r.get("ERROR_ID").isJsonNull());
        assertEquals(1, r.get("USER_ID").getAsInt());
        assertEquals("1", r.get("COMPANY_ID").getAsString());
        assertTrue(r.get("LASTSYNCHRO").getAsString().matches("/Date\\(\\d+\\)/"));

        HttpURLConnection db = post("command", "getsqlitedb", "token", r.get("TOKEN").getAsString());
        assertEquals(200, db.getResponseCode());
        assertEquals("attachment; filename=\"tab4db.zip\"", db.getHeaderFields().get("Content-Disposition").get(0));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JsonObject r = login("wrong");
        assertEquals("2", r.get("ERROR_ID").getAsString());
        assertNull(r.get("TOKEN"));
        HttpURLConnection c = post("command", "startsync", "token", "not-a-token");
        assertNotNull(c.getHeaderField("Content-Type"));
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"ERROR_ID\":\"3\""));
    }
}
