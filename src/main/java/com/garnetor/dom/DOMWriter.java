package com.garnetor.dom;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM tree as XML text, without an XML declaration and
 * without added whitespace. Attributes are written as they stand;
 * a namespace declaration is added only where an element (or a
 * prefixed attribute) uses a prefix/namespace that no attribute on
 * it or on an ancestor declares.
 */
public class DOMWriter {

	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	private PrintWriter out;

	public DOMWriter(PrintWriter out) {
		this.out = out;
	}

	/**
	 * Returns the XML text of the node.
	 */
	public static String toString(Node node) {
		StringWriter sw = new StringWriter();
		new DOMWriter(new PrintWriter(sw)).print(node);
		return sw.toString();
	}

	/**
	 * Writes the node (for a Document, its document element) and flushes the writer.
	 */
	public void print(Node node) {
		if (node instanceof Document)
			node = ((Document)node).getDocumentElement();
		if (node != null)
			print(node, new HashMap());
		out.flush();
	}

	/**
	 * @param scope prefix ("" for the default namespace) to namespace URI
	 *   ("" for none) of the declarations written on the ancestors
	 */
	private void print(Node node, Map scope) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			printElement((Element)node, scope);
			break;
		case Node.TEXT_NODE:
			out.print(escape(node.getNodeValue(), false));
			break;
		case Node.CDATA_SECTION_NODE:
			// "]]>" cannot appear inside a CDATA section, so the section is split there
			out.print("<![CDATA[" + node.getNodeValue().replace("]]>", "]]]]><![CDATA[>") + "]]>");
			break;
		case Node.COMMENT_NODE:
			out.print("<!--" + node.getNodeValue() + "-->");
			break;
		case Node.ENTITY_REFERENCE_NODE:
			for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
				print(c, scope);
			break;
		}
	}

	private void printElement(Element e, Map scope) {
		NamedNodeMap attrs = e.getAttributes();
		Map inner = new HashMap(scope);
		Set own = new HashSet();
		// declarations made by the element's own attributes
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			String prefix = null;
			if (name.equals("xmlns"))
				prefix = "";
			else if (name.startsWith("xmlns:"))
				prefix = name.substring(6);
			if (prefix != null) {
				inner.put(prefix, attrs.item(i).getNodeValue());
				own.add(prefix);
			}
		}
		StringBuffer added = new StringBuffer();
		// an element created with createElementNS may need a declaration for its prefix
		if (e.getLocalName() != null)
			declare(e.getPrefix(), e.getNamespaceURI(), inner, own, added);
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr)attrs.item(i);
			if (a.getLocalName() != null && a.getPrefix() != null && a.getNamespaceURI() != null
					&& !a.getNamespaceURI().equals(XMLNS_NS))
				declare(a.getPrefix(), a.getNamespaceURI(), inner, own, added);
		}

		out.print("<" + e.getTagName());
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr)attrs.item(i);
			out.print(" " + a.getName() + "=\"" + escape(a.getValue(), true) + "\"");
		}
		out.print(added);
		Node child = e.getFirstChild();
		if (child == null) {
			out.print("/>");
			return;
		}
		out.print(">");
		for (; child != null; child = child.getNextSibling())
			print(child, inner);
		out.print("</" + e.getTagName() + ">");
	}

	/**
	 * Adds a declaration binding prefix to uri unless that binding is
	 * already in scope or an attribute of the element declares the prefix.
	 */
	private void declare(String prefix, String uri, Map inner, Set own, StringBuffer added) {
		if (prefix == null)
			prefix = "";
		if (uri == null)
			uri = "";
		String current = (String)inner.get(prefix);
		if (current == null)
			current = "";
		if (uri.equals(current) || own.contains(prefix) || prefix.equals("xml"))
			return;
		inner.put(prefix, uri);
		own.add(prefix);
		added.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix);
		added.append("=\"" + escape(uri, true) + "\"");
	}

	private static String escape(String s, boolean attribute) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"':
				if (attribute) sb.append("&quot;"); else sb.append(c);
				break;
			// kept as references so that parsing gives the same characters back
			case '\r': sb.append("&#13;"); break;
			case '\n':
				if (attribute) sb.append("&#10;"); else sb.append(c);
				break;
			case '\t':
				if (attribute) sb.append("&#9;"); else sb.append(c);
				break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
