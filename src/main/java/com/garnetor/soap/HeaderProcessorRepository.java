package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class manages a repository of header processors, for use by the GenericAdaptor.
 * It associates each header (name and namespace), optionally within a port and
 * service, with the name of a Java class processing it.
 * <p>
 * The generic adaptor calls this class in two contexts: <i>incoming</i> and <i>outgoing</i>
 * messages. Incoming message headers are processed and then checked by the message;
 * for outgoing messages the response headers declared by the method are processed.
 */
public class HeaderProcessorRepository {
    private static Category debug = Category.getInstance("SOAP.HPRepo");

    private Map headers;
    private Map outProcessors;
    private Map inProcessors;

    private static Class[] inProcessorParamTypes = {
        SOAPMessage.class,
        org.w3c.dom.Element.class,
        String.class, String.class,
        Object.class};
    private static Class[] outProcessorParamTypes = {
        SOAPMessage.class,
        String.class, String.class,
        Object.class};

  /**
   * The HeaderProcessorRepository constructor.
   */
    public HeaderProcessorRepository() {
        headers = new HashMap();
        outProcessors = new Hashtable();
        inProcessors = new Hashtable();
    }

    /**
     * Creates a new header processor repository and loads data
     * into it from a specified DOM element.
     * @param config A DOM element to fill our repository with
     * @see #HeaderProcessorRepository(String)
     **/
    public HeaderProcessorRepository (Element config) {
        this();
        load(config);
    }

    /**
     * Creates a new header processor repository and loads data
     * into it from a specified URI. <code>null</code> is valid.
     * <p>
     * If the URI is not valid, no parsing error is thrown.
     * @param configUri The URI for the configuration content
     * @see #HeaderProcessorRepository(Element)
     **/
    public HeaderProcessorRepository (String configUri) {
        this();
        load(configUri);
    }

  /**
   * Loads configuration data from a specified URI.
   * <p>
   * If the URI is not valid, no parsing error is thrown.
   * @param uri The URI to load config file from
   * @see com.garnetor.dom.DOM#loadDocument(String,boolean)
   * @see #load(Element)
   **/
    public void load(String uri) {
        try {
            if(uri == null)
                return;
            // Do the real work
            load(DOM.loadDocument(uri, true).getDocumentElement());
        }
        catch (Exception e) {
            debug.debug("Error reading config file: " + e.getClass() + ": " + e.getMessage());
        }
    }

  /**
   * Registers the processors described by a DOM element.
   * @param config the DOM tree to load from
   */
    public synchronized void load(Element config) {
        if(config == null)
            return;

        debug.debug("Creating header processor repository from DOM");

        // Process XML to create the records
        Element port = DOM.getFirstChildElement(config), service;
        String portName;
        while(port != null) {
            if(port.getTagName().equals("port")) {
                portName = port.getAttribute("name");
                if(portName.length() == 0)
                    portName = null;

                service = DOM.getFirstChildElement(port);
                while(service != null) {
                    if(service.getTagName().equals("service")) {
                        String serviceName = service.getAttribute("name");
                        if(serviceName.length() == 0)
                            serviceName = null;

                        Element processor = DOM.getFirstChildElement(service);
                        while (processor != null) {
                            if (processor.getTagName().equals("processor")) {
                                String processorName = processor.getAttribute("name");

                                String headerName = processor.getAttribute("header");

                                String headerNS = processor.getAttribute("headerNS");
                                if(headerNS.length() == 0)
                                    headerNS = null;

                                // Add this entry
                                registerProcessor(headerName, headerNS, portName, serviceName, processorName);
                            }
                            processor = DOM.getNextSiblingElement(processor);
                        }
                    }
                    service = DOM.getNextSiblingElement(service);
                }
            }
            port = DOM.getNextSiblingElement(port);
        }
    }

