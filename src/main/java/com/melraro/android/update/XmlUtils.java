/*
 * Small DOM helpers for building, walking, serializing and parsing XML. createElement and
 * appendText start a new Document when the parent is null and otherwise add to the parent's own
 * document. A tree is built by creating a root with a null parent and then passing each returned
 * element as the next parent. firstChildElement and nextSiblingElement walk elements while
 * skipping text nodes. nodeToString turns a node into indented UTF-8 text without an XML
 * declaration, and parseXml returns the root element of an XML string.
 */
package com.melraro.android.update;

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
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtils 
{
	/**
	 * An odd count throws RuntimeException. For example, the three values "a", "1", "b" leave "b"
	 * without a value.
	 */
	private static void checkEvenArgs(Object ... args)
	{
		if( args.length % 2 == 1)
		{
			throw new RuntimeException( String.format("param size(%d),is not even!", args.length) );
		}
	}
	
	/**
	 * attrs are read as name and value pairs, each turned into a string with toString. With a null
	 * parent, the new element becomes the document element of a fresh Document.
	 */
	public static Element createElement(Element parent, String tag, Object ... attrs) throws ParserConfigurationException
	{
		checkEvenArgs(attrs);

		Document doc;
		Node rootElement;
		if(parent == null){
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
			rootElement = doc;
		}else{
			doc = parent.getOwnerDocument();
			rootElement = parent;
		}
		
		Element resultElement;
		resultElement = doc.createElement(tag);
		
		for(int i = 0; i < attrs.length; i += 2)
		{
			resultElement.setAttribute(attrs[i].toString(), attrs[i+1].toString());
		}

		// When parent is null, the append target is the new Document itself.
		rootElement.appendChild(resultElement);		
		
		return resultElement;
	}	
	
	/**
	 * With a null parent, the text node goes into a new Document that is never returned to the
	 * caller.
	 */
	public static void appendText(Element parent, String value) throws ParserConfigurationException
	{
		Document doc;
		Node rootElement;
		if(parent == null){
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
			rootElement = doc;
		}else{
			doc = parent.getOwnerDocument();
			rootElement = parent;
		}
		
		rootElement.appendChild(doc.createTextNode(value));
	}	
	
	/**
	 * Skips text nodes such as indentation whitespace and returns the first Element child, or null
	 * if there is none.
	 */
	public static Element firstChildElement(Element inElement)
	{
		Node child = inElement.getFirstChild();
		
		while(child != null)
		{
			if(child instanceof Element)
			{
				return (Element)child;
			}
			
			child = child.getNextSibling();
		}
		
		return null;
	}
	
	/**
	 * Returns null past the last element sibling, which is how the walking loops in UpdateChecker
	 * end.
	 */
	public static Element nextSiblingElement(Element inElement)
	{
		Node child = inElement.getNextSibling();
		
		while(child != null)
		{
			if(child instanceof Element)
			{
				return (Element)child;
			}
			
			child = child.getNextSibling();
		}
		
		return null;		
	}	
	
	public static String nodeToString(org.w3c.dom.Node node) {  
    	try{
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            StreamResult res = new StreamResult(sw);
            transformer.transform(new DOMSource(node), res);
            return sw.toString();
    	} catch (Exception e) {  
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();  
  
            short type = node.getNodeType();  
            if (type == org.w3c.dom.Node.TEXT_NODE) {  
                sb.append(node.getNodeValue());  
            } else {
                if(type != org.w3c.dom.Node.DOCUMENT_NODE)
                {
                    // 添加标签属性  
                    StringBuffer buffer = new StringBuffer();  
                    for (int i = 0; i < node.getAttributes().getLength(); ++i) {  
                            buffer.append(" ");  
                            buffer.append(node.getAttributes().item(i).getNodeName());  
                            buffer.append("=\"");  
                            buffer.append(node.getAttributes().item(i).getNodeValue());  
                            buffer.append("\"");  
                    }                
                	
                	
                    sb.append("<");
                    sb.append(node.getNodeName()); 
                    sb.append(buffer);                 
                    sb.append(">");
                }
               
                // 添加子标签  
                org.w3c.dom.NodeList list = node.getChildNodes();  
                int length = list.getLength();  
                for (int i = 0; i < length; ++i) {  
                        sb.append(nodeToString(list.item(i)));  
                }

                if(type != org.w3c.dom.Node.DOCUMENT_NODE)
                {
                    sb.append("</");
                    sb.append(node.getNodeName());
                    sb.append(">");
                }
            }

            return sb.toString();  
    	}
	}
	
	
	public static Element parseXml(String xml) throws IOException, ParserConfigurationException, SAXException
	{  
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();  
        // External entities and external DTD loading are switched off before the builder is
        // created.
        disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
        disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        DocumentBuilder db=null;  
        db=dbf.newDocumentBuilder();         
        // getBytes() with no argument encodes the string in the platform's default charset before
        // parsing.
        InputStream is=new ByteArrayInputStream(xml.getBytes());
        
        Document document;  
        document=db.parse(is);
        is.close();
        
        return document.getDocumentElement();
	}     
	
	/**
	 * Ignores ParserConfigurationException, so a parser that lacks a feature is still used.
	 */
	private static void disableFeature(DocumentBuilderFactory dbf, String feature)
	{
		try {
			dbf.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser implementation
		}
	}
}
