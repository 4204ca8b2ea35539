// Stand-in backend: the socket.io side of the app's "node" server (survey server-api.md §4) - namespace
// /server (chat, topics, replies, likes, notices, flowers, and the pushes the app listens for) and
// /camera_discuss_realtime (a live camera's discussion, viewer count and viewing limits).
package standin.backend;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static standin.backend.Store.i;
import static standin.backend.Store.row;
import static standin.backend.Store.s;

final class Events {

    private final BackendServer server;
    private final Store store;
    private final Model model;
    private final SocketIONamespace main;
    private final SocketIONamespace cameras;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-timers");
        t.setDaemon(true);
        return t;
    });

    interface Handler {
        Object handle(Map<String, Object> me, Map<String, Object> data);
    }

    Events(BackendServer server, SocketIOServer io) {
        this.server = server;
        this.store = server.store;
        this.model = server.model;
        main = io.addNamespace("/server");
        cameras = io.addNamespace("/camera_discuss_realtime");
        main.addConnectListener(this::connected);
        on(main, "im_msg", this::imMsg);
        on(main, "topic", (me, d) -> {
            List<Object> images = d.get("images") instanceof List ? new ArrayList<>((List<?>) d.get("images")) : new ArrayList<>();
            Map<String, Object> t = server.node.topic(me, s(d.get("theme")), i(d.get("range")), i(d.get("c_id")), i(d.get("s_id")),
                    i(d.get("discussable")), images);
            return row("result", "OK", "id", t.get("index"), "send_time", t.get("sendtime"));
        });
        on(main, "topic_discuss", this::discuss);
        on(main, "topic_support", this::like);
        on(main, "notify", this::notice);
        on(main, "flower", this::flower);
        cameras.addConnectListener(this::cameraConnected);
        cameras.addDisconnectListener(c -> {
            synchronized (store) {
                viewers(c.get("camera"));
            }
        });
        on(cameras, "camera_discuss", this::cameraDiscuss);
        on(cameras, "PLAY_DURATION", (me, d) -> play("duration", me, d));
        on(cameras, "PLAY_ERROR", (me, d) -> play("error", me, d));
    }

    /** An event handler run under the store's lock; its answer (if any) is the ack, and the store is saved. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(SocketIONamespace ns, String event, Handler handler) {
        ns.addEventListener(event, Map.class, (DataListener<Map>) (client, sent, ack) -> {
            Map<String, Object> data = sent == null ? new java.util.LinkedHashMap<>() : sent;
            Object answer;
            synchronized (store) {
                Map<String, Object> me = model.user(i(client.get("user")));
                if (me == null && data.containsKey("user_index")) me = model.user(i(data.get("user_index")));
                try {
                    answer = me == null ? row("result", "ERROR", "msg", "invalid session") : handler.handle(me, data);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = row("result", "ERROR", "msg", String.valueOf(e));
                }
                store.save();
            }
            if (answer != null && ack.isAckRequested()) ack.sendAckData(answer);
        });
    }

    /**
     * The socket's user: the session named by the handshake's cookie when it carries one, else the newest
     * session signed in from the same address (the app's socket.io client sends no cookie).
     */
    private Map<String, Object> session(SocketIOClient client) {
        String cookie = client.getHandshakeData().getHttpHeaders().get("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) return store.first("session", "sid", kv[1]);
            }
        }
        String address = client.getHandshakeData().getAddress().getAddress().getHostAddress();
        List<Map<String, Object>> from = store.find("session", x -> address.equals(x.get("address")));
        return from.isEmpty() ? null : from.get(from.size() - 1);
    }

    private void connected(SocketIOClient client) {
        synchronized (store) {
            Map<String, Object> session = session(client);
            Map<String, Object> me = session == null ? null : model.user(i(session.get("user_index")));
            if (me == null) {
                // as a socket.io middleware refuses: the app then signs in again
                Packet refusal = new Packet(PacketType.MESSAGE);
                refusal.setSubType(PacketType.ERROR);
                refusal.setData("invalid session");
                client.send(refusal);
                client.disconnect();
                return;
            }
            client.set("user", me.get("index"));
            client.joinRoom("u" + me.get("index"));
            client.joinRoom("s" + session.get("sid"));
            afterConnect(() -> greet(client, me));
        }
    }

    /**
     * Runs once the namespace's connect packet has gone out: socket.io-client 1.0.0 hands events that arrive
     * before it to the listeners with the event's name as the first argument.
     */
    private void afterConnect(Runnable task) {
        timers.schedule(() -> {
            synchronized (store) {
                task.run();
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    private void greet(SocketIOClient client, Map<String, Object> me) {
        // what is published for the user's schools (banners, published cameras), still in date
        List<Map<String, Object>> published = store.find("publish", p -> (i(p.get("school_index")) == 0
                || model.schoolsOf(me).contains(i(p.get("school_index"))))
                && s(p.get("expiretime")).compareTo(Store.now()) > 0);
        client.sendEvent("publish", published);
        String monthDay = Store.today().substring(5);
        for (Map<String, Object> baby : model.babiesOf(me)) {
            if (s(baby.get("birthdate")).endsWith(monthDay)) client.sendEvent("birthday", row("baby", baby.get("index")));
        }
    }

    void toUsers(Collection<Integer> users, String event, Object... args) {
        for (int u : users) main.getRoomOperations("u" + u).sendEvent(event, args);
    }

    void toSession(String sid, String event) {
        main.getRoomOperations("s" + sid).sendEvent(event);
    }

    private Object imMsg(Map<String, Object> me, Map<String, Object> d) {
        int group = i(d.get("g_id"));
        int receiver = i(d.get("receiver_id"));
        if (group != 0 ? !model.classesOf(me).contains(group) : model.user(receiver) == null) {
            return row("result", "ERROR", "msg", "no such conversation");
        }
        Map<String, Object> m = server.node.message(me, receiver, group, s(d.get("content")), s(d.get("file_url")));
        return row("result", "OK", "id", m.get("index"), "send_time", m.get("send_time"));
    }

    private Object discuss(Map<String, Object> me, Map<String, Object> d) {
        Map<String, Object> topic = store.get("topic", i(d.get("t_id")));
        if (topic == null || i(topic.get("dl")) == 1 || !model.sees(me, topic)) return row("result", "ERROR", "msg", "no such topic");
        if (i(topic.get("discussable")) == 0) return row("result", "NOT DISCUSSABLE");
        Map<String, Object> target = model.user(i(d.get("target")));
        Map<String, Object> r = store.insert("discuss", row("topic_index", topic.get("index"),
                "discuss_receiver_index", target == null ? 0 : target.get("index"),
                "discuss_receiver_name", target == null ? "" : s(target.get("name")), "sendtime", Store.now(),
                "discuss_content", s(d.get("content")), "discuss_senduser_name", s(me.get("name")),
                "discuss_senduser_photourl", s(me.get("photourl")), "discuss_senduser_index", me.get("index")));
        toUsers(model.topicAudience(topic), "topic_discuss", r);
        return row("result", "OK", "id", r.get("index"));
    }

    private Object like(Map<String, Object> me, Map<String, Object> d) {
        Map<String, Object> topic = store.get("topic", i(d.get("t_id")));
        if (topic == null || i(topic.get("dl")) == 1 || !model.sees(me, topic)) return row("result", "ERROR", "msg", "no such topic");
        for (Map<String, Object> l : store.find("support", l -> i(l.get("topic_index")) == i(topic.get("index")))) {
            if (i(l.get("user_index")) == i(me.get("index"))) return row("result", "ALREADY LIKED", "id", l.get("index"));
        }
        Map<String, Object> l = store.insert("support", row("topic_index", topic.get("index"), "user_index", me.get("index"),
                "sendtime", Store.now(), "user_name", s(me.get("name"))));
        toUsers(model.topicAudience(topic), "topic_support", l);
        return row("result", "OK", "id", l.get("index"));
    }

    /** A notice to the sender's class (a teacher) or school (a master): status 0 keeps it as a preview, 1 sends it. */
    private Object notice(Map<String, Object> me, Map<String, Object> d) {
        if (i(me.get("type")) == Model.PARENT) return row("result", "ERROR", "msg", "parents send no notices");
        Map<String, Object> n = d.containsKey("index") ? store.get("notify", i(d.get("index"))) : null;
        if (n == null || i(n.get("sender")) != i(me.get("index"))) {
            int c = i(me.get("type")) == Model.TEACHER ? i(me.get("class_index")) : 0;
            n = store.insert("notify", row("type", 0, "sender", me.get("index"), "class_index", c,
                    "school_index", c != 0 ? model.schoolOfClass(c) : i(me.get("school_index")), "title", "", "url", "", "dl", 0));
        }
        n.put("summary", s(d.get("content")));
        n.put("status", i(d.get("status")));
        n.put("sendtime", Store.now());
        Map<String, Object> ack = row("result", "OK", "id", n.get("index"), "sendtime", n.get("sendtime"));
        if (i(d.get("status")) == 0) {
            ack.put("url", server.url() + "/notify/" + n.get("index") + "/preview");
        } else {
            int c = i(n.get("class_index"));
            toUsers(c != 0 ? model.membersOfClass(c) : model.membersOfSchool(i(n.get("school_index"))), "notify", n);
        }
        return ack;
    }

    private Object flower(Map<String, Object> me, Map<String, Object> d) {
        Map<String, Object> baby = store.get("baby", i(d.get("baby")));
        if (baby == null || i(me.get("type")) == Model.PARENT) return row("result", "ERROR", "msg", "no flower for this baby");
        Map<String, Object> p = store.insert("prize", row("baby_index", baby.get("index"), "prizename", s(d.get("flower")),
                "prizetime", Store.now(), "user_index", me.get("index")));
        List<Integer> parents = new ArrayList<>();
        for (Map<String, Object> u : model.parentsOf(i(baby.get("index")))) parents.add(i(u.get("index")));
        toUsers(parents, "flower", p);
        return row("result", "OK", "index", p.get("index"), "prizetime", p.get("prizetime"));
    }

    // ---------------------------------------------------------------- /camera_discuss_realtime

    private void viewers(Object camera) {
        if (camera != null) {
            cameras.getRoomOperations("c" + camera).sendEvent("current_connections",
                    cameras.getRoomOperations("c" + camera).getClients().size());
        }
    }

    private void cameraConnected(SocketIOClient client) {
        synchronized (store) {
            Map<String, Object> session = session(client);
            if (session != null) client.set("user", session.get("user_index"));
            Map<String, Object> camera = store.get("camera", i(client.getHandshakeData().getSingleUrlParam("camera_id")));
            if (camera == null) return;
            client.set("camera", camera.get("index"));
            client.joinRoom("c" + camera.get("index"));
            afterConnect(() -> viewers(camera.get("index")));
            // a camera's viewing limit per connection ("view_limit_seconds", 0 = none) ends the viewing
            int limit = i(camera.get("view_limit_seconds"));
            if (limit > 0) later(client, limit * 1000L, "availability");
            // an open class ends with its open time
            long end = openUntil(camera);
            if (i(camera.get("open_class_camera")) == 1 && end > 0) later(client, end - System.currentTimeMillis(), "camera_close");
        }
    }

    private void later(SocketIOClient client, long millis, String event) {
        timers.schedule(() -> {
            if (client.isChannelOpen()) client.sendEvent(event);
        }, Math.max(0, millis), TimeUnit.MILLISECONDS);
    }

    /** The end (epoch millis) of the open time the camera is in now, or 0; "enabletimes" holds "HH:mm" or "yyyy-MM-dd HH:mm" pairs. */
    private static long openUntil(Map<String, Object> camera) {
        if (!(camera.get("enabletimes") instanceof List)) return 0;
        long now = System.currentTimeMillis();
        for (Object o : (List<?>) camera.get("enabletimes")) {
            Map<?, ?> t = (Map<?, ?>) o;
            try {
                long begin = time(s(t.get("begintime")));
                long end = time(s(t.get("endtime")));
                if (begin <= now && now < end) return end;
            } catch (ParseException e) {
                // a malformed time opens nothing
            }
        }
        return 0;
    }

    private static long time(String t) throws ParseException {
        String full = t.length() <= 5 ? Store.today() + " " + t : t;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(full).getTime();
    }

    Object cameraDiscuss(Map<String, Object> me, Map<String, Object> d) {
        Map<String, Object> camera = store.get("camera", i(d.get("camera_index")));
        if (camera == null || !model.seesCamera(me, camera)) return row("result", "ERROR", "msg", "no such camera");
        if (camera.containsKey("commentable") && i(camera.get("commentable")) == 0) return row("result", "NOT COMMENTABLE");
        Map<String, Object> r = store.insert("camera_discuss", row("camera_index", camera.get("index"), "user_index", me.get("index"),
                "content", s(d.get("content")), "name", s(me.get("name")), "photourl", s(me.get("photourl")),
                "sendtime", Store.now(), "replay_index", i(d.get("replay_index"))));
        cameras.getRoomOperations("c" + camera.get("index")).sendEvent("camera_discuss", r);
        return row("result", "OK", "id", r.get("index"), "sendtime", r.get("sendtime"));
    }

    private Object play(String kind, Map<String, Object> me, Map<String, Object> d) {
        Map<String, Object> log = row("kind", kind, "user_index", me.get("index"), "time", Store.now());
        log.putAll(d);
        store.insert("play_log", log);
        return null;
    }
}
