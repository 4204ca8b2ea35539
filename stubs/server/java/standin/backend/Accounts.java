// Stand-in backend: accounts and sign-in as the app's login code expects them - the platform lookup,
// POST /login with HTTP Digest (password = upper-case hex MD5) and its cookie session, device binding,
// verification codes (the "SMS" is printed and kept in the store's verify_code table), captcha,
// password change, logout, and the account web pages (register, reset password, delete account, log in).
package standin.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.backend.Http.Halt;
import standin.backend.Http.Reply;
import standin.backend.Http.Req;

import static standin.backend.Store.i;
import static standin.backend.Store.row;
import static standin.backend.Store.s;

final class Accounts {

    private static final String REALM = "kfkt";
    private static final long CODE_LIFETIME = 10 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BackendServer server;
    private final Store store;
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();

    Accounts(BackendServer server) {
        this.server = server;
        this.store = server.store;
        server.route("GET", "/api/platformInfo/(\\d+)", this::platformInfo);
        server.route("POST", "/login", this::login);
        server.route("GET", "/captcha", this::captcha);
        server.route("GET", "/verify_code/(\\d+)", r -> Reply.text(issueCode(r.match.group(1))));
        server.route("POST", "/password/(\\d+)", this::password);
        server.route("POST", "/logout", this::logout);
        // renewing a session from a WeChat token: WeChat sign-in is never granted here
        server.route("GET", "/refresh_token", r -> Reply.status(401, "wechat sign-in is not available"));
        // the account pages, and the invitation page that a baby's QR code ticket links to (BabyQRCodeActivity)
        for (String method : new String[]{"GET", "POST"}) {
            server.route(method, "/wechat/mp/(?:views/)?(user_active_page|resetpassword|deleteuser|applogin|q)", this::page);
        }
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Sets r.user from the session cookie, when there is a live session. */
    void identify(Req r) {
        Map<String, Object> session = store.first("session", "sid", r.cookie("sid"));
        if (session != null) r.user = server.model.user(i(session.get("user_index")));
    }

    /** The signed-in user; a request without a session may sign in with Digest, else it gets the challenge. */
    Map<String, Object> me(Req r) {
        if (r.user != null) return r.user;
        String auth = r.headers.get("authorization");
        Map<String, Object> user = auth == null ? null : digestUser(auth, r.method, Reply.status(401, "not signed in"));
        if (user == null) throw new Halt(challenge(Reply.status(401, "not signed in"), false));
        openSession(r, user, null);
        return user;
    }

    private Reply challenge(Reply reply, boolean stale) {
        String nonce = token(16);
        nonces.put(nonce, System.currentTimeMillis());
        reply.status = 401;
        return reply.header("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce
                + "\", algorithm=MD5" + (stale ? ", stale=true" : ""));
    }

    /**
     * Checks an RFC 2617 Digest answer against the stored password (its upper-case hex MD5 is the secret). A right
     * answer to a nonce not given out by this run (a cached one, from before a restart) gets a "stale" challenge.
     */
    private Map<String, Object> digestUser(String header, String method, Reply ifStale) {
        if (!header.startsWith("Digest ")) return null;
        Map<String, String> p = new HashMap<>();
        for (String part : header.substring(7).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
        }
        Map<String, Object> user = store.first("user", "mobilephone", p.get("username"));
        if (user == null) return null;
        String ha1 = md5(p.get("username") + ":" + p.get("realm") + ":" + s(user.get("password_md5")));
        String ha2 = md5(method + ":" + p.get("uri"));
        String expected = p.containsKey("qop")
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        if (!expected.equalsIgnoreCase(p.get("response"))) return null;
        if (!nonces.containsKey(p.get("nonce"))) throw new Halt(challenge(ifStale, true));
        return user;
    }

    private static String md5(String text) {
        return Store.hex(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), false);
    }

    private void openSession(Req r, Map<String, Object> user, String device) {
        String sid = token(16);
        store.insert("session", row("sid", sid, "user_index", user.get("index"), "device", device,
                "address", r.remote, "time", Store.now()));
        r.user = user;
        r.setCookie = "sid=" + sid + "; Path=/; HttpOnly";
    }

    private Reply platformInfo(Req r) {
        Map<String, Object> user = store.first("user", "mobilephone", r.match.group(1));
        if (user == null) return Reply.error(9041, "this number is not on record");
        return Reply.json(row("errcode", 0, "address", server.url(), "id", server.settings.platformId,
                "servicePhoneNumber", server.settings.servicePhone));
    }

    /** The login reply: errorcode is "0x" and the code in decimal digits, as LoginActivity.doLogin parses it. */
    private static Reply loginReply(int status, int errorcode, String msg) {
        Reply reply = Reply.json(row("errorcode", String.format("0x%04d", errorcode), "msg", msg));
        reply.status = status;
        return reply;
    }

