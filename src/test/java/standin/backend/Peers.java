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

    /** User {@code from} comments on camera {@code camera}'s live view; the backend stores it and sends it to the camera's viewers. */
    public static void cameraDiscuss(BackendServer server, int from, int camera, String content) {
        synchronized (server.store) {
            server.events.cameraDiscuss(server.model.user(from), Store.row("camera_index", camera, "content", content));
            server.store.save();
        }
    }
}
