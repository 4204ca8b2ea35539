// Stand-in for the app's backend storage (the "node" server's database): named tables of JSON rows,
// ids assigned here, kept in memory and written to <data>/store.json after each change.
package standin.backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Tables of rows (maps); every row has an "index" assigned by the store. Callers hold the store's lock. */
public final class Store {

    static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final File file;
    final File files;

    Store(File dataDir, File seed, String nodeUrl) throws IOException {
        dataDir.mkdirs();
        file = new File(dataDir, "store.json");
        files = new File(dataDir, "files");
        files.mkdirs();
        File from = file.exists() ? file : seed;
        if (from != null && from.exists()) {
            // "{node}" in the seed stands for this server's own base URL
            String text = new String(Files.readAllBytes(from.toPath()), StandardCharsets.UTF_8).replace("{node}", nodeUrl);
            Map<String, List<Map<String, Object>>> loaded =
                    JSON.readValue(text, new TypeReference<LinkedHashMap<String, List<Map<String, Object>>>>() { });
            tables.putAll(loaded);
        }
        for (Map<String, Object> user : table("user")) {
            Object plain = user.remove("password");
            if (plain != null) user.put("password_md5", md5(String.valueOf(plain)));
        }
        save();
    }

    /** The rows of one table, in insertion order (a live list). */
    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public synchronized Map<String, Object> get(String table, int index) {
        for (Map<String, Object> row : table(table)) if (i(row.get("index")) == index) return row;
        return null;
    }

    public synchronized Map<String, Object> first(String table, String key, Object value) {
        for (Map<String, Object> row : table(table)) if (same(row.get(key), value)) return row;
        return null;
    }

    public synchronized List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> p) {
        return table(table).stream().filter(p).collect(Collectors.toList());
    }

    /** Adds the row with the next free index of its table and returns it. */
    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        int max = 0;
        for (Map<String, Object> r : table(table)) max = Math.max(max, i(r.get("index")));
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("index", max + 1);
        row.remove("index");
        stored.putAll(row);
        table(table).add(stored);
        return stored;
    }

    public synchronized boolean remove(String table, int index) {
        return table(table).removeIf(r -> i(r.get("index")) == index);
    }

    /** Writes every table to store.json (through a temporary file, so a crash leaves the old copy). */
    public synchronized void save() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            JSON.writerWithDefaultPrettyPrinter().writeValue(tmp, tables);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put(String.valueOf(kv[k]), kv[k + 1]);
        return m;
    }

    static int i(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        try {
            return o == null ? 0 : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) return a != null && b != null && i(a) == i(b);
        return a != null && a.equals(b);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Upper-case hex MD5 of the UTF-8 text: the form in which the app sends passwords. */
    static String md5(String text) {
        return hex(text.getBytes(StandardCharsets.UTF_8), true);
    }

    static String hex(byte[] data, boolean upper) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format(upper ? "%02X" : "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
