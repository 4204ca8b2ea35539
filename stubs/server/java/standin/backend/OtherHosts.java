// Stand-in for the app's other servers, served on the same port: the SOAP update check
// (updates.example, update/UpdateChecker) answering from the store's "app_version" table, with APKs
// served from <data>/files, and the log upload (logs.example, library/xtimber/XLogUploader) kept in <data>/xlog.
package standin.backend;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.backend.Http.Part;
import standin.backend.Http.Reply;
import standin.backend.Http.Req;

import static standin.backend.Store.s;

final class OtherHosts {

    private final Store store;

    OtherHosts(BackendServer server) {
        this.store = server.store;
        server.route("POST", "/appver/service/qx_appver_service.php", this::updateCheck);
        server.route("POST", "/api/android_xlog", this::xlog);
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
}
