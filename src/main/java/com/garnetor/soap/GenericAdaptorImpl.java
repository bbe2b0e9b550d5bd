package com.garnetor.soap;

import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class is a generic SOAP adaptor. It parses incoming SOAP requests, looks up
 * the matching <code>Method</code> in the configured <code>Service</code>, and
 * dispatches it to the implementation adaptor registered for the method's port.
 * <p>
 * You configure this GA using, for each port, a port name, an implementation
 * adaptor class, and implementation adaptor configuration data (the address).
 * The meaning of the address is specific to the implementation adaptor.
 * </p>
 * <p>
 * Incoming and outgoing message headers are handled by a
 * <code>HeaderProcessorRepository</code>.
 * </p>
 */
public class GenericAdaptorImpl implements GenericAdaptor {
    /**
     * This private inner class is used to store information about an implementation.
     * IA is the implementation adaptor, while address is the
     * configuration data for the IA.
     */
    private class Implementation {
        public ImplementationAdaptor ia;
        public String address;

        public Implementation(ImplementationAdaptor IA, String addr) {
            ia = IA;
            address = addr;
        }
    }

    // logging object
    private static Category debug = Category.getInstance("SOAP.Server");
    // default path for the GA configuration file
    private static final String defaultConfigPath = "GAConfig.xml";

    // The service we handle
    private Service service;
    // The service URI
    private String serviceUri;
    // Our current URL
    private String myUrl;

    // The Java serialization repository
    private JavaSerializationRepository serialization;
    // All implementations, referenced by ports they implement
    private HashMap registry;
    // All implementation adaptors, referenced by their Class
    private HashMap adaptors;
    // The header processor repository.
    private HeaderProcessorRepository headerRepo;
    private Class defaultBodyConstruct;

    /**
     * Tries to get an ID for the passed instance. It iterates through the
     * registered adaptors, asking each whether it handles the passed
     * instance. The first one that does returns the interface info
     * for this instance. If none could be found, returns null.
     */
    public StringPair getIDFor(Object instance) throws AdaptorException {
        Class[] adaptorClasses = (Class[])adaptors.keySet().toArray(new Class[0]);
        for(int i = 0; i < adaptorClasses.length; i++) {
            debug.debug(adaptorClasses[i]);
            ImplementationAdaptor ia = (ImplementationAdaptor)adaptors.get(adaptorClasses[i]);
            StringPair iaInfo = ia.adaptsObject(instance, new StringPair());
            if(iaInfo != null)
                return iaInfo;
        }
        return null;
    }

  /**
   * sets the address for the service.
   */
    public void setAddress(String address) {
        myUrl = address;
    }

  /**
   * Returns the address for the service.
   */
    public String getAddress() {
        return myUrl;
    }

    /**
     * This method processes a request stream, and optionally a SOAPAction.
     * It expects the following arguments:
     * <dl>
     * <dt><code>in</code></dt>
     * <dd>An <code>InputStream</code> to read the request from</dd>
     * <dt><code>length</code></dt>
     * <dd>The <code>InputStream</code> length, or -1 if unknown</dd>
     * <dt><code>SOAPAction</code></dt>
     * <dd>The SOAPAction header for that request, possibly delimited with quotes</dd>
     * <dt><code>out</code></dt>
     * <dd>A <code>StringBuffer</code> to write the reply to</dd>
     * </dl>
     * This method returns <code>true</code> if processing was OK, <code>false</code>
     * otherwise. In case of <code>true</code> return, <code>out</code> contains a valid
     * SOAP response, or nothing for a one-way message. In case of <code>false</code>
     * return, it contains a serialized fault message.
     * <p>
     * This method signals <i>infrastructure</i> errors by throwing an <code>AdaptorException</code>,
     * but does not throw an error if e.g. parsing the request fails,
     * the implementation adaptor throws an exception, etc.
     */
    public boolean handleRequest(InputStream in, int length, String SOAPAction, StringBuffer out) throws AdaptorException {
        Method m;
        SOAPMessage msg;
        SOAPBodyConstruct bc;
        Document doc;
        InputSource is;

        // parse SOAP message
        try {
            if(length != -1) {
                byte bb[] = new byte[length];
                int c, i;
                for(i = 0 ; i < length ; i++) {
                    c = in.read();
                    if(c < 0)
                        break;
                    bb[i] = (byte)c;
                }
                is = new InputSource(new ByteArrayInputStream(bb, 0, i));
            }
            else
                is = new InputSource(in);
            doc = DOM.loadDocument(is, true);
            msg = new SOAPMessage(doc, defaultBodyConstruct);
            bc = msg.getBodyConstruct();
            SOAPConstruct sc = bc.getFirstConstruct();
            String messageName = sc.getName();
            // strip quotes from SOAPAction
            if(SOAPAction != null && SOAPAction.startsWith("\"") && SOAPAction.endsWith("\""))
                SOAPAction = SOAPAction.substring(1, SOAPAction.length() - 1);

            // get a dispatcher method object
            m = service.getMethod(null, messageName, SOAPAction);
        }
        catch (Exception e) {
            debug.debug("Method reading", e);
            out.append(fault(e));
            return false;
        }

        if(m == null) {
            throw new AdaptorException("This adaptor doesn't handle this message");
        }

        String key = m.getPortName();
        Implementation impl = (Implementation)registry.get(key);
        if(impl == null) {
            throw new AdaptorException("This adaptor can't find handler for this message");
        }

        // process SOAPAction to get instance address
        String address = impl.address;
        if (SOAPAction != null && SOAPAction.startsWith(Constants.SOAPACTION_INTERFACE_URI))
            address = SOAPAction.substring(Constants.SOAPACTION_INTERFACE_URI.length());

        try {

            Object target = impl.ia.getTargetInstance(address);

            headerRepo.processIncoming(m, msg, target);

            // demarshall
            m.parseMessage(msg, false);

            // invoke
            impl.ia.handleRequest(m, address);
            msg = m.getMessage(defaultBodyConstruct);
            if(msg == null) {
                debug.debug("Returning nothing, is oneway");
                return true;
            }
            else {
                // Handle outgoing message headers
                if(!msg.isFault())
                    headerRepo.processOutgoing(m, msg, target);

                // send object as response
                StringWriter writer = new StringWriter();
                msg.toStream(writer);
                out.append(writer.toString());
                debug.debug("Returning message:\n"+SimpleXMLFormatter.format(out.toString()));
                return !msg.isFault();
           }
        }
        catch (Exception e) {
            debug.debug("Method dispatching or creating response", e);
            out.append(fault(e));
            return false;
        }
    }