    private Reply login(Req r) {
        Map<String, Object> body = r.json();
        String phone = s(body.get("mobilephone"));
        String device = s(body.get("device"));
        String code = s(body.get("verifyCode"));
        String auth = r.headers.get("authorization");
        if (code.isEmpty() && auth == null) return challenge(loginReply(401, 0, "sign in with digest"), false);
        Map<String, Object> user = store.first("user", "mobilephone", phone);
        if (user == null) return loginReply(200, 41, "this number is not on record");
        // after wrong passwords (the app tries each sign-in twice) a captcha is asked for
        if (i(user.get("failed_logins")) >= 5) {
            String expected = captchas.get(r.cookie("captcha"));
            captchas.remove(r.cookie("captcha"));
            if (expected == null || !expected.equalsIgnoreCase(s(body.get("captcha")))) {
                return loginReply(200, 43, "enter the captcha");
            }
        }
        if (!code.isEmpty()) {
            if (!useCode(phone, 0, code)) return loginReply(200, 44, "wrong or expired verification code");
            user.put("device", device); // a verified login binds the account to this device
        } else {
            Map<String, Object> signed = digestUser(auth, r.method, loginReply(401, 0, "sign in again"));
            if (signed != user) {
                user.put("failed_logins", i(user.get("failed_logins")) + 1);
                return challenge(loginReply(401, 42, "wrong password"), false);
            }
            String bound = s(user.get("device"));
            if (!bound.isEmpty() && !bound.equals(device)) {
                return Reply.json(row("errorcode", "0x0111", "msg", "this account is bound to another device", "rebind_enable", true));
            }
            user.put("device", device);
        }
        user.put("failed_logins", 0);
        user.put("status", 1);
        // sessions of the account on other devices end, and their sockets are told
        for (Map<String, Object> old : store.find("session", x -> i(x.get("user_index")) == i(user.get("index")))) {
            if (!device.equals(s(old.get("device")))) {
                store.remove("session", i(old.get("index")));
                server.events.toSession(s(old.get("sid")), "kicked");
            }
        }
        openSession(r, user, device);
        String sid = r.setCookie.substring(4, r.setCookie.indexOf(';'));
        return Reply.json(row("errorcode", "0x0000", "msg", "", "content", server.model.loginContent(user, sid),
                "rebind_enable", false));
    }

