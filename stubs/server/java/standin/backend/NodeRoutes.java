// Stand-in backend: the HTTP routes of the app's "node" server (survey server-api.md §3), with the shared
// actions that the socket events use too (messages, topics, deletions).
package standin.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import standin.backend.Http.Halt;
import standin.backend.Http.Part;
import standin.backend.Http.Reply;
import standin.backend.Http.Req;

import static standin.backend.Store.i;
import static standin.backend.Store.row;
import static standin.backend.Store.s;

final class NodeRoutes {

    private final BackendServer server;
    private final Store store;
    private final Model model;

    NodeRoutes(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.model = server.model;
        people();
        messages();
        topics();
        days();
        cameras();
        payment();
        files();
    }

    private Map<String, Object> me(Req r) {
        return server.accounts.me(r);
    }

    private static Halt halt(int status, String msg) {
        return new Halt(Reply.status(status, msg));
    }

    private Map<String, Object> need(String table, int index) {
        Map<String, Object> row = store.get(table, index);
        if (row == null) throw halt(404, "no " + table + " " + index);
        return row;
    }

    // ---------------------------------------------------------------- users, babies, classes, schools

    private void people() {
        server.route("GET", "/members", r -> {
            Map<String, Object> me = me(r);
            if (i(me.get("type")) == Model.PARENT) {
                // one class: its group; babies in several classes: the people and babies of all of them in one group
                Set<Integer> classes = model.classesOf(me);
                if (classes.size() == 1) return Reply.json(model.classGroup(classes.iterator().next()));
                Map<Object, Map<String, Object>> users = new LinkedHashMap<>();
                List<Object> babies = new ArrayList<>();
                for (int c : classes) {
                    Map<String, Object> group = model.classGroup(c);
                    for (Map<String, Object> u : (List<Map<String, Object>>) group.get("users")) {
                        Map<String, Object> seen = users.putIfAbsent(u.get("index"), u);
                        if (seen != null) ((List<Object>) seen.get("babies")).addAll((List<?>) u.get("babies"));
                    }
                    babies.addAll((List<?>) group.get("babies"));
                }
                return Reply.json(row("users", new ArrayList<>(users.values()), "babies", babies));
            }
            List<Object> classes = new ArrayList<>();
            for (int c : model.classesOf(me)) classes.add(model.classGroup(c));
            Set<Integer> schools = model.schoolsOf(me);
            List<Object> masters = store.find("user", u -> i(u.get("type")) == Model.MASTER && schools.contains(i(u.get("school_index"))))
                    .stream().map(u -> model.person(u, 0)).collect(Collectors.toList());
            return Reply.json(row("classes", classes, "masters", masters));
        });
        server.route("POST", "/user", r -> {
            me(r);
            Map<String, String> f = r.form();
            String phone = s(f.get("mobilephone")).trim();
            if (phone.isEmpty()) throw halt(400, "mobilephone required");
            boolean teacher = "teacher".equals(f.get("type"));
            Map<String, Object> user = store.first("user", "mobilephone", phone);
            if (user == null) {
                user = server.accounts.newParent(phone, s(f.get("name")));
                user.put("photourl", s(f.get("photo")));
                if (teacher) {
                    int c = i(f.get("class_index"));
                    user.putAll(row("type", Model.TEACHER, "class_index", c, "school_index", model.schoolOfClass(c), "family", 0));
                }
            } else if (teacher || i(user.get("type")) != Model.PARENT) {
                throw halt(409, "this number already has an account");
            }
            if (!teacher && i(f.get("baby")) != 0) relate(user, i(f.get("baby")), s(f.get("relation")));
            return Reply.text(user.get("index"));
        });
        server.route("POST", "/user/(\\d+)", r -> {
            me(r);
            Map<String, Object> user = need("user", r.g(1));
            Map<String, String> f = r.form();
            for (String k : new String[]{"name", "mobilephone", "profile_background"}) if (f.containsKey(k)) user.put(k, f.get(k));
            if (f.containsKey("photourl")) user.put("photourl", f.get("photourl"));
            if (f.containsKey("photo")) user.put("photourl", f.get("photo"));
            if (f.containsKey("relation")) {
                int baby = i(f.get("baby"));
                for (Map<String, Object> rel : store.find("relation", x -> i(x.get("user_index")) == r.g(1))) {
                    if (baby == 0 || i(rel.get("baby_index")) == baby) rel.put("relation", f.get("relation"));
                }
            }
            return Reply.ok();
        });
        server.route("DELETE", "/user/(\\d+)", r -> {
            me(r);
            deleteUser(need("user", r.g(1)));
            return Reply.ok();
        });
        server.route("POST", "/baby", r -> {
            me(r);
            Map<String, String> f = r.form();
            need("class", i(f.get("class")));
            return Reply.text(store.insert("baby", row("name", s(f.get("name")), "sex", s(f.get("sex")),
                    "hobby", s(f.get("hobby")), "photourl", s(f.get("photo")), "class_index", i(f.get("class")))).get("index"));
        });
        server.route("POST", "/baby/(\\d+)", r -> {
            me(r);
            Map<String, Object> baby = need("baby", r.g(1));
            Map<String, String> f = r.form();
            for (String k : new String[]{"name", "sex", "birthdate", "hobby", "photourl"}) if (f.containsKey(k)) baby.put(k, f.get(k));
            if (f.containsKey("photo")) baby.put("photourl", f.get("photo"));
            return Reply.ok();
        });
        server.route("DELETE", "/baby/(\\d+)", r -> {
            me(r);
            need("baby", r.g(1));
            store.remove("baby", r.g(1));
            store.table("relation").removeIf(x -> i(x.get("baby_index")) == r.g(1));
            return Reply.ok();
        });
        server.route("GET", "/baby_qrcode_ticket/(\\d+)", r -> {
            Map<String, Object> me = me(r);
            need("baby", r.g(1));
            String ticket = Accounts.token(12);
            store.insert("qrcode_ticket", row("ticket", ticket, "baby_index", r.g(1), "user_index", me.get("index"), "time", Store.now()));
            return Reply.text(ticket);
        });
        server.route("GET", "/bind/school", r -> {
            me(r);
            String k = s(r.q("k"));
            return Reply.json(store.find("school", x -> s(x.get("name")).contains(k)).stream()
                    .map(x -> row("index", x.get("index"), "name", x.get("name"))).collect(Collectors.toList()));
        });
        server.route("GET", "/bind/school/(\\d+)/classes", r -> {
            me(r);
            return Reply.json(store.find("class", x -> i(x.get("school_index")) == r.g(1)).stream()
                    .map(x -> row("index", x.get("index"), "name", x.get("name"))).collect(Collectors.toList()));
        });
        server.route("POST", "/bind/class/(\\d+)/baby", r -> {
            Map<String, Object> me = me(r);
            need("class", r.g(1));
            Map<String, String> f = r.form();
            if (s(f.get("name")).trim().isEmpty()) return Reply.error(1, "the baby's name is empty");
            Map<String, Object> baby = store.insert("baby", row("name", f.get("name").trim(), "class_index", r.g(1)));
            relate(me, i(baby.get("index")), s(f.get("relation")));
            return Reply.ok();
        });
        server.route("GET", "/bind/baby", r -> {
            me(r);
            String k = s(r.q("k"));
            return Reply.json(store.find("baby", x -> !k.isEmpty() && s(x.get("name")).contains(k)).stream().map(x -> {
                Map<String, Object> b = model.baby(x);
                return row("index", b.get("index"), "name", b.get("name"), "school_name", b.get("school_name"), "class_name", b.get("class_name"));
            }).collect(Collectors.toList()));
        });
        server.route("POST", "/bind/baby", r -> {
            Map<String, Object> me = me(r);
            Map<String, String> f = r.form();
            need("baby", i(f.get("baby")));
            relate(me, i(f.get("baby")), s(f.get("relation")));
            return Reply.ok();
        });
        server.route("GET", "/user_class/(\\d+)", r -> {
            me(r);
            Map<String, Object> user = store.first("user", "mobilephone", r.match.group(1));
            if (user == null) throw halt(404, "no such user");
            List<Object> out = new ArrayList<>();
            for (int c : model.classesOf(user)) out.add(row("index", c, "name", model.name("class", c), "school_index", model.schoolOfClass(c)));
            return Reply.json(out);
        });
        server.route("GET", "/profile/(\\d+)", r -> {
            Map<String, Object> u = need("user", r.g(1));
            return Reply.html("<html><body><img src='" + s(u.get("photourl")) + "' width='96'><h2>" + s(u.get("name"))
                    + "</h2><p>" + s(u.get("mobilephone")) + "</p></body></html>");
        });
    }

