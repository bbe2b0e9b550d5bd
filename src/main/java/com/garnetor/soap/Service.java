package com.garnetor.soap;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a generic abstract. To use a specific 
 * service description syntax, we need to extend 
 * the Service class, e.g. by using our Service 
 * Contract Language (SCL) or WSDL.
 * <P>
 * Additional parsers can be registered using the 
 * static method registerParser: a Service class 
 * to be used is always selected taking into 
 * account the root element name and namespace of 
 * the input description. The registered parser is a 
 * Service subclass that is instantiated through its 
 * (URL, Document, JavaSerializationRepository) constructor.
 */
abstract public class Service {
	private static Category debug = Category.getInstance("SOAP.Service");

	/**
	 * The serialization repository associated with this service
	 */
	protected JavaSerializationRepository sr;

	/**
	 * The URL of the service, if known
	 */
	protected URL url;

	/**
	 * Construct a service from the given URL and serialization repository.
	 * This constructor is only called by subclasses 
	 *
	 * @param url the URL of the service (can be null)
	 * @param sr the JavaSerializationRepository
	 */
	protected Service(URL url, JavaSerializationRepository sr) throws ServiceParsingException {
		this.url = url;
		this.sr = sr;
	}

	/**
	 * Return the URL used to construct this Service, if none return null.
	 *
	 * @return the URL of the service
	 */
	public URL getURL() {
		return url;
	}

	/**
	 * Return the interface ID associated with this port, or null
	 * if none is present
	 * 
	 * @param port the name of port
	 * 
	 * @return the interface ID
	 */
	abstract public String getInterfaceID(String port);

	/**
	 * Get the Method by which the service requested can be invoked. 
	 *
	 * @param port the port name
	 * @param operation the name of the operation
	 * @param SOAPAction the SOAP action for the operation
	 *
	 * @return Method the Method object, null if the operation cannot be dispatched
	 */
	abstract public Method getMethod(
			String port,
			String operation, 
			String SOAPAction);

	/**
	 * Return true if the service has a method that corresponds to
	 * the one requested.
	 *
	 * @param port the port name
	 * @param operation  the name of the operation
	 * @param SOAPAction the SOAP action for the operation
	 *
	 * @return boolean true if the method exists
	 */
	public boolean hasMethod(
			String port,
			String operation,
			String SOAPAction) {
		Method method;
		method = getMethod(port, operation, SOAPAction);
		if (method != null)
			return true;
		return false;
	}

	/**
	 * Return true if the service contains the port indicated
	 *
	 * @param port the port name
	 * @return true if port present
	 */
	abstract public boolean hasPort(String port);

	/**
	 * Return an array containing the names of the ports published.
	 *
	 * @return an array of the port names
	 */
	abstract public String[] getPorts();

	/**
	 * Return a list of the methods published in a given port.
	 *
	 * @param port the port name
	 * @return a list of the methods published in a given port
	 */
	abstract public String[] getPortMethods(String port);

