/*
 * Builds, serialises and walks DOM trees with JAXP. createElement starts a new document when it
 * has no parent, and later elements added under a returned element share its owner document.
 * Attributes arrive as alternating key/value varargs whose count is checked to be even.
 * node2string serialises through an indenting Transformer and builds the markup by hand if that
 * throws. parseXML turns a string into its root element, and the child and sibling helpers skip
 * any node that is not an element.
 */
package com.melraro.android.library;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLHelper {
	private static final String UTF_8 = "utf-8";

	/**
	 * With a null parent the element becomes the root of a new document, reachable through
	 * getOwnerDocument. For example, createElement(null, "a", "id", 1) yields a root <a id="1"/>.
	 */
	public static Element createElement(Element parent, String nodeName, Object... args)
			throws ParserConfigurationException {

		// This check runs before any document is built, so an odd argument list such as ("id")
		// fails with a RuntimeException.
		checkArraySizeEven(args);

		Document document;
		Node parentNode;
		if (parent == null) {

			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			parentNode = document;

		} else {
			document = parent.getOwnerDocument();
			parentNode = parent;
		}

		Element element = document.createElement(nodeName);

		addAttrs(element, args);

		// A Document accepts only one element child, which works here because every null-parent
		// call makes its own document.
		parentNode.appendChild(element);

		return element;
	}

	private static void checkArraySizeEven(Object... args) {
		if ((args.length % 2) == 1) {
			throw new RuntimeException(String.format("param size(%d),is not even!", args.length));
		}
	}

	/**
	 * Reads args two at a time, so the caller must pass an even count. If the count is odd,
	 * reading the final value goes past the end of the array and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void addAttrs(Element element, Object... args) {
		for (int index = 0; index < args.length;) {
			Object key = args[index++];
			Object val = args[index++];

			// A pair with a null key or null value is skipped, so ("id", null) adds no attribute
			// at all rather than the text "null".
			if (key == null || val == null) {
				continue;
			}

			// String.valueOf lets any object serve as a key or value, so the Integer 5 becomes
			// "5". Setting a name that already exists replaces its value.
			element.setAttribute(String.valueOf(key), String.valueOf(val));
		}
	}

	/**
	 * With a null parent the text node is made in a fresh document that the caller never receives,
	 * and is left unattached since a document cannot hold text directly.
	 */
	public static void createText(Element parent, String data) throws ParserConfigurationException {
		Document document;
		Node parentNode;
		if (parent == null) {

			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			parentNode = document;

		} else {
			document = parent.getOwnerDocument();
			parentNode = parent;
		}

		Node textNode = document.createTextNode(data);
		if (parent != null) {
			parentNode.appendChild(textNode);
		}
	}

	/**
	 * Returns the text without an XML declaration. On any Transformer failure it prints the stack
	 * trace and builds the text by hand instead.
	 */
	public static String node2string(final Node node) {

		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, UTF_8);
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter stringWriter = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(stringWriter));

			return stringWriter.toString();
		} catch (Exception e) {
			e.printStackTrace();

			// Fallback: build the markup by hand, children go through node2string again
			StringBuilder b = new StringBuilder();
			short nodeType = node.getNodeType();
			if (nodeType == Node.TEXT_NODE) {
				b.append(node.getNodeValue());
			} else {
				// A document node has no tag or attributes of its own, so only its children are
				// written.
				if (nodeType != Node.DOCUMENT_NODE) {
					NamedNodeMap map = node.getAttributes();
					StringBuffer sb = new StringBuffer();
					int mapLen = map.getLength();
					for (int i = 0; i < mapLen; i++) {
						sb.append(" ").append(map.item(i).getNodeName()).append("=\"")
								.append(map.item(i).getNodeValue()).append("\"");
					}

					b.append("<").append(node.getNodeName()).append(sb).append(">");
				}

				NodeList nodeList = node.getChildNodes();
				int nodeListLength = nodeList.getLength();
				for (int i = 0; i < nodeListLength; i++) {
					// Each child goes back through node2string, which tries the Transformer again
					// before it falls back to the hand-built form.
					b.append(node2string(nodeList.item(i)));
				}

				if (nodeType != Node.DOCUMENT_NODE) {
					b.append("</").append(node.getNodeName()).append(">");
				}
			}
			return b.toString();
		}
	}

	/**
	 * Returns a text node's own value, or else the value of the first direct text child, or null
	 * if there is none. Deeper descendants and CDATA sections are not examined, so <a>x<b/>y</a>
	 * gives "x" and <a><b>x</b></a> gives null.
	 */
	public static String getNodeVal(Node node) {

		if (node.getNodeType() == Node.TEXT_NODE) {
			return node.getNodeValue();
		}

		NodeList nodeList = node.getChildNodes();

		int nodeCount = nodeList.getLength();

		for (int i = 0; i < nodeCount; i++) {

			Node item = nodeList.item(i);

			if (item.getNodeType() == Node.TEXT_NODE) {
				return item.getNodeValue();
			}

		}

		return null;
	}

	/**
	 * Walks the tree the same way as the node2string fallback, except that a document node writes
	 * an XML declaration naming the encoding. A null encoding defaults to utf-8, and the resolved
	 * encoding is passed down to the children.
	 */
	private static String nodeToStr(final Node node, String encoding) {
		StringBuilder b = new StringBuilder();
		short nodeType = node.getNodeType();
		if (nodeType == Node.TEXT_NODE) {
			b.append(node.getNodeValue());
		} else {
			NamedNodeMap map;

			if (nodeType != Node.DOCUMENT_NODE) {

				StringBuffer sb = new StringBuffer();

				map = node.getAttributes();

				int mapLen = map.getLength();

				for (int i = 0; i < mapLen; i++) {

					sb.append(" ").append(map.item(i).getNodeName()).append("=\"").append(map.item(i).getNodeValue())
							.append("\"");
				}

				b.append("<").append(node.getNodeName()).append(sb).append(">");
			} else {

				if (encoding == null) {
					encoding = UTF_8;
				}

				b.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
			}

			NodeList nodeList = node.getChildNodes();
			int nodeListLength = nodeList.getLength();
			for (int i = 0; i < nodeListLength; i++) {
				b.append(nodeToStr(nodeList.item(i), encoding));
			}

			if (nodeType != Node.DOCUMENT_NODE) {
				b.append("</").append(node.getNodeName()).append(">");
			}
		}

		return b.toString();
	}

	/**
	 * Unlike createElement, this method does not skip null keys or values: calling toString on a
	 * null argument throws NullPointerException.
	 */
	public static Element createSiblingElement(Element targetElement, String nodeName, Object... args) {
		checkArraySizeEven(args);

		if (targetElement == null) {
			// Throwing null raises a NullPointerException, so a null target fails here.
			throw null;
		}

		Document document = targetElement.getOwnerDocument();
		Element element = document.createElement(nodeName);

		for (int idx = 0; idx < args.length;) {
			element.setAttribute(args[idx++].toString(), args[idx++].toString());
		}

		// The new element is appended as the parent's last child, not placed right after the
		// target. With children a, b, c and target a, the order becomes a, b, c, new.
		Node parentNode = targetElement.getParentNode();

		// A detached element has no parent, so it also ends in NullPointerException, after its
		// attributes have already been set.
		if (parentNode == null) {
			throw null;
		}

		parentNode.appendChild(element);

		return element;
	}

	/**
	 * Returns only the root element; the parsed document stays reachable through its
	 * getOwnerDocument.
	 */
	public static Element parseXML(String xml) throws IOException, ParserConfigurationException, SAXException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities where the parser allows turning them off
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder builder = factory.newDocumentBuilder();

		// The string is encoded with the platform default charset, so the bytes the parser reads
		// depend on that charset.
		InputStream is = new ByteArrayInputStream(xml.getBytes());

		Document doc = builder.parse(is);

		// Closing a ByteArrayInputStream has no effect. If parsing throws, this line is skipped
		// and the exception goes to the caller.
		is.close();

		return doc.getDocumentElement();
	}

	/**
	 * Skips text, comment and other non-element nodes. Returns the first element child, or null
	 * when there is none.
	 */
	public static Element getFirstChildElement(Element p) {

		for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}

		return null;
	}

	/**
	 * Looks only forward through later siblings, and returns null at the end of the parent's child
	 * list.
	 */
	public static Element getNextSibling(Element elem) {

		for (Node n = elem.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}

		return null;
	}

}
