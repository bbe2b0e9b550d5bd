package com.garnetor.dom;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for loading documents and walking DOM trees.
 * <p>
 * Element names are matched by local name, or by tag name for
 * elements of documents parsed without namespaces (their local
 * name is null). A namespace argument of null matches any namespace.
 */
public class DOM {

	private static Category debug = Category.getInstance("SOAP.DOM");

	private static DocumentBuilderFactory nsFactory = createFactory(true);
	private static DocumentBuilderFactory plainFactory = createFactory(false);

	private DOM() {}

	public static DocumentBuilderFactory createFactory(boolean namespaceAware) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(namespaceAware);
		dbf.setValidating(false);
		// External DTDs and external entities are never fetched.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			debug.warn("Cannot turn off external entities of DocumentBuilderFactory: " + e.getMessage());
		}
		return dbf;
	}

	/**
	 * Parses the document named by a URL or by a file path
	 * (a relative path is taken from the current directory).
	 */
	public static Document loadDocument(String urlOrPath, boolean namespaceAware)
			throws IOException, SAXException, ParserConfigurationException {
		return loadDocument(new InputSource(fixUrl(urlOrPath)), namespaceAware);
	}

	/**
	 * Parses the document read from the input source.
	 */
	public static Document loadDocument(InputSource source, boolean namespaceAware)
			throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory dbf = namespaceAware ? nsFactory : plainFactory;
		return dbf.newDocumentBuilder().parse(source);
	}

	/**
	 * Returns a new empty namespace-aware Document.
	 */
	public static Document newDocument() {
		try {
			return nsFactory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Cannot create DocumentBuilder: " + e.getMessage());
		}
	}

	/**
	 * Returns a URL given as a URL unchanged and turns a file path
	 * into a file: URL of the absolute path, e.g.
	 * "foo/bar.wsdl" becomes "file:/current/dir/foo/bar.wsdl".
	 */
	public static String fixUrl(String urlOrPath) {
		if (urlOrPath == null)
			return null;
		try {
			new URL(urlOrPath);
			return urlOrPath;
		} catch (MalformedURLException e) {}
		String path = new File(urlOrPath).getAbsolutePath().replace(File.separatorChar, '/');
		if (!path.startsWith("/"))
			path = "/" + path;
		return "file:" + path;
	}

	/**
	 * Null-safe equality of two URIs.
	 */
	public static boolean urisEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * True if the node is an element with the given name in the given
	 * namespace (null matches any namespace).
	 */
	public static boolean isElement(Node node, String localName, String ns) {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
			return false;
		String name = node.getLocalName();
		if (name == null)
			name = node.getNodeName();
		return name.equals(localName) && (ns == null || ns.equals(node.getNamespaceURI()));
	}

	public static Element getFirstChildElement(Node node) {
		Node n = node.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element)n;
	}

	public static Element getNextSiblingElement(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element)n;
	}

	/**
	 * Returns the first child element with the given name in any namespace, or null.
	 */
	public static Element getMatchingChild(Element e, String name) {
		return getMatchingChild(e, name, null);
	}

	/**
	 * Returns the first child element with the given name and namespace, or null.
	 */
	public static Element getMatchingChild(Element e, String name, String ns) {
		for (Element c = getFirstChildElement(e); c != null; c = getNextSiblingElement(c))
			if (isElement(c, name, ns))
				return c;
		return null;
	}

	/**
	 * Returns the next following sibling element with the given name and namespace, or null.
	 */
	public static Element getMatchingSibling(Element e, String name, String ns) {
		for (Element s = getNextSiblingElement(e); s != null; s = getNextSiblingElement(s))
			if (isElement(s, name, ns))
				return s;
		return null;
	}

	/**
	 * Returns a new list of the child elements with the given name in any namespace.
	 */
	public static List getMatchingElementsFlat(Element e, String name) {
		return getMatchingElementsFlat(e, name, null);
	}

	/**
	 * Returns a new list of the child elements with the given name and namespace.
	 */
	public static List getMatchingElementsFlat(Element e, String name, String ns) {
		List list = new ArrayList();
		for (Element c = getFirstChildElement(e); c != null; c = getNextSiblingElement(c))
			if (isElement(c, name, ns))
				list.add(c);
		return list;
	}

	/**
	 * Returns a new list of all child elements.
	 */
	public static List getElementsFlat(Element e) {
		List list = new ArrayList();
		for (Element c = getFirstChildElement(e); c != null; c = getNextSiblingElement(c))
			list.add(c);
		return list;
	}

	/**
	 * Returns the concatenated text of the element and its descendants.
	 */
	public static String getElementText(Element e) {
		return e.getTextContent();
	}
}