    private String fault(Exception e) throws AdaptorException {
        SOAPMessage msg;
        try {
            msg = new SOAPMessage("SOAP-ENV:Server", "Exception: " + e.getClass() + ": " + e.getMessage(), null, null);
        }
        catch (MessageBuildException ex) {
            throw new AdaptorException("Internal MessageBuildException: " + ex.getMessage());
        }

        return DOMWriter.toString(msg.getDocument());
    }

    private void configureBase(Service _service, HeaderProcessorRepository _hpr, JavaSerializationRepository _jsr, Class defaultBody) {
        defaultBodyConstruct = defaultBody;

        if(_hpr != null) {
            headerRepo = _hpr;
        }
        else {
            headerRepo = new HeaderProcessorRepository();
        }

        if(_jsr != null) {
            serialization = _jsr;
        }
        else {
            serialization = new JavaSerializationRepository();
        }

        service = _service;

        registry = new HashMap();
        adaptors = new HashMap();
    }

    /**
     * Configures the GA from a configuration element. Each child element
     * of <code>config</code> describes one port:
     * <pre>
     * &lt;generic-adaptor&gt;
     *     &lt;service portName="portName1" IA="ia.class.Name1"&gt;configData1&lt;/service&gt;
     *     &lt;service portName="portName2" IA="ia.class.Name2"&gt;configData2&lt;/service&gt;
     * &lt;/generic-adaptor&gt;
     * </pre>
     * The trimmed text of each child is passed to the implementation adaptor as the address.
     *
     * @param _service A valid service
     * @param config The configuration element
     * @param _headerProcessor A header processor repository (may be null)
     * @param _jsr A java serialization repository (may be null)
     * @param defaultBody The default body construct class
     * @exception AdaptorException An exception is thrown if malformed configuration data is found.
     */
    public void configure(Service _service, Element config, HeaderProcessorRepository _headerProcessor, JavaSerializationRepository _jsr, Class defaultBody) throws AdaptorException {
        try {
            configureBase(_service, _headerProcessor, _jsr, defaultBody);
            Element serv = DOM.getFirstChildElement(config);
            String iaName;
            while(serv != null) {
                Class iaClass;
                iaName = serv.getAttribute("IA");
                iaClass = Class.forName(iaName);
                addService(serv.getAttribute("portName"), iaClass, DOM.getElementText(serv).trim());
                serv = DOM.getNextSiblingElement(serv);
            }
        }
        catch (ClassNotFoundException e) {
            throw new AdaptorException("Error loading implementation adaptor class: " + e.getMessage());
        }
    }

    public void configure(Service _service, PortConfig[] config, HeaderProcessorRepository _headerProcessor, JavaSerializationRepository _jsr, Class defaultBody) throws AdaptorException {
        configureBase(_service, _headerProcessor, _jsr, defaultBody);
        for(int i = 0; i < config.length; i++) {
            addService(config[i].portName, config[i].iaClass, config[i].iaConfig);
        }
    }

    private void addService(String portName, Class iaClass, String address) throws AdaptorException {
        // check port name
        if(!service.hasPort(portName)) {
            throw new AdaptorException("The service file doesn't contain port "+portName);
        }

        ImplementationAdaptor ia;
        // check existing IA
        if(adaptors.containsKey(iaClass))
            ia = (ImplementationAdaptor)adaptors.get(iaClass);
        else {
            try {
                ia = (ImplementationAdaptor)iaClass.newInstance();
                ia.setGA(this);
            }
            catch (Throwable e) {
                throw new AdaptorException("Exception caught while instantiating the Implementation Adaptor "+iaClass+": " + e.getMessage());
            }
            adaptors.put(iaClass, ia);
        }

        Implementation impl = new Implementation(ia, address);

        // activate and register
        ia.activateAddress(address, service.getInterfaceID(portName));
        registry.put(portName, impl);
    }
}