    /** Issues a verification code for the phone and "sends" it; the reply is its index, which the app sends back as verifyNo. */
    String issueCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Map<String, Object> row = store.insert("verify_code", row("phone", phone, "code", code,
                "time", System.currentTimeMillis(), "used", 0));
        System.out.println("[stand-in SMS] to " + phone + ": your verification code is " + code);
        return String.valueOf(row.get("index"));
    }

    /** Whether the code (of the given index, or the latest for the phone when 0) is right and fresh; it is then used up. */
    private boolean useCode(String phone, int index, String code) {
        Map<String, Object> latest = null;
        for (Map<String, Object> c : store.find("verify_code", c -> phone.equals(c.get("phone")))) {
            if (index == 0 || i(c.get("index")) == index) latest = c;
        }
        if (latest == null || i(latest.get("used")) == 1 || !code.equals(latest.get("code"))
                || System.currentTimeMillis() - ((Number) latest.get("time")).longValue() > CODE_LIFETIME) {
            return false;
        }
        latest.put("used", 1);
        return true;
    }

    private Reply captcha(Req r) throws IOException {
        String id = token(8);
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < 4; k++) text.append(RANDOM.nextInt(10));
        captchas.put(id, text.toString());
        return Reply.bytes(digitsPng(text.toString()), "image/png").header("Set-Cookie", "captcha=" + id + "; Path=/");
    }

    /** The digits drawn with a 3x5 pixel font (no system fonts needed), scaled up. */
    private static byte[] digitsPng(String digits) throws IOException {
        String[] font = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
                "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
        int scale = 8;
        BufferedImage img = new BufferedImage((digits.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xFFFFFF);
        for (int d = 0; d < digits.length(); d++) {
            String glyph = font[digits.charAt(d) - '0'];
            for (int p = 0; p < 15; p++) {
                if (glyph.charAt(p) != '1') continue;
                for (int x = 0; x < scale; x++) {
                    for (int y = 0; y < scale; y++) {
                        img.setRGB(((d * 4 + 1) + p % 3) * scale + x, (1 + p / 3) * scale + y, 0x1A237E);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Change (new + old) or reset (new + verifyNo + verifyCode) a password; the values are upper-case hex MD5. */
    private Reply password(Req r) {
        Map<String, String> form = r.form();
        String phone = r.match.group(1);
        Map<String, Object> user = store.first("user", "mobilephone", phone);
        if (user == null) return loginReply(200, 41, "this number is not on record");
        if (form.containsKey("old")) {
            if (!form.get("old").equalsIgnoreCase(s(user.get("password_md5")))) return loginReply(200, 46, "the old password is wrong");
        } else if (!useCode(phone, i(form.get("verifyNo")), s(form.get("verifyCode")))) {
            return loginReply(200, 44, "wrong or expired verification code");
        }
        user.put("password_md5", s(form.get("new")).toUpperCase());
        return loginReply(200, 0, "");
    }

    private Reply logout(Req r) {
        String sid = r.cookie("sid");
        Map<String, Object> session = store.first("session", "sid", sid);
        if (session != null) store.remove("session", i(session.get("index")));
        return Reply.ok().header("Set-Cookie", "sid=; Path=/; Max-Age=0");
    }

    /** The account pages the app opens in its web view; on success they call the page's "AndroidActivity" bridge. */
    private Reply page(Req r) throws IOException {
        String which = r.match.group(1);
        Map<String, String> form = "POST".equals(r.method) ? r.webForm() : new LinkedHashMap<>();
        String phone = s(form.get("phone"));
        String note = "";
        if ("code".equals(form.get("action"))) {
            issueCode(phone);
            note = "A code was sent to " + phone + ".";
        } else if (which.equals("applogin") && !form.isEmpty()) {
            return bridge("onLoginSuccess(" + quote(appLogin(r, form)) + ")");
        } else if (!form.isEmpty()) {
            Map<String, Object> user = store.first("user", "mobilephone", phone);
            boolean register = which.equals("user_active_page");
            Map<String, Object> ticket = store.first("qrcode_ticket", "ticket", r.q("ticket"));
            if (!useCode(phone, 0, s(form.get("code")))) {
                note = "Wrong or expired code.";
            } else if (which.equals("q")) {
                // an invited parent: an account for the number if it has none, bound to the ticket's baby
                if (ticket == null) return Reply.html("<html><body>This invitation is not valid.</body></html>");
                if (user == null) user = newParent(phone, s(form.get("name")));
                server.node.relate(user, i(ticket.get("baby_index")), s(form.get("relation")));
                return Reply.html("<html><body>" + s(user.get("name")) + " is bound to "
                        + server.model.name("baby", i(ticket.get("baby_index"))) + ".</body></html>");
            } else if (register == (user != null)) {
                note = register ? "This number already has an account." : "This number is not on record.";
            } else if (register) {
                newParent(phone, s(form.get("name")));
                return bridge("onRegisteredSuccess(" + quote(phone) + ", true)");
            } else if (which.equals("resetpassword")) {
                user.put("password_md5", Store.md5(s(form.get("password"))));
                return bridge("onResetSuccess(" + quote(s(form.get("password"))) + ")");
            } else {
                server.node.deleteUser(user);
                return bridge("onDeleteSuccess(" + quote(phone) + ")");
            }
        }
        if (which.equals("applogin")) {
            // the page asks the app for its device (AndroidActivity.onGetData) and signs in with the password
            return Reply.html("<html><body><form method='post'><input type='hidden' name='device' id='device'>"
                    + field("phone", "Phone number") + field("password", "Password") + "<button>Log in</button></form>"
                    + "<script>document.getElementById('device').value = JSON.parse(AndroidActivity.onGetData()).device;</script></body></html>");
        }
        String extra = which.equals("user_active_page") ? field("name", "Your name")
                : which.equals("resetpassword") ? field("password", "New password")
                : which.equals("q") ? field("name", "Your name") + field("relation", "You are the baby's") : "";
        return Reply.html("<html><body><form method='post'><p>" + note + "</p>" + field("phone", "Phone number")
                + "<button name='action' value='code'>Send code</button>" + field("code", "Code") + extra
                + "<button name='action' value='submit'>OK</button></form></body></html>");
    }

    /** The web login's answer as the page hands it to the app: the login reply with the node, platform and session cookie. */
    private String appLogin(Req r, Map<String, String> form) throws IOException {
        Map<String, Object> user = store.first("user", "mobilephone", s(form.get("phone")));
        if (user == null || !Store.md5(s(form.get("password"))).equalsIgnoreCase(s(user.get("password_md5")))) {
            return Store.JSON.writeValueAsString(row("errorcode", "0x0042", "msg", "wrong phone number or password"));
        }
        openSession(r, user, s(form.get("device")));
        String sid = r.setCookie.substring(4, r.setCookie.indexOf(';'));
        return Store.JSON.writeValueAsString(row("errorcode", "0x0000", "msg", "", "content", server.model.loginContent(user, sid),
                "node_url", server.url(), "platform_index", server.settings.platformId, "mobilephone", user.get("mobilephone"),
                "sub_platform_set_cookie", java.util.Collections.singletonList(r.setCookie)));
    }

    /** A parent's account; the app signs in with the last six digits of the number as its first password. */
    Map<String, Object> newParent(String phone, String name) {
        String padded = "000000" + phone;
        return store.insert("user", row("mobilephone", phone, "name", name, "type", Model.PARENT,
                "password_md5", Store.md5(padded.substring(padded.length() - 6)), "status", 0, "family", 1,
                "school_index", 0, "class_index", 0));
    }

    private static String field(String name, String label) {
        return "<p>" + label + " <input name='" + name + "'></p>";
    }

    private static String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static Reply bridge(String call) {
        return Reply.html("<html><body><script>AndroidActivity." + call + ";</script></body></html>");
    }
}
