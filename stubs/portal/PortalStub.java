// Stand-in for the portal server https://portal.example that the app talks to: a small working
// HTTPS/1.1 replacement on the JDK's TLS server sockets with real sessions, password and TOTP (RFC 6238) checks,
// practice capacity and profile storage in memory, the authority portal pages and their CSV export,
// and the app's update files. Run alone: java stubs/portal/PortalStub.java (see README).
package portal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    static final String[] PROFILE_FIELDS = {"email", "first_name", "last_name", "title", "facility_type", "reminder_interval_days",
            "phone", "mobile_phone", "street", "zip", "city", "notes", "accepts_public", "accepts_private", "offers_online",
            "offers_urgent_triage", "is_wheelchair_accessible"};
    static final String[] DEMO_ROLES = {"gesundheitsamt", "jugendamt", "krankenkasse", "sozialamt"};

    /** Practices and agencies by e-mail; each a map of its stored fields. */
    final Map<String, Map<String, String>> practices = new LinkedHashMap<>();
    final Map<String, Map<String, String>> agencies = new LinkedHashMap<>();
    /** Session id to its state: practice, pending_practice, agency, pending_agency (e-mail each). */
    final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    final Path appDir;
    final SecureRandom random = new SecureRandom();

    PortalStub(Path appDir) {
        this.appDir = appDir;
        practice("demo@portal.example", "demo", null, "Hausarztpraxis Dr. Demo", "Dr.", "Demo", "Musterstadt", "10115");
        practice("praxis@portal.example", "praxis123", null, "Kinderarztpraxis Sonnenschein", "", "Sonne", "Beispielheim", "20095");
        practice("sicher@portal.example", "sicher123", "JBSWY3DPEHPK3PXP", "Praxis Dr. Sicher", "Dr.", "Sicher", "Musterstadt", "10117");
        agency("amt@portal.example", "amt123", null, "Gesundheitsamt Musterstadt");
        agency("kasse@portal.example", "kasse123", "KRSXG5CTMVRXEZLU", "Krankenkasse Nord");
        for (String role : DEMO_ROLES) {
            agency(role + "@demo.portal.example", null, null, Character.toUpperCase(role.charAt(0)) + role.substring(1) + " Demo");
        }
    }

    private void practice(String email, String password, String secret, String name, String title, String lastName, String city, String zip) {
        Map<String, String> p = new HashMap<>();
        p.put("password", password);
        p.put("secret", secret);
        p.put("name", name);
        p.put("email", email);
        p.put("first_name", "Praxis");
        p.put("last_name", lastName);
        p.put("title", title);
        p.put("facility_type", "practice");
        p.put("reminder_interval_days", "14");
        p.put("phone", "030 1234567");
        p.put("mobile_phone", "");
        p.put("street", "Hauptstraße 1");
        p.put("zip", zip);
        p.put("city", city);
        p.put("notes", "");
        p.put("accepts_public", "1");
        p.put("accepts_private", "1");
        p.put("offers_online", "0");
        p.put("offers_urgent_triage", "0");
        p.put("is_wheelchair_accessible", "0");
        p.put("has_capacity", "0");
        p.put("free_slots", "0");
        practices.put(email, p);
    }

    private void agency(String email, String password, String secret, String name) {
        Map<String, String> a = new HashMap<>();
        a.put("password", password);
        a.put("secret", secret);
        a.put("name", name);
        agencies.put(email, a);
    }

    public static void main(String[] args) throws Exception {
        String keystore = System.getProperty("portal.keystore", "target/portal.p12");
        char[] password = System.getProperty("portal.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        PortalStub stub = new PortalStub(Paths.get(System.getProperty("portal.app", "stubs/app")));
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(Integer.getInteger("portal.port", 443), 50, InetAddress.getLoopbackAddress());
        System.out.println("portal stub listening on " + server.getLocalSocketAddress());
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket socket = server.accept();
            pool.execute(() -> stub.serve(socket));
        }
    }

    /** One request and its response on one connection; header names are written as given ("Set-Cookie"). */
    static final class Exchange {
        String method;
        String path;
        String cookie;
        final Map<String, String> form = new HashMap<>();
        final List<String> headers = new ArrayList<>();
        int status = 200;
        byte[] body = new byte[0];
    }

    void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            Exchange ex = new Exchange();
            ex.method = request[0];
            int query = request[1].indexOf('?');
            ex.path = query < 0 ? request[1] : request[1].substring(0, query);
            ex.form.putAll(parse(query < 0 ? null : request[1].substring(query + 1)));
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                if (name.equals("cookie")) ex.cookie = value;
            }
            ex.form.putAll(parse(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
            handle(ex);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + (ex.status == 302 ? " Found" : ex.status == 200 ? " OK" : " Error") + "\r\n");
            for (String header : ex.headers) head.append(header).append("\r\n");
            head.append("Content-Length: ").append(ex.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(ex.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // a closed or probing connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    void handle(Exchange ex) {
        try {
            Map<String, String> session = session(ex);
            Map<String, String> form = ex.form;
            switch (ex.path) {
                case "/login.php": praxisLogin(ex, session, form); break;
                case "/dashboard.php": dashboard(ex, session, form); break;
                case "/logout.php": session.remove("practice"); redirect(ex, "login.php"); break;
                case "/health_login.php": healthLogin(ex, session, form); break;
                case "/health_portal.php": healthPortal(ex, session, form); break;
                case "/health_logout.php": session.remove("agency"); redirect(ex, "health_login.php"); break;
                default: appFile(ex, ex.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Serverfehler");
        }
    }

    private Map<String, String> session(Exchange ex) {
        String cookies = ex.cookie;
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("PHPSESSID=") && sessions.containsKey(cookie.substring(10))) {
                    return sessions.get(cookie.substring(10));
                }
            }
        }
        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        Map<String, String> session = new ConcurrentHashMap<>();
        sessions.put(id, session);
        ex.headers.add("Set-Cookie: PHPSESSID=" + id + "; Path=/; Secure; HttpOnly");
        return session;
    }

    // --- Practice side ---

    private void praxisLogin(Exchange ex, Map<String, String> session, Map<String, String> form) {
        String action = form.getOrDefault("action", "");
        if ("1".equals(form.get("demo"))) {
            session.put("practice", "demo@portal.example");
            redirect(ex, "dashboard.php");
        } else if (action.equals("step1")) {
            Map<String, String> p = practices.get(form.getOrDefault("email", "").trim().toLowerCase());
            if (p == null || !p.get("password").equals(form.get("password"))) {
                page(ex, "Anmeldung", alert("E-Mail-Adresse oder Passwort ist falsch.") + loginForm("step1"));
            } else if (p.get("secret") == null) {
                session.put("practice", p.get("email"));
                redirect(ex, "dashboard.php");
            } else {
                session.put("pending_practice", p.get("email"));
                page(ex, "Anmeldung", totpForm("2FA Code Eingeben", "step2"));
            }
        } else if (action.equals("step2") && session.containsKey("pending_practice")) {
            Map<String, String> p = practices.get(session.get("pending_practice"));
            if (totpValid(p.get("secret"), form.getOrDefault("totp_code", ""), System.currentTimeMillis())) {
                session.put("practice", session.remove("pending_practice"));
                redirect(ex, "dashboard.php");
            } else {
                page(ex, "Anmeldung", alert("Der 2FA-Code ist ungültig.") + totpForm("2FA Code Eingeben", "step2"));
            }
        } else {
            page(ex, "Anmeldung", loginForm("step1"));
        }
    }

    private static String loginForm(String action) {
        return "<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"" + action + "\">"
                + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\"><button>Anmelden</button></form>";
    }

    private static String totpForm(String heading, String action) {
        return "<h2>" + heading + "</h2><form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"" + action + "\">"
                + "<input type=\"text\" name=\"totp_code\" maxlength=\"6\"><button>Bestätigen</button></form>";
    }

    private void dashboard(Exchange ex, Map<String, String> session, Map<String, String> form) {
        Map<String, String> p = practices.get(session.getOrDefault("practice", ""));
        if (p == null) {
            redirect(ex, "login.php");
            return;
        }
        String action = form.getOrDefault("action", "");
        if (action.equals("update_capacity")) {
            int slots = Math.max(0, Math.min(99, Integer.parseInt(form.getOrDefault("free_slots", "0"))));
            p.put("has_capacity", form.containsKey("has_capacity") && slots > 0 ? "1" : "0");
            p.put("free_slots", String.valueOf(slots));
            p.put("capacity_updated", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
            redirect(ex, "dashboard.php");
            return;
        }
        if (action.equals("update_profile")) {
            for (String field : PROFILE_FIELDS) {
                if (form.containsKey(field)) p.put(field, form.get(field).trim());
            }
            redirect(ex, "dashboard.php");
            return;
        }
        StringBuilder html = new StringBuilder();
        html.append("<h1>Willkommen, ").append(esc(p.get("name"))).append("</h1>");
        html.append("<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"update_capacity\">")
                .append("<input type=\"checkbox\" id=\"has-capacity-toggle\" name=\"has_capacity\" value=\"1\"").append(checked(p, "has_capacity")).append(">")
                .append("<input type=\"number\" id=\"free-slots-input\" name=\"free_slots\" value=\"").append(p.get("free_slots")).append("\">")
                .append("<button>Speichern</button></form>");
        html.append("<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"update_profile\">");
        for (String field : new String[]{"email", "first_name", "last_name", "title", "phone", "mobile_phone", "street", "zip", "city"}) {
            html.append("<input type=\"text\" name=\"").append(field).append("\" value=\"").append(esc(p.get(field))).append("\">");
        }
        html.append("<textarea name=\"notes\">").append(esc(p.get("notes"))).append("</textarea>");
        html.append(select("facility_type", p.get("facility_type"), "practice", "mvz", "clinic"));
        html.append(select("reminder_interval_days", p.get("reminder_interval_days"), "7", "14", "30"));
        for (String box : new String[]{"accepts_public", "accepts_private", "offers_online", "offers_urgent_triage", "is_wheelchair_accessible"}) {
            html.append("<input type=\"checkbox\" name=\"").append(box).append("\" value=\"1\"").append(checked(p, box)).append(">");
        }
        html.append("<button>Speichern</button></form>");
        page(ex, "Praxis-Cockpit", html.toString());
    }

    private static String checked(Map<String, String> record, String field) {
        return "1".equals(record.get(field)) ? " checked" : "";
    }

    private static String select(String name, String value, String... options) {
        StringBuilder html = new StringBuilder("<select name=\"" + name + "\">");
        for (String option : options) {
            html.append("<option value=\"").append(option).append("\"").append(option.equals(value) ? " selected" : "").append(">").append(option).append("</option>");
        }
        return html.append("</select>").toString();
    }

    // --- Authority side ---

    private void healthLogin(Exchange ex, Map<String, String> session, Map<String, String> form) {
        String action = form.getOrDefault("action", "");
        String demo = form.get("demo");
        if (demo != null && agencies.containsKey(demo + "@demo.portal.example")) {
            session.put("agency", demo + "@demo.portal.example");
            redirect(ex, "health_portal.php?app=1&demo=" + demo);
        } else if (action.equals("login")) {
            String email = form.getOrDefault("email", "").trim().toLowerCase();
            Map<String, String> a = agencies.get(email);
            if (a == null || a.get("password") == null || !a.get("password").equals(form.get("password"))) {
                page(ex, "Behörden-Anmeldung", alert("Dienst-E-Mail oder Passwort ist falsch.") + loginForm("login"));
            } else if (a.get("secret") == null) {
                session.put("agency", email);
                redirect(ex, "health_portal.php");
            } else {
                session.put("pending_agency", email);
                page(ex, "Behörden-Anmeldung", totpForm("2FA Authenticator-Code", "verify_2fa"));
            }
        } else if (action.equals("verify_2fa") && session.containsKey("pending_agency")) {
            Map<String, String> a = agencies.get(session.get("pending_agency"));
            if (totpValid(a.get("secret"), form.getOrDefault("totp_code", ""), System.currentTimeMillis())) {
                session.put("agency", session.remove("pending_agency"));
                redirect(ex, "health_portal.php");
            } else {
                page(ex, "Behörden-Anmeldung", alert("Der Behörden-Code ist ungültig.") + totpForm("2FA Authenticator-Code", "verify_2fa"));
            }
        } else {
            page(ex, "Behörden-Anmeldung", loginForm("login"));
        }
    }

    private void healthPortal(Exchange ex, Map<String, String> session, Map<String, String> form) {
        Map<String, String> a = agencies.get(session.getOrDefault("agency", ""));
        if (a == null) {
            redirect(ex, "health_login.php");
            return;
        }
        String region = form.getOrDefault("region", "").trim();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> p : practices.values()) {
            if (region.isEmpty() || p.get("city").equalsIgnoreCase(region)) rows.add(p);
        }
        if ("csv".equals(form.get("export"))) {
            StringBuilder csv = new StringBuilder("Praxis;Straße;PLZ;Stadt;Telefon;Freie Plätze;Gemeldet\n");
            for (Map<String, String> p : rows) {
                csv.append(String.join(";", csvCell(p.get("name")), csvCell(p.get("street")), p.get("zip"), csvCell(p.get("city")),
                        csvCell(p.get("phone")), "1".equals(p.get("has_capacity")) ? p.get("free_slots") : "0",
                        p.getOrDefault("capacity_updated", ""))).append('\n');
            }
            ex.headers.add("Content-Disposition: attachment; filename=\"versorgungsbericht.csv\"");
            send(ex, 200, "text/csv; charset=utf-8", csv.toString());
            return;
        }
        String tab = form.getOrDefault("tab", "1");
        String[] tabs = {"Übersicht", "Freie Plätze", "Praxen", "Regionen", "Versorgungsbericht"};
        StringBuilder html = new StringBuilder("<div class=\"health-tabs-nav\">");
        for (int i = 1; i <= tabs.length; i++) {
            html.append("<a class=\"health-tab-btn").append(tab.equals(String.valueOf(i)) ? " active" : "").append("\" href=\"?tab=").append(i).append("\">")
                    .append(tabs[i - 1]).append("</a>");
        }
        String regionQuery = region.isEmpty() ? "" : "&amp;region=" + URLEncoder.encode(region, StandardCharsets.UTF_8);
        html.append("</div><h1>").append(esc(a.get("name"))).append("</h1>")
                .append("<form method=\"get\"><input type=\"hidden\" name=\"tab\" value=\"").append(esc(tab)).append("\">")
                .append("<input type=\"text\" name=\"region\" value=\"").append(esc(region)).append("\"><button>Filtern</button></form>")
                .append("<a href=\"?export=csv").append(regionQuery).append("\">CSV-Export</a>");
        int slots = 0;
        html.append("<table><tr><th>Praxis</th><th>Ort</th><th>Telefon</th><th>Freie Plätze</th></tr>");
        for (Map<String, String> p : rows) {
            String free = "1".equals(p.get("has_capacity")) ? p.get("free_slots") : "0";
            slots += Integer.parseInt(free);
            html.append("<tr><td>").append(esc(p.get("name"))).append("</td><td>").append(esc(p.get("zip") + " " + p.get("city")))
                    .append("</td><td><a href=\"tel:").append(esc(p.get("phone").replace(" ", ""))).append("\">").append(esc(p.get("phone")))
                    .append("</a></td><td>").append(free).append("</td></tr>");
        }
        html.append("</table>");
        if (tab.equals("5")) {
            html.append("<p>Versorgungsbericht: ").append(rows.size()).append(" Praxen, ").append(slots)
                    .append(" freie Behandlungsplätze.</p><button onclick=\"window.print()\">Drucken</button>");
        }
        page(ex, "Versorgungs-Monitor – " + a.get("name"), html.toString());
    }

    private static String csvCell(String value) {
        return value.contains(";") || value.contains("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    // --- App update files ---

    private void appFile(Exchange ex, String path) throws IOException {
        Path file = path.startsWith("/app/") ? appDir.resolve(path.substring(5)).normalize() : null;
        if (file == null || !file.startsWith(appDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Nicht gefunden");
            return;
        }
        ex.headers.add("Content-Type: " + (path.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive"));
        ex.body = Files.readAllBytes(file);
    }

    // --- Helpers ---

    /** RFC 6238 TOTP as authenticator apps compute it: HMAC-SHA1, 30 s steps, 6 digits; one step of clock drift allowed. */
    static boolean totpValid(String base32Secret, String code, long millis) {
        for (int drift = -1; drift <= 1; drift++) {
            if (totp(base32Secret, millis / 30000 + drift).equals(code)) return true;
        }
        return false;
    }

    public static String totp(String base32Secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String secret) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : secret.toUpperCase().replace("=", "").toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#039;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String alert(String message) {
        return "<div class=\"alert alert-danger\">" + esc(message) + "</div>";
    }

    private static void page(Exchange ex, String title, String body) {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><main id=\"main-content\">" + body + "</main></body></html>");
    }

    private static void redirect(Exchange ex, String location) {
        ex.status = 302;
        ex.headers.add("Location: " + location);
    }

    private static void send(Exchange ex, int status, String type, String body) {
        ex.status = status;
        ex.headers.add("Content-Type: " + type);
        ex.body = body.getBytes(StandardCharsets.UTF_8);
    }
}
