/*
 * Keeps cookies in memory, keyed by name, domain and path, with a parallel map of absolute expiry
 * times. Each cookie is mirrored as a JSON string under the same key in a private preferences
 * file. The constructor rebuilds both maps from that file, and add and remove write through to it.
 * get and getCookies first drop expired entries. Every overridden store method is synchronized on
 * the store.
 */
package com.melraro.android.babyonline.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept in the app's preferences, so that the session survives a restart. Cookies
 * without a domain belong to the host that set them.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "cookies";

    private final SharedPreferences preferences;
    private final Map<String, HttpCookie> cookies = new LinkedHashMap<>();
    /**
     * Absolute expiry in epoch milliseconds per key, or -1 when the cookie has no max age.
     */
    private final Map<String, Long> expiries = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                // An entry that does not parse, or that lacks its name, value or domain, is
                // deleted from the file.
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.getString("domain"));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setHttpOnly(json.optBoolean("httpOnly"));
                cookie.setVersion(json.optInt("version"));
                // Max-Age is rebuilt from the stored absolute time. A cookie due in 90 s gets 90,
                // and one already past gets 0.
                long expiry = json.optLong("expiry", -1);
                if (expiry >= 0) {
                    cookie.setMaxAge(Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
                }
                cookies.put(entry.getKey(), cookie);
                expiries.put(entry.getKey(), expiry);
            } catch (JSONException | IllegalArgumentException e) {
                preferences.edit().remove(entry.getKey()).apply();
            }
        }
    }

    private static String keyOf(HttpCookie cookie) {
        // Two cookies that differ only in path are kept apart. A null domain or path appears in
        // the key as the text "null".
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // A cookie without a domain takes the request host as its domain, so it is stored and
        // matched under that host.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        String key = keyOf(cookie);
        // A cookie that arrives already expired, such as one with Max-Age 0, deletes the stored
        // cookie with the same key instead of being added.
        if (cookie.hasExpired()) {
            remove(key);
            return;
        }
        // Converts Max-Age seconds to an absolute time: 3600 at time T gives T + 3,600,000 ms. A
        // negative Max-Age stays -1, which isExpired never treats as expired, yet the cookie is
        // still written to the file.
        long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        cookies.put(key, cookie);
        expiries.put(key, expiry);
        try {
            JSONObject json = new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .putOpt("path", cookie.getPath())
                    .put("secure", cookie.getSecure())
                    .put("httpOnly", cookie.isHttpOnly())
                    .put("version", cookie.getVersion())
                    .put("expiry", expiry);
            preferences.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isExpired(String key) {
        Long expiry = expiries.get(key);
        // A value of -1, or a key with no entry, counts as not expired.
        return expiry != null && expiry >= 0 && expiry <= System.currentTimeMillis();
    }

    private void remove(String key) {
        cookies.remove(key);
        expiries.remove(key);
        preferences.edit().remove(key).apply();
    }

    private void removeExpired() {
        // Iterates over a copy because remove changes the map.
        for (String key : new ArrayList<>(cookies.keySet())) {
            if (isExpired(key)) {
                remove(key);
            }
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        removeExpired();
        List<HttpCookie> result = new ArrayList<>();
        String host = uri.getHost();
        for (HttpCookie cookie : cookies.values()) {
            String domain = cookie.getDomain();
            // Matches when the host equals the cookie's domain exactly, ignoring case, or when
            // HttpCookie.domainMatches accepts the pair.
            if (host != null && (host.equalsIgnoreCase(domain) || HttpCookie.domainMatches(domain, host))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        return new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (HttpCookie cookie : cookies.values()) {
            // Gives one URI for each distinct domain.
            URI uri = URI.create("http://" + cookie.getDomain());
            if (!uris.contains(uri)) {
                uris.add(uri);
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // Fills in the domain the same way add does, so the computed key matches the stored one.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        String key = keyOf(cookie);
        if (!cookies.containsKey(key)) {
            return false;
        }
        remove(key);
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        // Reports whether anything was held in memory; the file is cleared either way.
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        expiries.clear();
        preferences.edit().clear().apply();
        return hadCookies;
    }
}
