// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android, not served):
// writes a SoapObject body as the XML of a SOAP 1.1 request, and reads a response's body back
// into SoapObjects and SoapPrimitives.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Covers a small part of ksoap2's serialization. It has no type mappings, and values are written
 * without xsi:type attributes. On reading, every element without child elements becomes a
 * SoapPrimitive and every other element a SoapObject, with no typed conversion.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * For a .NET service: the parameters are written in the method's namespace (a default
     * namespace) instead of no namespace.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the response element: the method's return value. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        // Only the first property is returned here. When the response element has several
        // properties, ksoap2 returns them all together in a Vector.
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    /** The whole request document. */
    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(ENV)
                .append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"><v:Header/><v:Body>");
        SoapObject body = (SoapObject) bodyOut;
        if (dotNet) {
            xml.append('<').append(body.getName()).append(" xmlns=\"").append(body.getNamespace()).append("\">");
        } else {
            xml.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(body.getNamespace()).append("\">");
        }
        writeProperties(xml, body);
        xml.append(dotNet ? "</" : "</n0:").append(body.getName()).append('>');
        xml.append("</v:Body></v:Envelope>");
        return xml.toString();
    }

    private static void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.propertyNames.get(i);
            Object value = object.propertyValues.get(i);
            if (value == null) {
                xml.append('<').append(name).append(" i:nil=\"true\"/>");
            } else if (value instanceof SoapObject) {
                xml.append('<').append(name).append('>');
                writeProperties(xml, (SoapObject) value);
                xml.append("</").append(name).append('>');
            } else {
                xml.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Takes the Body element of a response document. */
    public void parseBody(Element body) {
        Element first = firstElement(body.getFirstChild());
        if (first == null) {
            bodyIn = null;
        } else if ("Fault".equals(first.getLocalName())) {
            bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
        } else {
            bodyIn = read(first);
        }
    }

    private static Object read(Element element) {
        if (firstElement(element.getFirstChild()) == null) {
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstElement(element.getFirstChild()); child != null;
                child = firstElement(child.getNextSibling())) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String childText(Element parent, String localName) {
        for (Element child = firstElement(parent.getFirstChild()); child != null;
                child = firstElement(child.getNextSibling())) {
            if (localName.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return null;
    }
}
