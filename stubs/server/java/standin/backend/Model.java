// Stand-in backend: who belongs where (users, babies, classes, schools) and the JSON shapes the app reads
// for them (survey server-api.md, Appendix A).
package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.backend.Store.i;
import static standin.backend.Store.row;
import static standin.backend.Store.s;

final class Model {

    static final int MASTER = 2;
    static final int TEACHER = 4;
    static final int PARENT = 6;

    private final BackendServer server;
    private final Store store;

    Model(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    Map<String, Object> user(int index) {
        return store.get("user", index);
    }

    String name(String table, int index) {
        Map<String, Object> r = store.get(table, index);
        return r == null ? "" : s(r.get("name"));
    }

    List<Map<String, Object>> babiesOf(Map<String, Object> user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rel : store.find("relation", r -> i(r.get("user_index")) == i(user.get("index")))) {
            Map<String, Object> baby = store.get("baby", i(rel.get("baby_index")));
            if (baby != null) out.add(baby);
        }
        return out;
    }

    List<Map<String, Object>> parentsOf(int babyIndex) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rel : store.find("relation", r -> i(r.get("baby_index")) == babyIndex)) {
            Map<String, Object> u = user(i(rel.get("user_index")));
            if (u != null) out.add(u);
        }
        return out;
    }

    /** The classes a user sees: a parent's babies' classes, a teacher's class, all classes of a master's school. */
    Set<Integer> classesOf(Map<String, Object> user) {
        Set<Integer> out = new LinkedHashSet<>();
        int type = i(user.get("type"));
        if (type == PARENT) {
            for (Map<String, Object> b : babiesOf(user)) out.add(i(b.get("class_index")));
        } else if (type == TEACHER) {
            if (i(user.get("class_index")) != 0) out.add(i(user.get("class_index")));
        } else {
            for (Map<String, Object> c : store.find("class", c -> i(c.get("school_index")) == i(user.get("school_index")))) {
                out.add(i(c.get("index")));
            }
        }
        return out;
    }

    Set<Integer> schoolsOf(Map<String, Object> user) {
        Set<Integer> out = new LinkedHashSet<>();
        if (i(user.get("school_index")) != 0) out.add(i(user.get("school_index")));
        for (int c : classesOf(user)) out.add(schoolOfClass(c));
        return out;
    }

    int schoolOfClass(int classIndex) {
        Map<String, Object> c = store.get("class", classIndex);
        return c == null ? 0 : i(c.get("school_index"));
    }

    /** Everyone who belongs to a class: its teachers, its babies' parents and its school's masters. */
    Set<Integer> membersOfClass(int classIndex) {
        Set<Integer> out = new LinkedHashSet<>();
        int school = schoolOfClass(classIndex);
        for (Map<String, Object> u : store.table("user")) {
            int type = i(u.get("type"));
            if ((type == TEACHER && i(u.get("class_index")) == classIndex)
                    || (type == MASTER && i(u.get("school_index")) == school && school != 0)) {
                out.add(i(u.get("index")));
            }
        }
        for (Map<String, Object> b : store.find("baby", b -> i(b.get("class_index")) == classIndex)) {
            for (Map<String, Object> p : parentsOf(i(b.get("index")))) out.add(i(p.get("index")));
        }
        return out;
    }

    Set<Integer> membersOfSchool(int schoolIndex) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Map<String, Object> c : store.find("class", c -> i(c.get("school_index")) == schoolIndex)) {
            out.addAll(membersOfClass(i(c.get("index"))));
        }
        return out;
    }

    /** A baby with the names of its class and school, as /members, /login and the bind search give it. */
    Map<String, Object> baby(Map<String, Object> baby) {
        Map<String, Object> out = new LinkedHashMap<>(baby);
        int c = i(baby.get("class_index"));
        int school = schoolOfClass(c);
        out.put("class_name", name("class", c));
        out.put("school_index", school);
        out.put("school_name", name("school", school));
        return out;
    }

    /** A user as a person row (Appendix A.5), with "babies": the indexes of the babies it is related to (within one class when given). */
    Map<String, Object> person(Map<String, Object> user, int classIndex) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"index", "name", "photourl", "mobilephone", "identify", "school_index", "class_index",
                "type", "status", "family", "sex"}) {
            if (user.containsKey(k)) out.put(k, user.get(k));
        }
        List<Integer> babies = new ArrayList<>();
        String relation = null;
        for (Map<String, Object> rel : store.find("relation", r -> i(r.get("user_index")) == i(user.get("index")))) {
            Map<String, Object> b = store.get("baby", i(rel.get("baby_index")));
            if (b == null || (classIndex != 0 && i(b.get("class_index")) != classIndex)) continue;
            babies.add(i(b.get("index")));
            if (relation == null) relation = s(rel.get("relation"));
        }
        if (relation != null) out.put("relation", relation);
        out.put("babies", babies);
        return out;
    }

    /** One class as /members gives it: its users (teachers and parents), its babies, its own and its school's names. */
    Map<String, Object> classGroup(int classIndex) {
        int school = schoolOfClass(classIndex);
        List<Map<String, Object>> users = new ArrayList<>();
        for (int u : membersOfClass(classIndex)) {
            Map<String, Object> user = user(u);
            if (i(user.get("type")) != MASTER) users.add(person(user, classIndex));
        }
        List<Map<String, Object>> babies = new ArrayList<>();
        for (Map<String, Object> b : store.find("baby", b -> i(b.get("class_index")) == classIndex)) babies.add(baby(b));
        return row("index", classIndex, "name", name("class", classIndex), "school_index", school,
                "school_name", name("school", school), "users", users, "babies", babies);
    }

    /** The "content" of a login reply (Appendix A.1). */
    Map<String, Object> loginContent(Map<String, Object> user, String sessionId) {
        Map<String, Object> out = person(user, 0);
        out.remove("babies");
        int type = i(user.get("type"));
        List<Map<String, Object>> babies = new ArrayList<>();
        for (Map<String, Object> b : babiesOf(user)) {
            Map<String, Object> baby = baby(b);
            Map<String, Object> school = store.get("school", i(baby.get("school_index")));
            baby.put("customization", school == null ? new LinkedHashMap<>() : school.getOrDefault("customization", new LinkedHashMap<>()));
            babies.add(baby);
        }
        int classIndex = type == TEACHER ? i(user.get("class_index")) : 0;
        int schoolIndex = type == PARENT ? 0 : i(user.get("school_index"));
        out.put("class_index", classIndex);
        out.put("school_index", schoolIndex);
        if (classIndex != 0) out.put("class_name", name("class", classIndex));
        if (type == MASTER) out.put("class_name", ""); // a master heads the school, no class
        if (schoolIndex != 0) out.put("school_name", name("school", schoolIndex));
        out.put("class_indexs", new ArrayList<>(classesOf(user)));
        out.put("babies", babies);
        Map<String, Object> school = store.get("school", schoolIndex != 0 ? schoolIndex
                : babies.isEmpty() ? 0 : i(babies.get(0).get("school_index")));
        if (school != null) {
            for (String k : new String[]{"about_company_name", "about_company_web", "profile_background_default", "app_info_url"}) {
                if (school.containsKey(k)) out.put(k, school.get(k));
            }
        }
        out.put("profile_background", s(user.get("profile_background")));
        out.put("sessionId", sessionId);
        return out;
    }

    /** A topic with its sender, replies and likes (Appendix A.2-A.4). */
    Map<String, Object> topic(Map<String, Object> topic) {
        Map<String, Object> out = new LinkedHashMap<>(topic);
        int idx = i(topic.get("index"));
        Map<String, Object> sender = user(i(topic.get("sender_user_index")));
        out.put("sender_user_name", sender == null ? "" : s(sender.get("name")));
        out.put("sender_user_photo", sender == null ? "" : s(sender.get("photourl")));
        out.put("sender_user_type", sender == null ? 0 : i(sender.get("type")));
        out.put("school_name", name("school", i(topic.get("school_index"))));
        out.put("class_name", name("class", i(topic.get("class_index"))));
        out.put("discuss", store.find("discuss", d -> i(d.get("topic_index")) == idx));
        out.put("support", store.find("support", l -> i(l.get("topic_index")) == idx));
        return out;
    }

    /** Whether a topic reaches a user: its range (0 all, 1 school, 2 class), then the user's own receive range. */
    boolean sees(Map<String, Object> user, Map<String, Object> topic) {
        int range = i(topic.get("range"));
        int c = i(topic.get("class_index"));
        int school = i(topic.get("school_index"));
        boolean inClass = classesOf(user).contains(c);
        boolean inSchool = schoolsOf(user).contains(school);
        if ((range == 2 && !inClass) || (range == 1 && !inSchool)) return false;
        int receive = i(user.get("receive_range"));
        return receive == 0 || (receive == 1 && inSchool) || (receive == 2 && inClass);
    }

    Set<Integer> topicAudience(Map<String, Object> topic) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Map<String, Object> u : store.table("user")) if (sees(u, topic)) out.add(i(u.get("index")));
        return out;
    }

    /** Whether a user may see a camera: its class's; in its school, staff see all, parents those of no class and open classes. */
    boolean seesCamera(Map<String, Object> user, Map<String, Object> camera) {
        boolean school = schoolsOf(user).contains(i(camera.get("school_index")));
        return classesOf(user).contains(i(camera.get("class_index"))) || school && (i(user.get("type")) != PARENT
                || i(camera.get("class_index")) == 0 || i(camera.get("open_class_camera")) == 1);
    }

    String fileUrl(String name) {
        return server.url() + "/files/" + name;
    }
}