    void relate(Map<String, Object> user, int baby, String relation) {
        int u = i(user.get("index"));
        Map<String, Object> rel = store.find("relation", x -> i(x.get("user_index")) == u && i(x.get("baby_index")) == baby)
                .stream().findFirst().orElse(null);
        if (rel == null) store.insert("relation", row("user_index", u, "baby_index", baby, "relation", relation));
        else rel.put("relation", relation);
    }

    /** Removes an account with its relations and sessions; its open sockets are told "user_deleted". */
    void deleteUser(Map<String, Object> user) {
        int u = i(user.get("index"));
        store.remove("user", u);
        store.table("relation").removeIf(x -> i(x.get("user_index")) == u);
        for (Map<String, Object> session : store.find("session", x -> i(x.get("user_index")) == u)) {
            server.events.toSession(s(session.get("sid")), "user_deleted");
            store.remove("session", i(session.get("index")));
        }
    }

    // ---------------------------------------------------------------- chat and notices

    private boolean seesMessage(Map<String, Object> me, Map<String, Object> m) {
        int u = i(me.get("index"));
        int g = i(m.get("g_id"));
        return g != 0 ? model.classesOf(me).contains(g) : i(m.get("source")) == u || i(m.get("receiver_id")) == u;
    }

    private void messages() {
        server.route("GET", "/api/v2/instanceMessages", r -> {
            Map<String, Object> me = me(r);
            return Reply.json(row("records", newest(store.find("im_msg", m -> seesMessage(me, m)), Integer.MAX_VALUE, 50)));
        });
        server.route("GET", "/api/v2/(class|user)/(\\d+)/instanceMessagesBack", r -> {
            Map<String, Object> me = me(r);
            int peer = r.g(2);
            int u = i(me.get("index"));
            boolean group = r.match.group(1).equals("class");
            List<Map<String, Object>> conversation = store.find("im_msg", m -> seesMessage(me, m) && (group
                    ? i(m.get("g_id")) == peer
                    : i(m.get("g_id")) == 0 && (i(m.get("source")) == peer && i(m.get("receiver_id")) == u
                    || i(m.get("source")) == u && i(m.get("receiver_id")) == peer)));
            return Reply.json(row("records", newest(conversation, r.qi("id", Integer.MAX_VALUE), 20)));
        });
        server.route("POST", "/api/v2/feedback", r -> {
            Map<String, String> f = r.form();
            store.insert("feedback", row("user_index", me(r).get("index"), "content", s(f.get("content")), "id", s(f.get("id")), "time", Store.now()));
            return Reply.ok();
        });
        server.route("GET", "/notifys", r -> {
            Map<String, Object> me = me(r);
            return Reply.json(page(store.find("notify", n -> i(n.get("status")) == 1 && seesNotice(me, n)), r));
        });
        server.route("GET", "/notify/(\\d+)/preview", r -> {
            Map<String, Object> n = need("notify", r.g(1));
            String text = s(n.get("summary"));
            String img = "";
            try {
                Map<?, ?> c = Store.JSON.readValue(text, Map.class);
                text = s(c.get("content"));
                img = "<img src='" + s(c.get("imgurl")) + "' width='100%'>";
            } catch (IOException plainText) {
                // a notice without pictures is plain text
            }
            return Reply.html("<html><body><p>" + text + "</p>" + img + "</body></html>");
        });
    }

