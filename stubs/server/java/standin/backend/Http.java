// Stand-in backend: the HTTP request and reply shapes its routes use (bodies as the app sends them).
package standin.backend;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class Http {

    private Http() {
    }

    /** One request: method, host, decoded path and query, headers (lower-case names), body. */
    static final class Req {
        final String method;
        final String host;
        final String path;
        final String remote;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers;
        final byte[] body;
        Matcher match;
        /** The signed-in user, once known; the cookie to set when a session was made for this request. */
        Map<String, Object> user;
        String setCookie;

        Req(String method, String uri, Map<String, String> headers, byte[] body, String remote) {
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.remote = remote;
            String host = headers.getOrDefault("host", "");
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // a request sent through a proxy names the whole URL
                URI u = URI.create(uri);
                host = u.getRawAuthority();
                uri = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            }
            this.host = host;
            QueryStringDecoder q = new QueryStringDecoder(uri);
            this.path = q.path();
            q.parameters().forEach((k, v) -> query.put(k, v.get(0)));
        }

        String q(String k) {
            return query.get(k);
        }

        int qi(String k, int def) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? def : Store.i(v);
        }

        int g(int n) {
            return Integer.parseInt(match.group(n));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String cookie(String name) {
            String all = headers.get("cookie");
            if (all == null) return null;
            for (String c : all.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) return c.substring(eq + 1).trim();
            }
            return null;
        }

        /** The JSON body as a map (empty when there is none). */
        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            try {
                return body.length == 0 ? new LinkedHashMap<>() : Store.JSON.readValue(body, LinkedHashMap.class);
            } catch (Exception e) {
                throw new Halt(Reply.status(400, "bad json"));
            }
        }

        /**
         * The form body as the app writes it (TheAppLike.buildQueryString): pairs joined by '&' and '=',
         * with no URL-encoding, so values are taken as they are.
         */
        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            for (String pair : text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq >= 0) m.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            return m;
        }

        /** A form posted by a web page (URL-encoded, as browsers send it). */
        Map<String, String> webForm() {
            Map<String, String> m = new LinkedHashMap<>();
            new QueryStringDecoder(text(), false).parameters().forEach((k, v) -> m.put(k, v.get(0)));
            return m;
        }

        /** The parts of a multipart/form-data body. */
        List<Part> parts() {
            String type = headers.getOrDefault("content-type", "");
            int b = type.indexOf("boundary=");
            if (b < 0) throw new Halt(Reply.status(400, "not multipart"));
            String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int start = at + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) break;
                Part p = new Part();
                for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String name = line.substring(0, colon).trim().toLowerCase();
                    String value = line.substring(colon + 1).trim();
                    if (name.equals("content-type")) p.type = value;
                    if (name.equals("content-disposition")) {
                        p.name = param(value, "name");
                        p.filename = param(value, "filename");
                    }
                }
                int end = next - 2; // the CRLF before the next delimiter
                p.data = new byte[Math.max(0, end - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, p.data, 0, p.data.length);
                parts.add(p);
                at = next;
            }
            return parts;
        }

        private static String param(String header, String key) {
            for (String s : header.split(";")) {
                s = s.trim();
                if (s.startsWith(key + "=")) return s.substring(key.length() + 1).replace("\"", "");
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int k = from; k <= data.length - pattern.length; k++) {
                for (int j = 0; j < pattern.length; j++) if (data[k + j] != pattern[j]) continue outer;
                return k;
            }
            return -1;
        }
    }

    static final class Part {
        String name;
        String filename;
        String type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A reply: status, content type, body and extra headers. */
    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(Object value) {
            Reply r = new Reply();
            try {
                r.body = Store.JSON.writeValueAsBytes(value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return r;
        }

        static Reply text(Object value) {
            Reply r = new Reply();
            r.type = "text/plain; charset=utf-8";
            r.body = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply html(String page) {
            Reply r = text(page);
            r.type = "text/html; charset=utf-8";
            return r;
        }

        static Reply bytes(byte[] data, String type) {
            Reply r = new Reply();
            r.type = type;
            r.body = data;
            return r;
        }

        static Reply status(int status, String message) {
            Reply r = json(Store.row("errcode", status, "msg", message));
            r.status = status;
            return r;
        }

        /** An app-level error: HTTP 200 with a non-zero errcode and its message. */
        static Reply error(int errcode, String message) {
            return json(Store.row("errcode", errcode, "msg", message));
        }

        static Reply ok() {
            return json(Store.row("errcode", 0));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by a route to answer at once with the given reply. */
    static final class Halt extends RuntimeException {
        final Reply reply;

        Halt(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }
}