	private static Vector<String[]> registeredParsers = new Vector<>();
	protected static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	static {
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		// External DTDs and external entities are never fetched.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			debug.warn("Cannot turn off external entities of DocumentBuilderFactory: " + e.getMessage());
		}
		// Registers the default SCL, WSDL and internal parsers
		Service.registerParser("contract", Constants.SCL_NAMESPACE_URI,   "com.garnetor.soap.SCL");
		Service.registerParser("definitions",  Constants.WSDL_NAMESPACE_URI,  "com.garnetor.soap.WSDLParser");
		Service.registerParser("services", null, "com.garnetor.soap.InternalParser");
	}

	/**
	 * Register a new parser class for service descriptions.
	 * <P>
	 * Parsers are checked in the order of their registration; the first 
	 * one whose element name and namespace match the root element of the 
	 * description is used. The parser class must be a Service subclass 
	 * with a constructor accepting a URL, a DOM Document and a 
	 * JavaSerializationRepository.
	 *
	 * @param elementName The local name of the root element
	 * @param namespaceURI The namespace of the root element, or null if no namespace
	 * @param parserClass The class implementing the parser
	 */
	public static void registerParser(String elementName, String namespaceURI, String parserClass) {
		registeredParsers.add(new String[] { elementName, namespaceURI, parserClass });
	}
	
	/**
	 * Return a specific implementation of a Service
	 * The instance is generated by choosing the correct registered
	 * parser class and calling its constructor.
	 *
	 * @param url The URL of the service 
	 * @param document The service description as DOM document
	 * @param sr An optional JavaSerializationRepository in which            
	 *           the parser shall store any serializer it recognizes. Null         
	 *           if none, in which case a new one is created.
	 *
	 * @return An instantiated Service
	 */
	public static Service getInstance(URL url, Document document, JavaSerializationRepository sr) throws ServiceParsingException {
		int i;
		if (sr == null)
			sr = new JavaSerializationRepository();
		Element root = document.getDocumentElement();
		String namespace = root.getNamespaceURI();
		String name = root.getLocalName();
		if (name == null)
			name = root.getTagName();
		for (i = 0; i < registeredParsers.size(); i++) {
			// registeredParsers is a list of arrays of 3 strings (element name, namespace, class)
			String[] parser = registeredParsers.get(i);
			if (!(parser[0].equals(name))){
				continue;
			}
			if (!((parser[1] == null && namespace == null)
					|| (parser[1] != null && namespace != null && parser[1].equals(namespace)))){
				continue;
			}
			try {
				return (Service) Class.forName(parser[2]).getConstructor(
						new Class[] { URL.class, Document.class, JavaSerializationRepository.class }).
						newInstance(new Object[] { url, document, sr } );
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				if (t instanceof ServiceParsingException)
					throw (ServiceParsingException) t;
				debug.error("Exception received when trying to instantiate parser "+ parser[2], t);
				throw new ServiceParsingException("Exception received when trying to instantiate parser " + parser[2]
						+ ": " + t.getClass() + ": " + t.getMessage());
			} catch (Exception e) {
				throw new ServiceParsingException("Exception received when trying to instantiate parser " + parser[2]
						+ ": " + e.getClass() + ": " + e.getMessage());
			}
		}
		throw new ServiceParsingException("No suitable parser found");
	}

	/**
	 * Return a specific implementation of a Service.
	 * 
	 * This is a convenience version of the other getInstance, 
	 * passing a null JavaSerializationRepository as third argument, 
	 * which will cause a new one to be instantiated.
	 *
	 * @see #getInstance(URL, Document, JavaSerializationRepository)
	 * @param url The URL of the service 
	 * @param document The service description as DOM document
	 *
	 * @return An instantiated Service
	 */
	public static Service getInstance(URL url, Document document) throws ServiceParsingException {
		return getInstance(url, document, null);
	}

	/**
	 * Return a specific implementation of a Service
	 * 
	 * This is a convenience version of the other getInstance, 
	 * passing a null JavaSerializationRepository as second argument, 
	 * which will cause a new one to be instantiated.
	 *
	 * @see #getInstance(String, JavaSerializationRepository)
	 * @param urls The URL of the service 
	 *
	 * @return An instantiated Service
	 */
	public static Service getInstance(String urls) throws ServiceParsingException {
		return getInstance(urls, null);
	}

	/**
	 * Return a specific implementation of a Service. This 
	 * is a useful shortcut for when a service description 
	 * named by a URL is to be parsed without having to go 
	 * through the creation of a DOM document by hand.
	 *
	 * @param urls The URL of the service
	 * @param sr An optional JavaSerializationRepository to be filled by the parser
	 *
	 * @return An instantiated Service
	 */
	public static Service getInstance(String urls, JavaSerializationRepository sr) throws ServiceParsingException {
		Document document;
		URL url;
		try {
			url = new URL(new URL("file:"), urls);
			DocumentBuilder parser = dbf.newDocumentBuilder();
			document = parser.parse(url.toString());
		} catch (Exception e) {
			throw new ServiceParsingException("Error reading service file: " + e.getClass() + ": " + e.getMessage());
		}
		return getInstance(url, document, sr);
	}

}