    private boolean seesNotice(Map<String, Object> me, Map<String, Object> n) {
        int c = i(n.get("class_index"));
        return c != 0 ? model.classesOf(me).contains(c) : model.schoolsOf(me).contains(i(n.get("school_index")));
    }

    /** Rows with index below "before", the newest "count" of them, newest first. */
    private static List<Map<String, Object>> newest(List<Map<String, Object>> rows, int before, int count) {
        return rows.stream().filter(x -> i(x.get("index")) < before)
                .sorted(Comparator.comparingInt((Map<String, Object> x) -> i(x.get("index"))).reversed())
                .limit(count).collect(Collectors.toList());
    }

    /**
     * The paging of the list routes: from_index=N gives the rows after N (the first "count" of them), to_index=N
     * the "count" rows before N, neither the newest "count"; a count of -1 or none means no limit. Newest first.
     */
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Req r) {
        int count = r.qi("count", -1);
        long limit = count < 0 ? Long.MAX_VALUE : count;
        if (r.q("from_index") != null) {
            int from = r.qi("from_index", -1);
            List<Map<String, Object>> after = rows.stream().filter(x -> i(x.get("index")) > from)
                    .sorted(Comparator.comparingInt(x -> i(x.get("index")))).limit(limit).collect(Collectors.toList());
            return newest(after, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        return newest(rows, r.qi("to_index", Integer.MAX_VALUE), (int) Math.min(limit, Integer.MAX_VALUE));
    }

    /** Stores a chat message from a user and pushes it to its receiver or to its class; returns the row. */
    Map<String, Object> message(Map<String, Object> from, int receiver, int group, String content, String fileUrl) {
        Map<String, Object> m = store.insert("im_msg", row("source", from.get("index"), "source_name", s(from.get("name")),
                "source_photo", s(from.get("photourl")), "content", content, "file_url", fileUrl, "send_time", Store.now(),
                "receiver_id", group != 0 ? 0 : receiver, "g_id", group));
        List<Integer> to = new ArrayList<>();
        if (group != 0) to.addAll(model.membersOfClass(group));
        else to.add(receiver);
        to.remove(from.get("index"));
        server.events.toUsers(to, "im_msg", m);
        return m;
    }

    // ---------------------------------------------------------------- topics

    private void topics() {
        server.route("GET", "/topics", r -> {
            Map<String, Object> me = me(r);
            return Reply.json(page(store.find("topic", t -> i(t.get("dl")) != 1 && model.sees(me, t)), r).stream()
                    .map(model::topic).collect(Collectors.toList()));
        });
        server.route("POST", "/topic", r -> {
            Map<String, Object> me = me(r);
            Map<String, String> f = new LinkedHashMap<>();
            List<Object> photos = new ArrayList<>();
            String video = null;
            for (Part p : r.parts()) {
                if (p.filename == null) f.put(p.name, p.text());
                else if ("video".equals(p.name)) video = save(p.data, p.filename);
                else photos.add(save(p.data, p.filename));
            }
            String theme = s(f.get("theme"));
            if (video != null) {
                // a short video travels in the theme, as the app writes it for the socket route
                String text = new String(Base64.getMimeDecoder().decode(theme), StandardCharsets.UTF_8).trim();
                theme = Base64.getEncoder().encodeToString(String.format("#[video/[%s]/%s]#", video, text).getBytes(StandardCharsets.UTF_8));
            }
            Map<String, Object> out = model.topic(topic(me, theme, i(f.get("range")), i(f.get("c_id")), i(f.get("s_id")),
                    i(f.get("discussable")), photos));
            out.put("errcode", 0);
            return Reply.json(out);
        });
        server.route("GET", "/topic/receive_range", r -> Reply.text(i(me(r).get("receive_range"))));
        server.route("POST", "/topic/receive_range", r -> {
            int value = i(r.json().get("value"));
            if (value < 0 || value > 2) throw halt(400, "value must be 0, 1 or 2");
            me(r).put("receive_range", value);
            return Reply.ok();
        });
        server.route("DELETE", "/topic/(\\d+)", r -> {
            Map<String, Object> topic = need("topic", r.g(1));
            mayRemove(me(r), topic.get("sender_user_index"));
            topic.put("dl", 1);
            deletion("topic", r.g(1), model.topicAudience(topic));
            return Reply.ok();
        });
        server.route("DELETE", "/topic_discuss/(\\d+)", r -> {
            Map<String, Object> d = need("discuss", r.g(1));
            mayRemove(me(r), d.get("discuss_senduser_index"));
            store.remove("discuss", r.g(1));
            Map<String, Object> topic = store.get("topic", i(d.get("topic_index")));
            deletion("topic_discuss", r.g(1), topic == null ? new ArrayList<>() : model.topicAudience(topic));
            return Reply.ok();
        });
        server.route("GET", "/deletion", r -> {
            me(r);
            int from = r.qi("from_index", -1);
            int count = r.qi("count", -1);
            List<Map<String, Object>> after = store.find("deletion", d -> i(d.get("index")) > from);
            if (count >= 0 && after.size() > count) after = after.subList(after.size() - count, after.size());
            return Reply.json(after);
        });
    }

    private static void mayRemove(Map<String, Object> me, Object owner) {
        if (i(owner) != i(me.get("index")) && i(me.get("type")) == Model.PARENT) throw halt(403, "not yours");
    }

    /** Stores a topic from a user and pushes it to everyone it reaches. */
    Map<String, Object> topic(Map<String, Object> me, String theme, int range, int c, int school, int discussable, List<Object> photos) {
        Map<String, Object> t = store.insert("topic", row("sender_user_index", me.get("index"), "theme", theme, "photourl", photos,
                "range", range, "class_index", c, "school_index", school != 0 ? school : model.schoolOfClass(c),
                "discussable", discussable, "top", 0, "dl", 0, "sendtime", Store.now()));
        server.events.toUsers(model.topicAudience(t), "topic", model.topic(t));
        return t;
    }

    /** Records a deletion (GET /deletion) and pushes it ("delection") to the users it concerns. */
    void deletion(String type, int index, Collection<Integer> to) {
        Map<String, Object> d = store.insert("deletion", row("type", type, "delete_index", index));
        server.events.toUsers(to, "delection", d);
    }

    // ---------------------------------------------------------------- attendance, leave, health, prizes, meals, lectures

    private List<Map<String, Object>> attendanceOn(String date, java.util.function.Predicate<Map<String, Object>> who) {
        return store.find("attendance", a -> who.test(a) && s(a.get("punchedtime")).startsWith(date));
    }

    private void days() {
        server.route("GET", "/(baby|teacher)_attendance_by_date/(\\d+)", r -> {
            me(r);
            String date = s(r.q("date"));
            boolean baby = r.match.group(1).equals("baby");
            int who = r.g(2);
            List<Map<String, Object>> records = attendanceOn(date, a -> baby
                    ? i(a.get("baby_index")) == who : i(a.get("baby_index")) == 0 && i(a.get("user_index")) == who);
            List<Object> out = new ArrayList<>();
            if (!records.isEmpty()) out.add(row("date", date, "records", records));
            return Reply.json(out);
        });
        server.route("GET", "/attendance_stat", r -> {
            Map<String, Object> me = me(r);
            String date = r.q("date") == null ? Store.today() : r.q("date");
            Set<Integer> classes = model.classesOf(me);
            Map<String, Object> out = new LinkedHashMap<>();
            stat(out, "Babies", date, store.find("baby", b -> classes.contains(i(b.get("class_index")))), "baby_index");
            stat(out, "Teachers", date, store.find("user", u -> i(u.get("type")) == Model.TEACHER
                    && classes.contains(i(u.get("class_index")))), "user_index");
            return Reply.json(out);
        });
        server.route("GET", "/attendance_today/(\\d+)", r -> {
            me(r);
            Set<Integer> babies = store.find("baby", b -> i(b.get("class_index")) == r.g(1)).stream()
                    .map(b -> i(b.get("index"))).collect(Collectors.toSet());
            return Reply.json(attendanceOn(Store.today(), a -> babies.contains(i(a.get("baby_index")))));
        });
        server.route("GET", "/last_attendance/(\\d+)", r -> {
            me(r);
            List<Map<String, Object>> all = store.find("attendance", a -> i(a.get("baby_index")) == r.g(1) && i(a.get("direct")) != 2);
            return all.isEmpty() ? Reply.error(404, "no attendance yet") : Reply.json(all.get(all.size() - 1));
        });
        server.route("POST", "/askforleave/(\\d+)", r -> {
            Map<String, Object> me = me(r);
            need("baby", r.g(1));
            Map<String, String> f = r.form();
            if (s(f.get("description")).isEmpty()) throw halt(400, "a reason is needed");
            Map<String, Object> leave = store.insert("attendance", row("baby_index", r.g(1), "direct", 2, "user_index", me.get("index"),
                    "punchedtime", s(f.get("leave_date")), "description", s(f.get("duration")) + "/" + f.get("description"),
                    "teacher", i(f.get("teacher"))));
            // the teacher is told in the chat, in the fields TheAppLike.parseMessage reads: #[<tag>/<baby>/<date>/<days>/<reason>]#
            if (model.user(i(f.get("teacher"))) != null) {
                message(me, i(f.get("teacher")), 0, String.format("#[leave/%d/%s/%d/%s]#", r.g(1),
                        s(f.get("leave_date")).split(" ")[0], i(f.get("duration")), field(f.get("description"))), "");
            }
            return Reply.text(leave.get("index"));
        });
        server.route("POST", "/medication_schedule", r -> {
            Map<String, Object> me = me(r);
            Map<String, Object> body = r.json();
            Map<String, Object> baby = need("baby", i(body.get("baby_index")));
            Map<String, Object> teacher = need("user", i(body.get("teacher")));
            for (Object o : (List<?>) body.getOrDefault("schedules", new ArrayList<>())) {
                Map<?, ?> item = (Map<?, ?>) o;
                Map<String, Object> schedule = store.insert("medication_schedule", row("baby_index", baby.get("index"),
                        "user_index", me.get("index"), "teacher", teacher.get("index"), "name", s(item.get("name")),
                        "take_time", s(item.get("take_time")), "description", s(item.get("description"))));
                // the reminder reaches the teacher's chat in the fields TheAppLike.parseMessage reads:
                // #[<tag>/<schedule>/<baby>/<time>/<medicine>/<comment>]#, and "/<time taken>" once taken
                Map<String, Object> m = message(me, i(teacher.get("index")), 0, String.format("#[medicine/%s/%s/%s/%s/%s]#",
                        schedule.get("index"), baby.get("index"), s(item.get("take_time")), field(item.get("name")),
                        field(item.get("description"))), "");
                schedule.put("message_index", m.get("index"));
            }
            return Reply.ok();
        });
        server.route("POST", "/medication_schedule/(\\d+)", r -> {
            me(r);
            Map<String, Object> schedule = need("medication_schedule", r.g(1));
            String fed = s(r.form().get("feed_time"));
            schedule.put("feed_time", fed);
            Map<String, Object> m = store.get("im_msg", i(schedule.get("message_index")));
            if (m != null && !s(m.get("content")).isEmpty()) {
                String content = s(m.get("content"));
                m.put("content", String.format("#[%s/%s]#", content.substring(2, content.length() - 2), fed));
                server.events.toUsers(java.util.Collections.singletonList(i(m.get("source"))), "im_msg", m);
            }
            return Reply.ok();
        });
        server.route("POST", "/baby_temperature", r -> {
            Map<String, Object> me = me(r);
            Map<String, Object> body = r.json();
            int baby = i(need("baby", i(body.get("baby_index"))).get("index"));
            store.insert("temperature", row("baby_index", baby, "value", body.get("value"), "user_index", me.get("index"), "time", Store.now()));
            // the day's latest punch shows it
            List<Map<String, Object>> today = attendanceOn(Store.today(), a -> i(a.get("baby_index")) == baby && i(a.get("direct")) != 2);
            if (!today.isEmpty()) today.get(today.size() - 1).put("temperature", body.get("value"));
            return Reply.ok();
        });
        server.route("GET", "/prize_type", r -> {
            me(r);
            return Reply.json(store.table("prize_type"));
        });
        server.route("GET", "/prize_count", r -> {
            Set<Integer> classes = model.classesOf(me(r));
            return Reply.json(store.find("prize", p -> {
                Map<String, Object> b = store.get("baby", i(p.get("baby_index")));
                return b != null && classes.contains(i(b.get("class_index")));
            }));
        });
        server.route("GET", "/flowers/(\\d+)", r -> {
            me(r);
            int count = r.qi("count", -1);
            List<Map<String, Object>> after = store.find("prize", p -> i(p.get("baby_index")) == r.g(1)
                    && i(p.get("index")) > r.qi("from_index", -1));
            return Reply.json(count >= 0 && after.size() > count ? after.subList(after.size() - count, after.size()) : after);
        });
        server.route("GET", "/cookbook2", r -> {
            Set<Integer> schools = model.schoolsOf(me(r));
            TreeMap<String, List<Map<String, Object>>> byDay = new TreeMap<>();
            for (Map<String, Object> c : store.find("cookbook", c -> schools.contains(i(c.get("school_index"))))) {
                byDay.computeIfAbsent(s(c.get("date")), d -> new ArrayList<>()).add(c);
            }
            int count = r.qi("count", 7);
            // to=D: the days up to D, newest first; from=D: the days from D on
            Map<String, List<Map<String, Object>>> days = r.q("from") != null ? byDay.tailMap(r.q("from"), true)
                    : byDay.headMap(r.q("to") != null ? r.q("to") : Store.today(), true).descendingMap();
            List<Object> out = new ArrayList<>();
            days.forEach((d, records) -> {
                if (out.size() < count) out.add(row("date", d, "records", records));
            });
            return Reply.json(out);
        });
        server.route("POST", "/cookbook", r -> {
            Map<String, Object> me = me(r);
            Map<String, Object> body = r.json();
            int school = model.schoolsOf(me).stream().findFirst().orElse(0);
            List<Object> ids = new ArrayList<>();
            List<?> photos = (List<?>) body.getOrDefault("photos", new ArrayList<>());
            for (Object photo : photos.isEmpty() ? java.util.Collections.singletonList((Object) "") : photos) {
                Map<String, Object> c = store.insert("cookbook", row("school_index", school, "type", i(body.get("type")),
                        "name", s(body.get("description")), "description", "", "ingredients", "", "photourl", s(photo),
                        "date", s(body.get("daily"))));
                if (!photos.isEmpty()) ids.add(c.get("index"));
            }
            return Reply.json(ids);
        });
        server.route("GET", "/baby_knowledge", r -> {
            me(r);
            return Reply.json(page(store.table("knowledge"), r));
        });
    }

    /** A field of a #[...]# chat message, which the app splits on '/'. */
    private static String field(Object value) {
        return s(value).replace('/', ' ');
    }

    private void stat(Map<String, Object> out, String who, String date, List<Map<String, Object>> people, String key) {
        List<Object> arrived = new ArrayList<>(), left = new ArrayList<>(), notArrived = new ArrayList<>(), notLeft = new ArrayList<>();
        for (Map<String, Object> p : people) {
            int idx = i(p.get("index"));
            List<Map<String, Object>> punches = attendanceOn(date, a -> i(a.get(key)) == idx
                    && ("baby_index".equals(key) || i(a.get("baby_index")) == 0));
            Map<String, Object> in = last(punches, 0);
            Map<String, Object> out2 = last(punches, 1);
            (in == null ? notArrived : arrived).add(statItem(p, in));
            if (in != null) (out2 == null ? notLeft : left).add(statItem(p, out2 == null ? in : out2));
        }
        out.put("arrived" + who, arrived);
        out.put("left" + who, left);
        out.put("notArrived" + who, notArrived);
        out.put("notLeft" + who, notLeft);
    }

    private static Map<String, Object> last(List<Map<String, Object>> punches, int direct) {
        Map<String, Object> found = null;
        for (Map<String, Object> a : punches) if (i(a.get("direct")) == direct) found = a;
        return found;
    }

    private static Map<String, Object> statItem(Map<String, Object> person, Map<String, Object> punch) {
        return row("name", person.get("name"), "photourl", s(person.get("photourl")),
                "punchedtime", punch == null ? "" : s(punch.get("punchedtime")), "snap", punch == null ? "" : s(punch.get("snapshot")));
    }

    // ---------------------------------------------------------------- cameras

    private Map<String, Object> camera(Req r, int index) {
        Map<String, Object> camera = need("camera", index);
        if (!model.seesCamera(me(r), camera)) throw halt(403, "not your camera");
        return camera;
    }

    /** A token for the stand-in camera, whose address and port are this server's settings. */
    private Reply token(Req r, Map<String, Object> camera, String stream) {
        String token = Accounts.token(16);
        store.insert("camera_token", row("camera_index", camera.get("index"), "stream", stream, "token", token,
                "user_index", me(r).get("index"), "time", Store.now()));
        if (!"oa".equals(stream)) camera.put("played_times", i(camera.get("played_times")) + 1);
        return Reply.json(row("Token", token, "IP", server.settings.cameraHost, "Port", server.settings.cameraPort));
    }

    private Map<String, Object> cameraList(int school, List<Map<String, Object>> cameras) {
        Map<String, Object> s = new LinkedHashMap<>(need("school", school));
        s.remove("customization");
        s.put("school_index", school);
        return row("school", s, "cameras", cameras);
    }

    private Reply image(File file) throws IOException {
        if (!file.exists()) throw halt(404, "no picture yet");
        return Reply.bytes(Files.readAllBytes(file.toPath()), "image/jpeg");
    }

    private void cameras() {
        server.route("GET", "/class_cameras/(\\d+)", r -> {
            Map<String, Object> me = me(r);
            if (!model.classesOf(me).contains(r.g(1))) throw halt(403, "not your class");
            return Reply.json(cameraList(model.schoolOfClass(r.g(1)), store.find("camera", c -> i(c.get("class_index")) == r.g(1))));
        });
        server.route("GET", "/school_cameras/(\\d+)", r -> {
            Map<String, Object> me = me(r);
            if (!model.schoolsOf(me).contains(r.g(1))) throw halt(403, "not your school");
            return Reply.json(cameraList(r.g(1), store.find("camera", c -> i(c.get("school_index")) == r.g(1) && model.seesCamera(me, c))));
        });
        server.route("GET", "/icvs/camera/(\\d+)/thumbnail", r -> image(new File(store.files, "camera-" + r.g(1) + ".jpg")));
        server.route("GET", "/icvs/camera/(\\d+)/token", r -> token(r, camera(r, r.g(1)), s(r.q("stream"))));
        server.route("GET", "/icvs/camera/(\\d+)/oatoken", r -> {
            Map<String, Object> camera = camera(r, r.g(1));
            if (i(camera.get("callable")) != 1) return Reply.error(403, "this camera can't be called");
            return token(r, camera, "oa");
        });
        server.route("GET", "/icvs/camera/(\\d+)/supportedStreamNum", r ->
                Reply.json(row("streamNum", Math.max(1, i(camera(r, r.g(1)).getOrDefault("stream_num", 2))))));
        server.route("GET", "/icvs/school/(\\d+)/token", r -> {
            Map<String, Object> camera = store.find("camera", c -> i(c.get("school_index")) == r.g(1)
                    && s(c.get("puid")).equals(r.q("puid")) && i(c.get("idx")) == r.qi("idx", 0)).stream().findFirst()
                    .orElseThrow(() -> halt(404, "no such camera"));
            return token(r, camera(r, i(camera.get("index"))), s(r.q("stream")));
        });
        server.route("GET", "/icvs/camera/record_fragment", r -> {
            Map<String, Object> me = me(r);
            return Reply.json(store.find("record_fragment", f -> {
                Map<String, Object> c = store.get("camera", i(f.get("camera_index")));
                return c != null && model.seesCamera(me, c);
            }));
        });
        server.route("DELETE", "/icvs/camera/record_fragment/(\\d+)", r -> {
            if (i(me(r).get("type")) != Model.MASTER) throw halt(403, "only the school's master deletes recordings");
            return store.remove("record_fragment", r.g(1)) ? Reply.ok() : Reply.status(404, "no such recording");
        });
        server.route("GET", "/icvs/camera/record_fragment/(\\d+)/thumbnail", r -> image(new File(store.files, "record-" + r.g(1) + ".jpg")));
        server.route("GET", "/api/v2/camera/(\\d+)/discussions(Back)?", r -> {
            camera(r, r.g(1));
            List<Map<String, Object>> all = store.find("camera_discuss", d -> i(d.get("camera_index")) == r.g(1));
            List<Map<String, Object>> records = newest(all, r.qi("id", Integer.MAX_VALUE), 20);
            int oldest = records.isEmpty() ? 0 : i(records.get(records.size() - 1).get("index"));
            return Reply.json(row("records", records, "hasMore", all.stream().anyMatch(d -> i(d.get("index")) < oldest)));
        });
    }

    // ---------------------------------------------------------------- packages and payment (never paid here)

    private void payment() {
        server.route("GET", "/package_deadline/", r -> {
            Map<String, Object> me = me(r);
            // nothing is ever paid here, so a package stays expired (a test may set "expiretime" on the user)
            return Reply.json(row("expiretime", me.getOrDefault("expiretime", "2000-01-01 00:00:00"), "servertime", Store.now()));
        });
        server.route("GET", "/packages2", r -> {
            me(r);
            // "alikey" would carry the merchant's payment key: the stand-in has none to give
            return Reply.json(row("alikey", "", "packages", store.table("package")));
        });
        server.route("POST", "/order2/(\\d+)", r -> {
            Map<String, Object> me = me(r);
            need("package", r.g(1));
            Map<String, String> f = r.form();
            Map<String, Object> order = store.insert("order", row("package_index", r.g(1), "user_index", me.get("index"),
                    "count", i(f.get("count")), "fee", s(f.get("")), "status", "unpaid", "time", Store.now()));
            return Reply.json(row("errcode", 0, "order_id", String.valueOf(order.get("index")),
                    "post_url", server.url() + "/order2/" + order.get("index") + "/notify",
                    "expire", me.getOrDefault("expiretime", "2000-01-01 00:00:00")));
        });
    }

    // ---------------------------------------------------------------- uploads and logs

    /** Keeps an uploaded file and returns the absolute URL it is served at. */
    String save(byte[] data, String filename) throws IOException {
        String ext = s(filename).contains(".") ? filename.substring(filename.lastIndexOf('.')) : "";
        String name = Accounts.token(8) + ext.replaceAll("[^.A-Za-z0-9]", "");
        Files.write(new File(store.files, name).toPath(), data);
        return model.fileUrl(name);
    }

    private void files() {
        for (String kind : new String[]{"image", "mp4"}) {
            server.route("POST", "/" + kind, r -> {
                me(r);
                for (Part p : r.parts()) {
                    if ("upfile".equals(p.name)) return Reply.text(save(p.data, kind.equals("mp4") ? "upload.mp4" : "upload.jpg"));
                }
                throw halt(400, "no upfile part");
            });
        }
        server.route("GET", "/files/([A-Za-z0-9._-]+)", r -> {
            File file = new File(store.files, r.match.group(1));
            if (!file.exists()) throw halt(404, "no such file");
            String name = file.getName();
            String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
            return Reply.bytes(Files.readAllBytes(file.toPath()), type);
        });
        server.route("POST", "/user_log", r -> {
            Map<String, Object> body = r.json();
            store.insert("user_log", row("user_index", me(r).get("index"), "logTag", s(body.get("logTag")),
                    "logValue", s(body.get("logValue")), "time", Store.now()));
            return Reply.ok();
        });
    }
}
