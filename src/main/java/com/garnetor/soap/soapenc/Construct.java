/*
 * Wraps one DOM element of a SOAP-encoded body and serves both building and reading. When
 * building, the create methods append child elements, set xsi:type or SOAP-ENC:arrayType and bind
 * application data through the shared BodyConstruct; adding the same data object again turns the
 * first element into an independent multi-reference at body level via forceReference and returns
 * an href reference to it. When reading, navigation returns constructs with cType -1 that parse
 * lazily on the first accessor call, classifying the element as array, structure or reference and
 * resolving href targets through BodyConstruct.getIndependentConstruct. A non-null link marks a
 * reference, and most accessors then forward to the target.
 */
package com.garnetor.soap.soapenc;

import com.garnetor.dom.DOM;
import com.garnetor.soap.Constants;
import com.garnetor.soap.DemarshallException;
import com.garnetor.soap.Namespaces;
import com.garnetor.soap.SOAPConstruct;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.TypeInfo;

import org.apache.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class Construct implements SOAPConstruct
{
  private static Category debug = Category.getInstance("SoapEnc");
  
  /**
   * Kinds of construct; the value -1 additionally marks a construct not yet parsed from an
   * incoming element.
   */
  static final int CPrimitive = 0;
  static final int CStructure = 1;
  static final int CArray = 2;
  static final int CReference = 3;
  protected SOAPMessage message;

  protected SOAPConstruct parent;

  protected Element baseElement;

  protected Namespaces activeNS;

  /**
   * Application object bound by setData; at most one non-null value is ever stored.
   */
  protected Object data;

  protected int cType;

  /**
   * True when the element is a direct child of the body, so it can be an href target without being
   * moved.
   */
  protected boolean independent;

  protected BodyConstruct bodyConstruct;

  /**
   * Target of an href reference; when non-null this construct only owns the element carrying the
   * href and reads are forwarded here.
   */
  protected Construct link;

  protected Construct()
  {
  }

  /**
   * Passing -1 as cType defers classification to parse.
   */
  protected Construct(SOAPMessage message, SOAPConstruct parent,
      Element baseElement, int cType)
  {
    initConstruct(message, parent, baseElement, cType);
  }

  protected Construct(SOAPMessage message, SOAPConstruct parent,
      Element baseElement, Construct link)
  {
    initConstruct(message, parent, baseElement, CReference);
    this.link = link;
  }

  protected void initConstruct(SOAPMessage message, SOAPConstruct parent,
      Element baseElement, int cType)
  {
    this.message = message;
    this.parent = parent;
    this.baseElement = baseElement;
    // The namespace scope is built on the parent's scope, or on none for a root construct.
    activeNS = new Namespaces(parent == null ? null : parent.getNamespaces(),
        baseElement);
    this.cType = cType;
    data = null;
    independent = false;
    // The cast requires the message's body construct to be a BodyConstruct from this package.
    bodyConstruct = (BodyConstruct) message.getBodyConstruct();
    link = null;
  }

  private SOAPConstruct create(String name, String nsUri, String type,
      String tpUri, int cType, Object data)
  {
    SOAPConstruct c;
    Element elem;
    Document document;
    String prefix;
    boolean declare;
    
    debug.debug("Called 'create': name= '" + name + "' nsUri='" + 
      nsUri + "' type='" + type + "' tpUri='" + tpUri + "' cType " + cType);
      
    document = message.getDocument();
    prefix = null;
    if (nsUri == null)
      elem = document.createElement(name);
    else
    {
      // An unknown namespace gets a generated prefix that is declared on the new child; prefix is
      // reset to null when an existing one is reused so only new prefixes are declared.
      prefix = activeNS.getPrefix(nsUri);
      declare = false;
      if (prefix == null)
      {
        declare = true;
        prefix = activeNS.generatePrefix();
      }
      elem = document.createElementNS(nsUri, prefix + ":" + name);
      if (!declare)
        prefix = null;
    }
    // A null data object never matches, so children without data are always built new.
    c = bodyConstruct.getConstructForData(data);
    if (c == null)
    {
      debug.debug("Creating as new construct");
      baseElement.appendChild(elem);
      c = new Construct(message, this, elem, cType);
      if (prefix != null)
        c.setNamespace(prefix, nsUri);
      c.setType(type, tpUri);
      try
      {
        c.setData(data);
      }
      catch (DemarshallException e)
      {
        // This shouldn't happen
        debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message",
            e);
      }
      return c;
    }
    else
    {
      debug.debug("Creating as reference");
      TypeInfo ti = null;
      try
      {
        ti = c.getType();
      }
      catch (DemarshallException e)
      {
        // This shouldn't happen
        debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message",
            e);
      }
      // Reuse as a reference is refused with null when the kind differs, or both sides name a type
      // and the names differ, or both also name a type URI and those differ; a struct of type
      // Point cannot refer to data first added as an array or as type Line.
      if ((cType != ((Construct) c).cType)
          || ((type != null) && (ti != null)
              && (ti.getType() != null)
              && ((!type.equals(ti.getType()))
              || ((tpUri != null) && (ti.getUri() != null) 
              && (!tpUri.equals(ti.getUri()))))))
        return null;
      baseElement.appendChild(elem);
      // For example, adding object d a second time gives the first element an id such as id0,
      // moves it under the body if it was nested, and appends here an element carrying href=#id0.
      c = ((Construct) c).createReference(elem);
      if (prefix != null)
        c.setNamespace(prefix, nsUri);
      return c;
    }
  }

  public SOAPConstruct createStruct(String name, String nsUri, String type,
      String tpUri, Object data)
  {
    // Only structures and arrays accept children.
    if ((cType != CStructure) && (cType != CArray))
      return null;
    return create(name, nsUri, type, tpUri, CStructure, data);
  }
  
  public SOAPConstruct createNode(Node node)
  {
    // A null node yields a construct with no element.
    if (node == null)
      return new Construct(message, this, null, CPrimitive);
  
    if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      baseElement.appendChild(node);
      return new Construct(message, this, (Element)node, CPrimitive);
    }
    else if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      // An attribute is set on this element, and the returned construct wraps this same element;
      // other node kinds give null.
      baseElement.setAttributeNode((Attr)node);
      return new Construct(message, this, baseElement, CPrimitive);
    }
    return null;
  }

  public SOAPConstruct createArray(String name, String nsUri, String type,
      String tpUri, Object data)
  {
    // An array also needs a type, which becomes its SOAP-ENC:arrayType.
    if ((cType != CStructure) && (cType != CArray) || (type == null))
      return null;
    return create(name, nsUri, type, tpUri, CArray, data);
  }

  public SOAPConstruct createPrimitive(String name, String nsUri, String type,
      String tpUri, String value, Object data)
  {
    SOAPConstruct c;

    if ((cType != CStructure) && (cType != CArray))
      return null;
    c = create(name, nsUri, type, tpUri, CPrimitive, data);
    try
    {
      // A reference has no value of its own; the text stays on the target.
      if ((c != null) && !c.isReference())
        c.setValue(value);
    }
    catch (DemarshallException e)
    {
      // This shouldn't happen
      debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message",
          e);
    }
    return c;
  }

  /**
   * Returns null when called on a reference, so an href never points at another href; the new
   * reference's parent is this target construct, not the caller.
   */
  protected SOAPConstruct createReference(Element elem)
  {
    String id;

    if (link != null)
      return null;
    forceReference();
    id = baseElement.getAttribute("id");
    elem.setAttribute("href", "#" + id);
    return new Construct(message, this, elem, this);
  }

  /**
   * Gives this construct an id and makes it independent. A nested element is moved to the end of
   * the body and replaced in place by a shallow placeholder holding only namespace declarations
   * and the href, and a reference construct for that placeholder is returned; an already
   * independent construct returns itself. A position attribute moves to the placeholder because it
   * describes the slot in the enclosing array.
   */
  public SOAPConstruct forceReference()
  {
    String id;

    if (link != null)
      return this;
    id = baseElement.getAttribute("id");
    if (id.length() == 0)
    {
      id = bodyConstruct.newId();
      baseElement.setAttribute("id", id);
    }
    if (!independent)
    {
      debug.debug("Making '" + baseElement.getTagName() + "' independent");
      SOAPConstruct par;
      SOAPConstruct body;
      Element e;
      String pos;
      
      pos = getPosition();
      // cloneNode(false) copies the tag and attributes but no children; id, xsi:type and the like
      // must not stay on the placeholder.
      e = (Element) (baseElement.cloneNode(false));
      // Remove all attributes; the attribute map shrinks with each removal
      NamedNodeMap nnm = e.getAttributes();
      while (nnm.getLength() > 0)
      {
        e.removeAttributeNode((Attr) (nnm.item(0)));
      }
      activeNS.setDeclaredNamespaces(e);
      e.setAttribute("href", "#" + id);
      ((Construct) parent).baseElement.replaceChild(e, baseElement);
      body = message.getBodyConstruct();
      ((Construct) body).baseElement.appendChild(baseElement);
      activeNS.setNamespacesExcept(body.getNamespaces(), baseElement);
      if (pos != null)
        baseElement.removeAttributeNS(Constants.SOAPENC_NS, "position");
      independent = true;
      par = parent;
      // From here on the parent is the body, matching where the element now lives.
      parent = body;
      Construct ref = new Construct(message, par, e, this);
      if (pos != null)
        ref.setPosition(pos);
      return ref;
    }
    else
    {
      return this;
    }
  }

  /**
   * Reads arrayType for arrays and xsi:type otherwise, splitting at the colon and resolving the
   * prefix: xsd:int gives type int in the URI bound to xsd. Without such an attribute, an element
   * in the XSD, XSD 2000/10 or SOAP-ENC namespace takes its local name as type, so SOAP-ENC:string
   * gives string; otherwise null.
   */
  public TypeInfo getType() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return link.getType();
    String t;
    if (cType == CArray)
      t = baseElement.getAttributeNS(Constants.SOAPENC_NS, "arrayType");
    else
      t = baseElement.getAttributeNS(Constants.XSI_NS, "type");
    if ((t != null) && (t.length() != 0))
    {
      int i;

      if ((i = t.indexOf(':')) != -1)
        return new TypeInfo(t.substring(i + 1), activeNS.getUri(t.substring(0,
            i)));
      else
      {
        // No prefix: the type is taken from the default namespace
        return new TypeInfo(t, activeNS.getUri(""));
      }
    }
    String uri = baseElement.getNamespaceURI();
    if (uri != null)
    {
      if (uri.equals(Constants.XSD_NS))
        return new TypeInfo(baseElement.getLocalName(), Constants.XSD_NS);
      if (uri.equals(Constants.XSD_200010_NS))
        return new TypeInfo(baseElement.getLocalName(), Constants.XSD_200010_NS);
      if (uri.equals(Constants.SOAPENC_NS))
        return new TypeInfo(baseElement.getLocalName(), Constants.SOAPENC_NS);
    }
    return null;
  }

  /**
   * Strips the last bracket group of an array type: int[3] gives int and int[][2] gives int[];
   * non-arrays return the type unchanged.
   */
  public String getComponentType() throws DemarshallException
  {
    String type = getType().getType();
    if (isArray())
    {
      int i = type.lastIndexOf('[');
      if (i != -1)
        return type.substring(0, i);
    }
    return type;
  }

  /**
   * Ignored for a null type and on references. A tpUri becomes an existing or new prefix, with no
   * colon when that prefix is empty, so type int in the XSD namespace may be written as xsd:int.
   */
  public void setType(String type, String tpUri)
  {
    String prefix;

    if ((type != null) && (link == null))
    {
      String typeString;
      if (tpUri == null)
        typeString = type;
      else
      {
        prefix = activeNS.getOrCreatePrefix(tpUri);
        if (!"".equals(prefix))
          prefix = prefix + ":";
        typeString = prefix + type;
      }
      if (cType == CArray)
        baseElement.setAttributeNS(Constants.SOAPENC_NS, "SOAP-ENC:arrayType",
            typeString);
      else
        baseElement.setAttributeNS(Constants.XSI_NS, "xsi:type", typeString);
    }
  }

  public String getPosition()
  {
    String s = baseElement.getAttributeNS(Constants.SOAPENC_NS, "position");
    if ((s == null) || (s.length() == 0))
      return null;
    else
      return s;
  }

  public void setPosition(String position)
  {
    baseElement.setAttributeNS(Constants.SOAPENC_NS, "SOAP-ENC:position",
        position);
  }

  public String getOffset() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return link.getOffset();
    String s = baseElement.getAttributeNS(Constants.SOAPENC_NS, "offset");
    if ((s == null) || (s.length() == 0))
      return null;
    else
      return s;
  }

  public void setOffset(String offset)
  {
    if (link == null)
      baseElement.setAttributeNS(Constants.SOAPENC_NS, "SOAP-ENC:offset",
          offset);
  }

  /**
   * Only the exact value true counts as null.
   */
  public boolean isNull() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return link.isNull();
    String v = baseElement.getAttributeNS(Constants.XSI_NS, "null");
    if ((v != null) && (v.equals("true")))
      return true;
    else
      return false;
  }

  public void setNull()
  {
    if (link == null)
      baseElement.setAttributeNS(Constants.XSI_NS, "xsi:null", "true");
  }

  public Object getData() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return link.getData();
    return data;
  }

  /**
   * Stores data only the first time a non-null object is given and registers it with the body, so
   * a later create with the same object becomes a reference; on a reference the call goes to the
   * target.
   */
  public void setData(Object data) throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      link.setData(data);
    else
    {
      if ((this.data == null) && (data != null))
      {
        this.data = data;
        bodyConstruct.putConstructForData(this, data);
      }
    }
  }

  public String getValue() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return link.getValue();
    if (cType != CArray)
      return DOM.getElementText(baseElement);
    else
      return null;
  }

  /**
   * A null value marks the element xsi:null; otherwise text is appended only to a non-reference
   * primitive, so a second call adds text rather than replacing it.
   */
  public void setValue(String value)
  {
    if (value == null)
      setNull();
    else
    {
      if ((cType == CPrimitive) && (link == null))
        baseElement.appendChild(message.getDocument().createTextNode(value));
    }
  }

  public String getNamespacePrefix(String nsUri)
  {
    return activeNS.getPrefix(nsUri);
  }

  public void setNamespace(String nsPrefix, String nsUri)
  {
    activeNS.declarePrefix(nsPrefix, nsUri);
  }

  public Namespaces getNamespaces()
  {
    return activeNS;
  }

  public boolean isReference() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return true;
    else
      return false;
  }

  public boolean isArray() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return link.isArray();
    if (cType == CArray)
      return true;
    else
      return false;
  }

  public String getName()
  {
    String n = baseElement.getLocalName();
    if (n == null)
      return baseElement.getTagName();
    else
      return n;
  }

  public Node getNode()
  {
    return baseElement;
  }

  public String getNamespaceURI()
  {
    return baseElement.getNamespaceURI();
  }

  /**
   * Returns the first direct child element whose local name, or tag name when no local name
   * exists, equals name and, when nsUri is given, whose namespace matches; each call returns a new
   * unparsed construct.
   */
  public SOAPConstruct getConstructByName(String name, String nsUri)
      throws DemarshallException
  {
    Node n;
    String elName;

    if (cType == -1)
      parse();
    if (link != null)
      return link.getConstructByName(name, nsUri);
    debug.debug("Searching for element '" + name + "' nsUri='" + nsUri + 
      "' in element '" + baseElement.getTagName() + "'");
    n = baseElement.getFirstChild();
    while (n != null)
    {
      if (n.getNodeType() == Node.ELEMENT_NODE)
      {
        elName = n.getLocalName();
        if (elName == null)
          elName = ((Element) n).getTagName();
        if ((elName != null) && (elName.equals(name))
            && ((nsUri == null) || (nsUri.equals(n.getNamespaceURI()))))
        {
          break;
        }
      }
      n = n.getNextSibling();
    }
    if (n != null)
      return new Construct(message, this, (Element) n, -1);
    else
      return null;
  }

  /**
   * Iteration starts at the first child element of this construct, or of the target for a
   * reference; continue with getNextConstruct on each result until it returns null.
   */
  public SOAPConstruct getFirstConstruct() throws DemarshallException
  {
    if (cType == -1)
      parse();
    if (link != null)
      return link.getFirstConstruct();
    return getNextConstruct(null);
  }

  /**
   * Moves to the next sibling element and copies the independent flag, since siblings of a
   * body-level construct are body-level too. It neither parses nor follows link, because it walks
   * around this element rather than the target's children.
   */
  public SOAPConstruct getNextConstruct() throws DemarshallException
  {
    SOAPConstruct c;

    c = getNextConstruct(baseElement);
    if (c != null)
      ((Construct) c).independent = independent;
    return c;
  }

  private SOAPConstruct getNextConstruct(Element n) throws DemarshallException
  {
    Element e;

    e = getNextElement(n);
    if (e != null)
    {
      // A sibling shares this construct's parent; a first child, found when n is null, gets this
      // construct as parent.
      if ((parent != null) && (n != null))
        return new Construct(message, parent, e, -1);
      else
        return new Construct(message, this, e, -1);
    }
    else
      return null;
  }

  /**
   * Skips text, comment and other non-element nodes; a null prev starts from the first child.
   */
  protected Element getNextElement(Element prev)
  {
    Node n;

    n = prev;
    do
    {
      if (n == null)
        n = baseElement.getFirstChild();
      else
        n = n.getNextSibling();
      if (n == null)
        return null;
    } while (n.getNodeType() != Node.ELEMENT_NODE);
    return (Element) n;
  }

  /**
   * Classifies an element once: without href it is an array if arrayType is non-empty and a
   * structure otherwise, with its namespace declarations loaded; an href must be a #id fragment
   * and resolves to a body-level construct. Direct children of the body are then flagged
   * independent and their id recorded, so later hrefs find them without scanning.
   */
  protected void parse() throws DemarshallException
  {
    String ref, id;

    if (cType != -1)
      return;
    ref = baseElement.getAttribute("href");
    // Parsing never yields CPrimitive; simple values are classified as structures.
    if (ref.length() == 0)
    {
      if ((baseElement.getAttributeNS(Constants.SOAPENC_NS, "arrayType") != null)
          && (!baseElement.getAttributeNS(Constants.SOAPENC_NS, "arrayType")
              .equals("")))
        cType = CArray;
      else
        cType = CStructure;
      activeNS.load();
    }
    else
    {
      cType = CReference;
      if (ref.charAt(0) != '#')
        throw new DemarshallException(
            "Reference is not relative (href does not contain '#'");
      ref = ref.substring(1);
      link = (Construct) bodyConstruct.getIndependentConstruct(ref);
      if (link == null)
        throw new DemarshallException("Referred construct not found (href='"
            + ref + "')");
    }
    if (parent == bodyConstruct)
    {
      independent = true;
      id = baseElement.getAttribute("id");
      if (id.length() != 0)
        bodyConstruct.putConstructForId(this, id);
    }
  }
}
