/*
 * Builds a small XML document with XmlUtil, prints it, parses it back and walks it element by
 * element, and checks that an odd-length attribute list is refused.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlUtilTest {

    @Test
    public void builtDocumentPrintsAndParsesBack() throws Exception {
        // A null parent starts a new document whose root is the returned element; attributes
        // follow as name, value pairs.
        Element root = XmlUtil.appendElement(null, "M", "Type", "ComReq");
        Element c = XmlUtil.appendElement(root, "C", "EPID", "cam-1", "Prio", null);
        XmlUtil.appendElement(root, "OSets");

        Element parsed = XmlUtil.parseXml(XmlUtil.nodeToString(c.getOwnerDocument()));
        assertEquals("ComReq", parsed.getAttribute("Type"));
        // the element children are found past the indentation text
        Element first = XmlUtil.getFirstChildElement(parsed);
        assertEquals("cam-1", first.getAttribute("EPID"));
        // a null value leaves its attribute out
        assertFalse(first.hasAttribute("Prio"));
        assertEquals("OSets", XmlUtil.getNextSiblingElement(first).getTagName());
        assertNull(XmlUtil.getNextSiblingElement(XmlUtil.getNextSiblingElement(first)));
    }

    @Test(expected = RuntimeException.class)
    public void attributesMustComeInPairs() throws Exception {
        // Type has no value, so the pair list is one short and appendElement throws.
        XmlUtil.appendElement(null, "M", "Type");
    }
}
