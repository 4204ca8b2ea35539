// Stand-in for com.burgstaller.okhttp.digest.DigestAuthenticator (okhttp-digest, not served):
// answers an HTTP Digest challenge (RFC 2617, MD5 or MD5-sess, with or without qop=auth) with the
// credentials it holds.
package com.burgstaller.okhttp.digest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class DigestAuthenticator implements CachingAuthenticator {

    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]+))");

    private final Credentials credentials;
    private final SecureRandom random = new SecureRandom();
    private Map<String, String> challenge;
    private boolean proxy;
    private int nonceCount;

    public DigestAuthenticator(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public synchronized Request authenticate(Route route, Response response) throws IOException {
        proxy = response.code() == 407;
        Map<String, String> params = null;
        for (String header : response.headers(proxy ? "Proxy-Authenticate" : "WWW-Authenticate")) {
            if (header.regionMatches(true, 0, "Digest ", 0, 7)) {
                params = parse(header.substring(7));
                break;
            }
        }
        if (params == null || params.get("nonce") == null) {
            return null;
        }
        String sent = response.request().header(proxy ? "Proxy-Authorization" : "Authorization");
        // a challenge to a request already signed is a refusal, unless the server says the nonce went stale
        if (sent != null && sent.startsWith("Digest ") && !"true".equalsIgnoreCase(params.get("stale"))) {
            return null;
        }
        if (challenge == null || !params.get("nonce").equals(challenge.get("nonce"))) {
            nonceCount = 0;
        }
        challenge = params;
        return sign(response.request());
    }

    @Override
    public synchronized Request authenticateWithState(Route route, Request request) throws IOException {
        return challenge == null ? null : sign(request);
    }

    private Request sign(Request request) {
        String realm = value("realm");
        String nonce = value("nonce");
        String qop = null;
        if (challenge.get("qop") != null) {
            for (String option : challenge.get("qop").split(",")) {
                if ("auth".equalsIgnoreCase(option.trim())) {
                    qop = "auth";
                }
            }
        }
        String algorithm = challenge.get("algorithm");
        String uri = request.url().encodedPath()
                + (request.url().encodedQuery() == null ? "" : "?" + request.url().encodedQuery());
        String nc = String.format(Locale.US, "%08x", ++nonceCount);
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        String cnonce = hex(bytes);

        String ha1 = md5(credentials.getUserName() + ":" + realm + ":" + credentials.getPassword());
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5(request.method() + ":" + uri);
        String digest = qop == null
                ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);

        StringBuilder header = new StringBuilder("Digest ");
        header.append("username=\"").append(credentials.getUserName()).append('"')
                .append(", realm=\"").append(realm).append('"')
                .append(", nonce=\"").append(nonce).append('"')
                .append(", uri=\"").append(uri).append('"')
                .append(", response=\"").append(digest).append('"');
        if (qop != null) {
            header.append(", qop=").append(qop).append(", nc=").append(nc)
                    .append(", cnonce=\"").append(cnonce).append('"');
        }
        if (challenge.get("opaque") != null) {
            header.append(", opaque=\"").append(challenge.get("opaque")).append('"');
        }
        if (algorithm != null) {
            header.append(", algorithm=").append(algorithm);
        }
        return request.newBuilder()
                .header(proxy ? "Proxy-Authorization" : "Authorization", header.toString())
                .build();
    }

    private String value(String name) {
        String value = challenge.get(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> parse(String params) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = PARAM.matcher(params);
        while (matcher.find()) {
            String quoted = matcher.group(2);
            result.put(matcher.group(1).toLowerCase(Locale.US),
                    quoted != null ? quoted.replaceAll("\\\\(.)", "$1") : matcher.group(3));
        }
        return result;
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