    /**
     * Stores this header processor repository into the specified element.
     * @param root Root element to write configuration into
     */
    public synchronized void store(Element root) {
        debug.debug("Storing header processor repository to DOM");

        Document document = root.getOwnerDocument();
        Map portMap = new HashMap();
        Map.Entry headerEntry, headerNSEntry, serviceEntry, portEntry;
        Map serviceMap;
        List processorList;
        Iterator it1, it2, it3;
        for(it1 = headers.entrySet().iterator() ; it1.hasNext();) {
            headerEntry = (Map.Entry)it1.next();
            for(it2 = ((Map)headerEntry.getValue()).entrySet().iterator() ; it2.hasNext();) {
                headerNSEntry = (Map.Entry)it2.next();
                for(it3 = ((Map)headerNSEntry.getValue()).entrySet().iterator() ; it3.hasNext();) {
                    portEntry = (Map.Entry)it3.next();
                    for(Iterator it4 = ((Map)portEntry.getValue()).entrySet().iterator() ; it4.hasNext();) {
                        serviceEntry = (Map.Entry)it4.next();

                        serviceMap = (Map)portMap.get(portEntry.getKey());
                        if(serviceMap == null) {
                            portMap.put(portEntry.getKey(), serviceMap = new HashMap());
                        }
                        processorList = (List)serviceMap.get(serviceEntry.getKey());
                        if(processorList == null) {
                            serviceMap.put(serviceEntry.getKey(), processorList = new ArrayList());
                        }

                        processorList.add(new String[]{(String)headerEntry.getKey(),
                                                       (String)headerNSEntry.getKey(),
                                                       (String)serviceEntry.getValue()});
                    }
                }
            }
        }

        for(Iterator pi = portMap.entrySet().iterator() ; pi.hasNext();) {
            Element portEl, serviceEl, processorEl;
            portEntry = (Map.Entry)pi.next();
            portEl = document.createElement("port");
            if(portEntry.getKey() != null)
                portEl.setAttribute("name", (String)portEntry.getKey());
            root.appendChild(portEl);

            for(Iterator si = ((Map)portEntry.getValue()).entrySet().iterator() ; si.hasNext();) {
                serviceEntry = (Map.Entry)si.next();
                serviceEl = document.createElement("service");
                if(serviceEntry.getKey() != null)
                    serviceEl.setAttribute("name", (String)serviceEntry.getKey());
                portEl.appendChild(serviceEl);

                List list = (List)serviceEntry.getValue();
                String[] val;
                for(int i = 0 ; i < list.size() ; i++) {
                    val = (String[])list.get(i);
                    processorEl = document.createElement("processor");
                    processorEl.setAttribute("name", val[2]);
                    processorEl.setAttribute("header", val[0]);
                    if(val[1] != null)
                        processorEl.setAttribute("headerNS", val[1]);
                    serviceEl.appendChild(processorEl);
                }
            }
        }
    }

    /**
     * Register a processor for a given header.
     * @see #registerProcessor(String,String,String,String,String)
     * @param headerName The name of this header
     * @param headerNS The namespace of this header
     * @param processorClassName The name of the class to execute for this header
     */
    public void registerProcessor(String headerName, String headerNS, String processorClassName) {
        registerProcessor(headerName, headerNS, null, null, processorClassName);
    }

    /**
     * Register a processor for a given header and context.
     * The context is defined by a port name and a service name.
     * You can use <code>null</code> for any of these values.
     * @param headerName The name of this header
     * @param headerNS The namespace of this header
     * @param port The port name to register the processor under, or <code>null</code>.
     * @param serviceName The service name to register the processor under, or <code>null</code>.
     * @param processorClassName The name of the class to execute for this header
     */
    public synchronized void registerProcessor(String headerName, String headerNS, String port, String serviceName, String processorClassName) {
        debug.debug("Registering header processor: header='" + headerName + "' NS='" + headerNS
                    + "' port='" + port + "' service='" + serviceName + "' processor='" + processorClassName + "'");
        Map portMap, serviceMap, headerNSMap;
        headerNSMap = (Map)headers.get(headerName);
        if(headerNSMap == null)
            headers.put(headerName, headerNSMap = new HashMap());
        portMap = (Map)headerNSMap.get(headerNS);
        if(portMap == null)
            headerNSMap.put(headerNS, portMap = new HashMap());
        serviceMap = (Map)portMap.get(port);
        if (serviceMap == null)
            portMap.put(port, serviceMap = new HashMap());

        serviceMap.put(serviceName, processorClassName);
    }

    /**
     * Retrieves a processor for a given header and context.
     * The context is defined by a port name and a service name.
     * You can use <code>null</code> for any of these values. If no
     * processor is registered for the exact context, less specific
     * contexts are tried.
     * @see #registerProcessor(String,String,String,String,String)
     * @param headerName The name of this header
     * @param headerNS The namespace of this header
     * @param port The port name to look the processor up under, or <code>null</code>.
     * @param serviceName The service name to look the processor up under, or <code>null</code>.
     * @return The name of the processor matching the piece of data, or <code>null</code>
     * if no such processor could be found.
     */
    public synchronized String getProcessor(String headerName, String headerNS, String port, String serviceName) {
        debug.debug("Looking for header processor: header='" + headerName + "' NS='" + headerNS
                    + "' port='" + port + "' service='" + serviceName + "'");
        Map portMap, serviceMap, headerNSMap;
        String result = null;
        headerNSMap = (Map)headers.get(headerName);
        if(headerNSMap != null) {
            portMap = (Map)headerNSMap.get(headerNS);
            if(portMap != null) {
                serviceMap = (Map)portMap.get(port);
                if (serviceMap != null)
                    result = (String)serviceMap.get(serviceName);
            }
        }
        // TRY AGAIN WITH LESS SPECIFIC SERVICE
        if(result == null) {
            if (serviceName != null)
                result = getProcessor(headerName, headerNS, port, null);
            else if (port != null)
                // TRY AGAIN WITH LESS SPECIFIC PORT
                result = getProcessor(headerName, headerNS, null, null);
        }
        debug.debug("Result is '" + result + "'");
        return result;
    }

