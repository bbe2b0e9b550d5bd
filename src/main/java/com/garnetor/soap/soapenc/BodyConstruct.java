/*
 * Acts as the root of a SOAP-encoded body tree and as the registry shared by the Construct nodes
 * under it. When a message is built, init declares the encoding prefixes and the create methods
 * mark each top-level child as independent; dataToConstruct lets Construct.create spot an
 * application object added twice and emit an href reference instead. When a message is read, load
 * pulls in the existing namespace declarations, and idToConstruct, filled by Construct.parse,
 * resolves href targets by id. The value accessors do nothing because the body itself carries no
 * type, value or data.
 */
package com.garnetor.soap.soapenc;

import com.garnetor.soap.Constants;
import com.garnetor.soap.DemarshallException;
import com.garnetor.soap.Namespaces;
import com.garnetor.soap.SOAPBodyConstruct;
import com.garnetor.soap.SOAPConstruct;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.TypeInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BodyConstruct extends Construct implements SOAPBodyConstruct
{
  private static Category   debug = Category.getInstance("SoapEnc");
  /**
   * Maps an application data object to the construct first built for it; filled through
   * Construct.setData and read by Construct.create, so keys are compared with the objects' equals
   * and hashCode.
   */
  private Map               dataToConstruct;
  /**
   * Maps an id attribute value to a parsed independent construct; Construct.parse adds entries for
   * direct children of the body.
   */
  private Map               idToConstruct;
  private int               idNumber;

  public BodyConstruct()
  {
    dataToConstruct = new HashMap();
    idToConstruct = new HashMap();
    idNumber = 0;
  }

  /**
   * Used when building: besides the common setup it declares the SOAP-ENC, xsi and xsd prefixes in
   * the body's namespace scope and marks the body with the SOAP encoding style.
   */
  public void init(SOAPMessage message, Namespaces upperNS, Element baseElement)
  {
    initConstruct(message, upperNS, baseElement);
    activeNS.declarePrefix("SOAP-ENC", Constants.SOAPENC_NS);
    activeNS.declarePrefix("xsi", Constants.XSI_NS);
    activeNS.declarePrefix("xsd", Constants.XSD_NS);
    baseElement.setAttributeNS(Constants.SOAPENV_NS, "SOAP-ENV:encodingStyle",
        Constants.SOAPENC_STYLE);
  }

  /**
   * Used when reading: instead of declaring prefixes it loads the declarations already present on
   * the body element.
   */
  public void load(SOAPMessage message, Namespaces upperNS, Element baseElement)
  {
    initConstruct(message, upperNS, baseElement);
    activeNS.load();
  }

  /**
   * The inherited initConstruct builds namespaces from a null parent and reads bodyConstruct from
   * the message, so both are overwritten afterwards: bodyConstruct must be this object and
   * activeNS must chain to the enclosing scope given as upperNS.
   */
  private void initConstruct(SOAPMessage message, Namespaces upperNS,
      Element baseElement)
  {
    initConstruct(message, null, baseElement, CStructure);
    bodyConstruct = this;
    activeNS = new Namespaces(upperNS, baseElement);
  }

  public SOAPConstruct createMethod(String name, String nsUri)
  {
    return createStruct(name, nsUri, null, null, null);
  }

  /**
   * Children created directly under the body are independent, so a later forceReference only adds
   * an id instead of moving the element; a null result means the data was already bound to an
   * incompatible construct.
   */
  public SOAPConstruct createStruct(String name, String nsUri, String type,
      String tpUri, Object data)
  {
    SOAPConstruct c = super.createStruct(name, nsUri, type, tpUri, data);
    if (c != null)
      ((Construct) c).independent = true;
    return c;
  }

  public SOAPConstruct createArray(String name, String nsUri, String type,
      String tpUri, Object data)
  {
    SOAPConstruct c = super.createArray(name, nsUri, type, tpUri, data);
    if (c != null)
      ((Construct) c).independent = true;
    return c;
  }

  public SOAPConstruct createPrimitive(String name, String nsUri, String type,
      String tpUri, String value, Object data)
  {
    SOAPConstruct c = super
        .createPrimitive(name, nsUri, type, tpUri, value, data);
    if (c != null)
      ((Construct) c).independent = true;
    return c;
  }

  public SOAPConstruct createReference(Element elem)
  {
    return null;
  }

  public TypeInfo getType()
  {
    return null;
  }

  public void setType(String type, String tpUri)
  {
  }

  public String getPosition()
  {
    return null;
  }

  public void setPosition(String position)
  {
  }

  public String getOffset()
  {
    return null;
  }

  public void setOffset(String offset)
  {
  }

  public Object getData()
  {
    return null;
  }

  public void setData(Object data)
  {
  }

  public String getValue()
  {
    return null;
  }

  public void setValue(String value)
  {
  }

  protected void parse() throws DemarshallException
  {
  }

  SOAPConstruct getConstructForData(Object d)
  {
    if (d != null)
      return (SOAPConstruct) (dataToConstruct.get(d));
    else
      return null;
  }

  void putConstructForData(SOAPConstruct c, Object d)
  {
    if (d != null)
      dataToConstruct.put(d, c);
  }

  SOAPConstruct getConstructForId(String id)
  {
    return (SOAPConstruct) (idToConstruct.get(id));
  }

  void putConstructForId(SOAPConstruct c, String id)
  {
    idToConstruct.put(id, c);
  }

  /**
   * Checks the id map first; on a miss it scans only the direct child elements of the body and
   * returns a fresh unparsed construct (cType -1), which registers itself when parsed because its
   * parent is this body. Nested elements with that id are never found, and a miss throws instead
   * of returning null.
   */
  SOAPConstruct getIndependentConstruct(String id) throws DemarshallException
  {
    SOAPConstruct c = getConstructForId(id);
    if (c == null)
    {
      Node n = baseElement.getFirstChild();
      while (n != null)
      {
        if ((n.getNodeType() == Node.ELEMENT_NODE)
            && ((Element) n).getAttribute("id").equals(id))
          return new Construct(message, this, (Element) n, -1);
        n = n.getNextSibling();
      }
      throw new DemarshallException("Independent element with ID '" + id
          + "' not found");
    }
    else
      return c;
  }

  /**
   * Yields id0, id1, id2 and so on, unique within one body.
   */
  String newId()
  {
    return "id" + (idNumber++);
  }
}
