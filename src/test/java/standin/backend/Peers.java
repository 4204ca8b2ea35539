package standin.backend;

import java.util.Map;

/** What another user does on the stand-in backend while the app runs (tests only). */
public final class Peers {

    private Peers() {
    }

    /** User {@code from} sends a chat message (to {@code receiver}, or to class {@code group}); the backend stores and pushes it. */
    public static Map<String, Object> message(BackendServer server, int from, int receiver, int group, String content, String fileUrl) {
        synchronized (server.store) {
            Map<String, Object> m = server.node.message(server.model.user(from), receiver, group, content, fileUrl);
            server.store.save();
            return m;
        }
    }
}
