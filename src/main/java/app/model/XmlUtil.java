/*
 * Static helpers for building, walking, printing and parsing W3C DOM trees. appendElement creates
 * a fresh document when it is given no parent, so the first call builds the root and later calls
 * attach children to the returned elements. Attributes come as alternating name and value
 * arguments. The child and sibling walkers skip text and other non-element nodes. nodeToString
 * prefers a JAXP Transformer and falls back to hand-built markup, and parseXml turns a string into
 * its document's root element.
 */
package app.model;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtil {

	/** 设置属性 */
	public static void setAttributes(Element elem, Object... args) {

		// The index advances by two inside the body. Example: ("id", 3, "x", null) sets id="3" and
		// skips x, since a pair with a null name or value is left out. A direct call with an odd
		// count fails when it reads the missing last value.
		for (int i = 0; i < args.length;) {
			Object name = args[i++];
			Object value = args[i++];
			if (!(name == null || value == null)) {
				elem.setAttribute(String.valueOf(name), String.valueOf(value));
			}
		}
	}

	/** only even */
	private static void checkEvenArgs(Object... args) {
		// Example: three arguments raise "param size(3),is not even!" before any element is made.
		if (args.length % 2 == 1) {
			throw new RuntimeException(String.format(
					"param size(%d),is not even!", args.length));
		}
	}

	/** 追加一个子元素 */
	public static Element appendElement(Element parent, String name,
			Object... args) throws ParserConfigurationException {

		Document doc;
		Node parentNode;

		checkEvenArgs(args);

		// With no parent, a new empty Document is created and the element becomes its root.
		if (parent == null) {// 处理首次追加根元素
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
			parentNode = doc;
		} else {
			// Otherwise the element is created in the parent's own document, which DOM requires
			// for appendChild.
			doc = parent.getOwnerDocument();
			parentNode = parent;
		}
		Element elem = doc.createElement(name);
		setAttributes(elem, args);
		parentNode.appendChild(elem);

		return elem;

	}

	/** 获取第一个子元素 */
	public static Element getFirstChildElement(Element elem) {

		// Returns null when elem has no element children, for example when it holds only text.
		Node child = elem.getFirstChild();

		while (child != null) {
			if (child instanceof Element) {
				return (Element) child;
			}
			child = child.getNextSibling();
		}

		return null;
	}

	/** 下一个节点元素 */
	public static Element getNextSiblingElement(Element elem) {

		// Applies the same skip rule to siblings and returns null after the last element.
		Node next = elem.getNextSibling();
		while (next != null) {
			if (next instanceof Element) {
				return (Element) next;
			}
			next = next.getNextSibling();
		}

		return null;
	}

	/** 打印到xml字符串<br> */
	public static String nodeToString(Node node) {
		try {
			try {
				Transformer tf = TransformerFactory.newInstance()
						.newTransformer();
				// Output is UTF-8, indented and without an XML declaration.
				tf.setOutputProperty(OutputKeys.ENCODING, "utf-8");// 编码
				tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");// 是否省略xml声明
				tf.setOutputProperty(OutputKeys.INDENT, "yes");// 使用回车换行
				StringWriter sw = new StringWriter();
				tf.transform(new DOMSource(node), new StreamResult(sw));
				return sw.toString();

			} catch (Exception ex) {
				// Any Transformer failure falls through to the manual builder below instead of
				// propagating.
				ex.printStackTrace();
			}
			{
				// Transformer不可用时手动拼接
				StringBuilder buf = new StringBuilder();
				switch (node.getNodeType()) {
				// Document nodes add no tag of their own, so only their children are printed.
				case Node.DOCUMENT_NODE:
					break;
				case Node.TEXT_NODE:
					// Text is appended as the raw node value.
					buf.append(node.getNodeValue());
					break;

				default:
					StringBuffer attrs = new StringBuffer();
					// Each attribute becomes name="value"; for example, id=3 yields <item id="3">.
					for (int i = 0; i < node.getAttributes().getLength(); i++) {
						attrs.append(" ");
						attrs.append(node.getAttributes().item(i).getNodeName());
						attrs.append("=\"");
						attrs.append(node.getAttributes().item(i).getNodeValue());
						attrs.append("\"");
					}
					buf.append("<");
					buf.append(node.getNodeName());
					buf.append(attrs);
					buf.append(">");
					break;
				}
				NodeList children = node.getChildNodes();
				for (int i = 0, len = children.getLength(); i < len; i++) {
					// Children recurse through nodeToString, so each child tries the Transformer
					// again first.
					buf.append(nodeToString(children.item(i)));
				}
				switch (node.getNodeType()) {
				case Node.DOCUMENT_NODE:
					break;
				case Node.TEXT_NODE:
					break;

				default:
					// Every node that is neither text nor a document gets a closing tag, even when
					// it is empty, as in <a></a>.
					buf.append("</");
					buf.append(node.getNodeName());
					buf.append(">");
					break;
				}
				return buf.toString();
			}
		} finally {
		}
	}


	/** parse xml to element */
	public static Element parseXml(String xml) throws IOException,
			ParserConfigurationException, SAXException {
		DocumentBuilder db = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		// The string is encoded with the platform default charset before parsing.
		ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
		Document doc;
		try {
			doc = db.parse(bais);
		} catch (Exception ex) {
			ex.printStackTrace();
			// On a parse failure the input is written to a file, and the exception is then
			// rethrown to the caller.
			FileOutputStream fos = new FileOutputStream("/sdcard/error.xml");
			fos.write(xml.getBytes());
			fos.close();
			throw ex;
		}
		bais.close();

		// The owner document stays reachable from the root through getOwnerDocument.
		return doc.getDocumentElement();
	}

}
