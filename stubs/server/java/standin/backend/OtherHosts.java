// Stand-in for the app's other servers, served on the same port: the SOAP update check
// (updates.example, update/UpdateChecker) answering from the store's "app_version" table, with APKs
// served from <data>/files, the log upload (logs.example, library/xtimber/XLogUploader) kept in <data>/xlog,
// and the web pages the home opens: the app-info page the login reply names and the cookbook page (app.example).
package standin.backend;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.backend.Http.Part;
import standin.backend.Http.Reply;
import standin.backend.Http.Req;

import static standin.backend.Store.i;
import static standin.backend.Store.s;

/**
 * Registers four handlers on the shared server when constructed. The update check reads the SOAP
 * body's "request" element as a second XML document, looks up its AppID in app_version, and
 * answers Result 200 with that row's version fields or 404 with none, escaped inside
 * getRequestResult. The upload handler saves the first "xlog" part under the data folder's xlog
 * directory, with any character outside letters, digits, dot, underscore and dash turned into "_".
 * The two HTML pages are built from store rows; the cookbook keeps only dates from this week's
 * Monday to Sunday and groups them in date order.
 */
final class OtherHosts {

    private final Store store;
    private final Model model;

    OtherHosts(BackendServer server) {
        this.store = server.store;
        this.model = server.model;
        server.route("POST", "/appver/service/qx_appver_service.php", this::updateCheck);
        server.route("POST", "/api/android_xlog", this::xlog);
        server.route("GET", "/app_info", this::appInfo);
        server.route("GET", "/cookbook", this::cookbook);
    }

    private static Document xml(byte[] data) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    private static String text(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) nodes = doc.getElementsByTagName(localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** getRequest(request): the request is XML text (Request/MsgBody/AppID); the answer is XML text in getRequestResult. */
    private Reply updateCheck(Req r) throws Exception {
        Document request = xml(text(xml(r.body), "request").getBytes(StandardCharsets.UTF_8));
        String appId = text(request, "AppID");
        Map<String, Object> v = store.first("app_version", "app_id", appId);
        StringBuilder answer = new StringBuilder("<Response><Version>1.0</Version><MsgType>")
                .append(esc(text(request, "MsgType"))).append("</MsgType><MsgSeq>").append(esc(text(request, "MsgSeq")))
                .append("</MsgSeq><Result>").append(v == null ? 404 : 200).append("</Result>");
        if (v != null) {
            answer.append("<MsgBody><Ver>").append(esc(s(v.get("ver")))).append("</Ver><URL>").append(esc(s(v.get("url"))))
                    .append("</URL><LeastVer>").append(esc(s(v.get("least_ver")))).append("</LeastVer><Desc>")
                    .append(esc(s(v.get("desc")))).append("</Desc></MsgBody>");
        }
        answer.append("</Response>");
        Reply reply = Reply.text("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><getRequestResponse xmlns=\"http://tempuri.org/WSService/\"><getRequestResult>"
                + esc(answer.toString()) + "</getRequestResult></getRequestResponse></soap:Body></soap:Envelope>");
        reply.type = "text/xml; charset=utf-8";
        return reply;
    }

    private Reply xlog(Req r) throws Exception {
        File dir = new File(store.files.getParentFile(), "xlog");
        dir.mkdirs();
        for (Part p : r.parts()) {
            if (!"xlog".equals(p.name)) continue;
            String name = (r.q("filename") != null ? r.q("filename") : s(p.filename)).replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(dir, name).toPath(), p.data);
            return Reply.json(Store.row("errcode", 0, "filename", name));
        }
        return Reply.status(400, "no xlog part");
    }

    /** The app-info page (the schools' app_info_url): the app's name and the versions this server knows. */
    private Reply appInfo(Req r) {
        StringBuilder page = new StringBuilder("<html><body>");
        for (Map<String, Object> v : store.table("app_version")) {
            page.append("<h1>").append(esc(s(v.get("name")))).append("</h1><p>Version ").append(esc(s(v.get("ver"))))
                    .append(": ").append(esc(s(v.get("desc")))).append("</p>");
        }
        return Reply.html(page.append("</body></html>").toString());
    }

    /** The cookbook page (app.example/cookbook?phoneNumber=P): the meals of P's schools this week, Monday to Sunday, by day. */
    private Reply cookbook(Req r) {
        Map<String, Object> user = store.first("user", "mobilephone", s(r.q("phoneNumber")));
        Set<Integer> schools = user == null ? Collections.emptySet() : model.schoolsOf(user);
        LocalDate today = LocalDate.now();
        String monday = today.with(DayOfWeek.MONDAY).toString(), sunday = today.with(DayOfWeek.SUNDAY).toString();
        TreeMap<String, StringBuilder> days = new TreeMap<>();
        for (Map<String, Object> c : store.find("cookbook", c -> schools.contains(i(c.get("school_index"))))) {
            String date = s(c.get("date"));
            if (date.compareTo(monday) < 0 || date.compareTo(sunday) > 0) continue;
            days.computeIfAbsent(date, d -> new StringBuilder("<h2>" + d + "</h2>")).append("<p>").append(esc(s(c.get("name"))))
                    .append(s(c.get("photourl")).isEmpty() ? "" : "<br><img src='" + esc(s(c.get("photourl"))) + "'>").append("</p>");
        }
        return Reply.html("<html><body>" + String.join("", days.values()) + "</body></html>");
    }
}
