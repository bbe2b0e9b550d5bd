package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is an internal parser that reads in
 * a services XML tree and
 * constructs a service object with it.
 */
public class InternalParser extends Service {

  // A map of port names to maps of method names to MethodInfo, for lookups
  private Map ports;

  /**
   * @param documentUri the URI of the XML file parsed
   * @param document the XML tree, from the document root node
   * @param sr A serialization repository to use in deserialization
   */
  public InternalParser(URL documentUri, Document document, JavaSerializationRepository sr) throws ServiceParsingException {
    super(documentUri, sr);

    Element element = document.getDocumentElement();
    String portName, methodName;
    CrunchedSchema cs;
    Map serviceMap;

    if(!element.getTagName().equals("services"))
      throw new ServiceParsingException("<services> element not found");

    ports = new HashMap();

    element = DOM.getFirstChildElement(element);
    while (element != null) {
      serviceMap = new HashMap();
      portName = element.getTagName();
      Element e = DOM.getFirstChildElement(element);
      while (e != null) {
        methodName = e.getTagName();
        killNonElements(e);
        cs = new CrunchedSchema(e);
        serviceMap.put(methodName, new MethodInfo(methodName, portName, new String[] {e.getAttribute("address")}, e.getAttribute("action"), cs));
        e = DOM.getNextSiblingElement(e);
      }
      ports.put(portName, serviceMap);
      element = DOM.getNextSiblingElement(element);
    }
  }

  // recursively removes all child nodes that are not elements
  private void killNonElements(Element element) {
    if (element != null) {
      Node n, c = element.getFirstChild();
      while (c != null) {
        n = c.getNextSibling();
        if (c.getNodeType() != Node.ELEMENT_NODE) {
          element.removeChild(c);
        }
        else {
          killNonElements((Element)c);
        }
        c = n;
      }
    }
  }

  /**
   * Retrieves the method in this service with the specified method and port name.
   * If there is no method matching, this method returns null.
   *
   * @param port The port name to look for, or <code>null</code>
   * to search all ports (the first match is returned).
   * @param name The method name to look for
   * @param SOAPAction The SOAPAction of the request
   */
  public Method getMethod(String port, String name, String SOAPAction) {
    if(port == null) {
      // port not specified - search all known ports
      String[] portList = getPorts();
      Method m;
      for (int i = 0 ; i < portList.length ; i++) {
        if((m = getMethod(portList[i], name, SOAPAction)) != null)
          return m;
      }
      return null;
    }

    // get the methods of this port; use them if there are any
    Map methods = (Map)ports.get(port);
    if(methods != null) {
      // is the method present in this port?
      MethodInfo mi = (MethodInfo)methods.get(name);
      if(mi != null)
        return new Method(mi, sr);
    }
    // nothing found
    return null;
  }

  public boolean hasPort(String port) {
    return ports.containsKey(port);
  }

  /**
   * Returns the list of port names contained
   * in the service.
   *
   * @return An array of port names contained in this service
   */
  public String[] getPorts() {
    return (String[])ports.keySet().toArray(new String[0]);
  }

  /**
   * Returns a list of the methods contained in the
   * specified port, as "methodName:soapAction" strings.
   *
   * @param port The port name to get the methods from
   * @return A list of methods from the specified port.
   */
  public String[] getPortMethods(String port) {
    Map methods = (Map)ports.get(port);
    if(methods != null) {
      Collection values = methods.values();
      Iterator it = values.iterator();
      String result[] = new String[values.size()];
      for (int i = 0; it.hasNext(); i++) {
        MethodInfo mi = (MethodInfo)it.next();
        result[i] = mi.methodName + ":" + mi.soapAction;
      }
      return result;
    }
    else
      return new String[0];
  }

  /** Find the ID for the specified port.
   * @param port The port name we find the ID from
   * @return The ID for this port
   */
  public String getInterfaceID(String port) {
    return "#" + port;
  }
}
