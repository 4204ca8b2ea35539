// Stand-in for org.ksoap2.transport.HttpTransportSE (ksoap2-android, not served): posts a SOAP 1.1
// envelope to a URL over HttpURLConnection and reads the response envelope back into it.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Sends the request with a plain HttpURLConnection and a fixed 20-second connect and read timeout,
 * with no gzip or keep-alive handling, and parses the reply into the envelope's body.
 */
public class HttpTransportSE {

    private final String url;

    /** When set, requestDump and responseDump keep the XML sent and received. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
        String request = soapEnvelope.toXml();
        if (debug) {
            requestDump = request;
            responseDump = null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // a SOAP fault comes with status 500 and an envelope in the error stream
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            byte[] response = readAll(in);
            if (debug) {
                responseDump = new String(response, StandardCharsets.UTF_8);
            }
            soapEnvelope.parseBody(body(response, code));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * In this stub a reply that is not XML, or that has no Body element in the SOAP 1.1 namespace,
     * becomes an IOException naming the status. ksoap2's call can also throw
     * XmlPullParserException for malformed replies.
     */
    private Element body(byte[] response, int code) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response))
                    .getDocumentElement();
            NodeList bodies = root.getElementsByTagNameNS(SoapEnvelope.ENV, "Body");
            if (bodies.getLength() == 0) {
                throw new IOException("HTTP " + code + ": no SOAP body in the response");
            }
            return (Element) bodies.item(0);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("HTTP " + code + ": the response is not a SOAP envelope", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