    /**
     * Processes headers present in the incoming message.
     * Call the methods registered to perform the processing.
     * Then lets the message check its headers.
     * @param method The method which received the message; its port and
     * name are used to look processors up.
     * @param msg The incoming message
     * @param target The target object to process headers on
     * @exception HeaderProcessingException If header processing fails.
     */
    public void processIncoming(Method method, SOAPMessage msg, Object target) throws HeaderProcessingException, DemarshallException {
        debug.debug("Processing incoming message headers");
        String serviceName = method.getName();
        String portName = method.getPortName();
        String lname, nsname;

        Object[] params = new Object[5];
        params[0] = msg;
        params[4] = target;

        // first process the request headers declared by the method
        String[] reqHeaders = method.getRequestHeaders();
        for(int i = 0 ; i < reqHeaders.length ; i += 2) {
            params[1] = msg.getHeaderMember(reqHeaders[i], reqHeaders[i + 1]);
            params[2] = reqHeaders[i];
            params[3] = reqHeaders[i + 1];

            invokeProcessor(getProcessor(reqHeaders[i], reqHeaders[i+1], portName, serviceName), params, false);
        }

        // we process the contents of the <header>
        Element hdrElement = msg.getHeaderElement();
        Element hdr;
        Map notProcessed = new HashMap();

        while(true) {
            // find an element that we haven't processed previously
            hdr = msg.getFirstHeaderMember();
            while (hdr != null && notProcessed.containsKey(hdr))
                hdr = msg.getNextHeaderMember(hdr);

            if(hdr == null)
                break;
            // find the LN and NS for this header
            lname = hdr.getLocalName();
            nsname = hdr.getNamespaceURI();

            // find processor for this header
            params[1] = hdr;
            params[2] = lname;
            params[3] = nsname;

            invokeProcessor(getProcessor(lname, nsname, portName, serviceName), params, false);

            // a header left in place by its processor is remembered
            // so that it is skipped in the next iterations
            if(hdr.getParentNode() == hdrElement)
                notProcessed.put(hdr, null);
        }
        // now check the headers...
        msg.checkHeaders();
    }

    /**
     * Processes the response headers declared by the method.
     * Call the methods registered to perform the processing.
     * @param method The method which produced the message; its port and
     * name are used to look processors up.
     * @param msg The outgoing message
     * @param target The target object to process headers on
     */
    public void processOutgoing(Method method, SOAPMessage msg, Object target) throws HeaderProcessingException, DemarshallException {
        debug.debug("Processing outgoing message headers");
        String serviceName = method.getName();
        String portName = method.getPortName();

        Object[] params = new Object[4];
        params[0] = msg;
        params[3] = target;

        // the response headers come as name/namespace pairs
        String[] respHeaders = method.getResponseHeaders();
        for(int i = 0 ; i < respHeaders.length ; i += 2) {
            params[1] = respHeaders[i];
            params[2] = respHeaders[i + 1];

            invokeProcessor(getProcessor(respHeaders[i], respHeaders[i + 1], portName, serviceName), params, true);
        }
    }

    /**
     * Invokes the static <code>processIncoming</code> or <code>processOutgoing</code>
     * method of the given processor class. Looked-up methods are cached.
     * Nothing happens if the processor name is <code>null</code> or the method
     * cannot be found.
     * @param processorClassName The complete class name of the processor, or <code>null</code>
     * @param params The parameters to pass to the processor method
     * @param outgoing <code>true</code> to invoke the outgoing processor method
     */
    private void invokeProcessor(String processorClassName, Object[] params, boolean outgoing) throws HeaderProcessingException, DemarshallException {
        if (processorClassName != null) {
            debug.debug("Invoking "+(outgoing ? "OUT" : "IN")+" processor " + processorClassName);
            Map processorsMap = outgoing ? outProcessors : inProcessors;
            Class[] paramTypes = outgoing ? outProcessorParamTypes : inProcessorParamTypes;
            java.lang.reflect.Method m;

            m = (java.lang.reflect.Method)processorsMap.get(processorClassName);
            if(m == null) {
                try {
                    m = Class.forName(processorClassName).getMethod(outgoing ? "processOutgoing" : "processIncoming", paramTypes);
                    processorsMap.put(processorClassName, m);
                }
                catch (Exception e) {
                    debug.debug("Cannot find processor: " + e.getClass() + ": " + e.getMessage());
                }
            }
            if(m != null) {
                try {
                    m.invoke(null, params);
                }
                // unwrap exceptions thrown by the processor itself
                catch (InvocationTargetException e) {
                    debug.debug("Processor threw exception: " + e.getClass() + ": " + e.getMessage());
                    Throwable t = e.getTargetException();
                    if (t instanceof HeaderProcessingException)
                        throw (HeaderProcessingException)t;
                    if (t instanceof DemarshallException)
                        throw (DemarshallException)t;
                    debug.error("Header processor threw unexpected exception", e);
                    throw new HeaderProcessingException("Header processor error: " + t.getClass() + ": " + t.getMessage());
                }
                catch (Exception e) {
                    debug.debug("Error invoking processor: " + e.getClass() + ": " + e.getMessage());
                }
            }
        }
    }
}
