package com.garnetor.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Class used to support XML Namespaces in SOAP XML Processing.
 * It supports caching of prefix/URI pairs and also dealing with
 * nested namespace scope. Instances use DOM2 algorithm to look
 * for prefix or URI. An instance of this class is created for
 * each element and is chained to instance of parent element.
 * To bind new prefix to a URI, use #declarePrefix.
 *
 * @see Element
 */
public class Namespaces
{
    private static Category debug = Category.getInstance("SOAP.NS");

    private Namespaces parent;
    private Element element;
    /**
     * Lookups go both ways. Mapping a second prefix to the same URI replaces the reverse entry, so
     * getPrefix returns the latest one.
     */
    private Map prefixToUri;
    private Map uriToPrefix;
    /**
     * Only the root instance's counter is ever advanced, which keeps generated prefixes unique
     * across the whole chain.
     */
    private int prefixNum;

    /**
     * Constructor for creation of Namespaces instance for one element.
     * @param parent parent namespace
     * @param element the Element
     */
    public Namespaces(Namespaces parent, Element element)
    {
	if (element != null)
	    debug.debug("Creating Namespaces instance for element '"+
			element.getTagName()+"'");
	
	this.parent = parent;
	this.element = element;
	prefixToUri = new HashMap();
	uriToPrefix = new HashMap();

	prefixNum = 0;
    }

    /**
     * Initialize namespace context from element attributes.
     */
    public void load()
    {
	debug.debug("Loading namespaces from element "+element+
		    " - parent is "+(parent != null ? parent.element : null));
	NamedNodeMap nnm = element.getAttributes();
	for(int i = 0; i < nnm.getLength(); i++){
	    Attr a = (Attr)nnm.item(i);
	    String ln = a.getLocalName();
	    String uri = a.getNamespaceURI();
	    // Without namespace awareness the local name is null, so the full attribute name is used.
	    if (ln == null) ln = a.getName(); // is not namespace aware

	    // Only a literal "xmlns" attribute declares the default namespace, stored under the empty
	    // prefix.
	    if (ln.equals("xmlns")) // namespace declaration for default URI
		map("", a.getValue());
	    else if (uri != null && uri.equals(Constants.XMLNS_NS)) // namespace declaration with binding to prefix
		map(ln, a.getValue());
	}
    }

    /**
     * Declare new prefix to be bound to the URI.
     * @param prefix to be bound to the URI
     * @param uri URI
     */
    public void declarePrefix(String prefix, String uri)
    {
	// write namespace to the element as an attribute
	if (prefix.length() == 0)
	    element.setAttributeNS(Constants.XMLNS_NS, "xmlns", uri);
	else
	    element.setAttributeNS(Constants.XMLNS_NS, "xmlns:"+prefix, uri);

	// Caching after writing keeps the attribute and the lookup maps in step.
	map(prefix, uri);
    }

    /**
     * Creates a cache entry for prefix/uri pair
     *
     * @param prefix to be bound to the URI
     * @param uri URI
     * @see java.util.Map
     */
    private void map(String prefix, String uri)
    {
	debug.debug("Creating new mapping '"+prefix+"' as '"+uri+"'");
	prefixToUri.put(prefix, uri);
	uriToPrefix.put(uri, prefix);
    }

    /**
     * Sets all declared namespaces as attributes of given element.
     * @param e Element that will contain set namespaces.
     *
     * @see Element
     */
    public void setDeclaredNamespaces(Element e)
    {
	Iterator prefixes = prefixToUri.keySet().iterator();
	while(prefixes.hasNext()){
	    String prefix = (String)prefixes.next();
	    if (prefix.length() == 0)
		e.setAttributeNS(Constants.XMLNS_NS, "xmlns", getUri(prefix));
	    else
		e.setAttributeNS(Constants.XMLNS_NS, "xmlns:"+prefix, getUri(prefix));
	}
    }

    /**
     * Sets all declared namespaces except those which are contained in
     * given namespaces context.
     * @param ns namespce context that shoud not be saved
     * @param e Element that will contain set namespaces.
     *
     * @see Namespaces, Element
     */
    public void setNamespacesExcept(Namespaces ns, Element e)
    {
	// Writes this scope and each ancestor until ns is reached. If ns is not an ancestor, every
	// level up to the root is written.
	if (ns != this){ // skip our own defined namespaces
	    setDeclaredNamespaces(e);
	    if (parent != null)
		parent.setNamespacesExcept(ns, e);
	}
    }


    /**
     * Finds URI connected to a prefix
     * @param prefix prefix to be dissolved
     * @return URI string
     */
    public String getUri(String prefix)
    {
	debug.debug("Get URI for prefix '"+prefix+"' at "+element);
	// The nearest scope wins. The result is null only if no ancestor binds the prefix.
	String uri = (String)prefixToUri.get(prefix.intern());
	if (uri == null && parent != null)
	    return parent.getUri(prefix);
	return uri;
    }

    /**
     * Finds prefix that was connected to given URI
     * @param uri URI to find prefix for
     * @return prefix string
     */
    public String getPrefix(String uri)
    {
	debug.debug("Get prefix for URI '"+uri+"' at "+element);
	String prefix = (String)uriToPrefix.get(uri.intern());
	if (prefix == null && parent != null)
	    return parent.getPrefix(uri);
	return prefix;
    }

    /**
     * Works as getPrefix, except it creates new prefix if none is found
     * @param uri URI to find prefix for
     * @return prefix string
     */
    public String getOrCreatePrefix(String uri)
    {
	String prefix = getPrefix(uri);
	if (prefix == null){
	    // The prefix is numbered at the root but declared on this element. For example, the first
	    // two calls give "ns0" and then "ns1".
	    prefix = generatePrefix();
	    declarePrefix(prefix, uri);
	}
	return prefix;
    }

    /**
     * Generates new unused prefix at topmost element
     * @return string containing a new prefix
     */
    public String generatePrefix()
    {
	if (parent == null)
	    return "ns"+(prefixNum++);
	return parent.generatePrefix();
    }
}
