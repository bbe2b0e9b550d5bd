package com.garnetor.soap.ia;

import com.garnetor.dom.DOM;
import com.garnetor.soap.AdaptorException;
import com.garnetor.soap.Constants;
import com.garnetor.soap.GenericAdaptor;
import com.garnetor.soap.ImplementationAdaptor;
import com.garnetor.soap.JavaMapper;
import com.garnetor.soap.Method;
import com.garnetor.soap.QualifiedValue;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * This class decides how to map Java exceptions to SOAP Faults.
 *<p>
 * Each ImplementationAdaptor has one JavaMapper instance, by default
 * it is JavaReflectionMapper.
 */

public class Reflection implements ImplementationAdaptor {
	private static Category debug = Category.getInstance("SOAP.IA.Reflection");
	private JavaMapper mapper;
	private Map registry;
	private Map reverseRegistry;
	private Map reverseIDRegistry;
	private GenericAdaptor ga = null;

	public Reflection() {
		super();
		registry = new HashMap();
		reverseRegistry = new HashMap();
		reverseIDRegistry = new HashMap();
		mapper = new JavaReflectionMapper();
	}

	static int instanceCount = 0;

	/**
	 * Fills in the address and interface ID of the instance. If only
	 * its class is bound, a new address is generated and activated.
	 *
	 * @return the filled pair, or null if the instance is not handled here
	 */
	public synchronized GenericAdaptor.StringPair adaptsObject(Object instance, GenericAdaptor.StringPair pair) throws AdaptorException {
		if (pair == null) return null;

		if (reverseRegistry.containsKey(instance)) {
			pair.uri = Constants.SOAPACTION_INTERFACE_URI + reverseRegistry.get(instance);
			pair.id = (String)reverseIDRegistry.get(instance);
			return pair;
		}

		if (reverseRegistry.containsKey(instance.getClass()))
		{
			String address = reverseRegistry.get(instance.getClass())+ "#_"+instanceCount++;
			pair.uri = Constants.SOAPACTION_INTERFACE_URI + address;
			pair.id = (String)reverseIDRegistry.get(instance.getClass());
			activateAddress(address, pair.id, instance);
			return pair;
		}
		return null;
	}

	public synchronized void unregister(Object instance)
	{
		if (reverseRegistry.containsKey(instance))
		{
			registry.remove(reverseRegistry.get(instance));
			reverseRegistry.remove(instance);
			reverseIDRegistry.remove(instance);
		}
	}

	/**
	 * Policy neutral part of creating sevices - create
	 * and bind an instance for thisAddress. Instance given
	 * or created with clName...
	 */
	public void activateAddress(String address, String key) throws AdaptorException {
		activateAddress(address, key, null);
	}

	/**
	 * Private version (to be used in adaptsObject)
	 */
	private void activateAddress(String address, String key, Object instance) throws AdaptorException {
		// address [origClass#identifier]

		String clName;
		int idx;
		if ((idx = address.indexOf('#')) == -1)
		{
			clName = address;
		}
		else
		{
			clName = address.substring(0,idx);
		}

		// Check if we already have an instance
		Object boundInstance = lookup(address);
		if (boundInstance == null)
		{
			if (instance == null)
			{
				Class clazz = QualifiedValue.getSystemClass(clName);
				boundInstance = QualifiedValue.createInstance(clazz);
				bind(address, key, boundInstance);
			}
			else bind(address, key, instance);
		}
	}

	public Object getTargetInstance(String address)
	{
		return lookup(address);
	}

	/**
	 * Perform the method call.
	 */
	public void handleRequest(Method method, String address) throws Exception
	{
		// prepare reflection objects
		QualifiedValue[] paramSoap = method.getParams();
		Object[] paramRefl = new Object[paramSoap.length];
		Class[] paramType = new Class[paramSoap.length];
		String metName = method.getRequestName();

		debug.debug("Handling request directed to method '"+metName+
			"', address is '"+address+"'");

		Object instance = lookup(address);
		if (instance == null)
		{
			throw new AdaptorException("Instance '"+address+"' doesn't exist.");
		}
		Class clazz = instance.getClass();

		debug.debug("Target object/class found, looking for available methods");

		Vector metVector = new Vector();

		// Candidates are all methods of the right name and parameter count;
		// those whose parameter types don't fit are removed below.

		java.lang.reflect.Method[] javaMethods;
		try {
			javaMethods = clazz.getMethods();
		} catch (SecurityException e) {
			throw new AdaptorException("SecurityException when getting method "+
				metName+" of "+clazz.getName());
		} 

		// FIND EQUAL # OF PARAMETERS
		for (int i = 0; i < javaMethods.length; i++) {
			if (javaMethods[i].getName().equals(metName) &&
				javaMethods[i].getParameterTypes().length == paramSoap.length) {
				metVector.add(javaMethods[i]);
			}
		}

		debug.debug("Found "+metVector.size()+
			" possible methods, now estimate parameter types");

			for (int paramIdx = 0; paramIdx < paramSoap.length; paramIdx++)
			{
				Class pType = mapper.mapToClass(paramSoap[paramIdx], false);
				if (pType != null) {
					// Now the rough cut: Remove methods that can't
					// use it.
					for (int j = 0; j < metVector.size(); j++) {
						Class declared =
							((java.lang.reflect.Method)metVector.elementAt(j))
							.getParameterTypes()[paramIdx];
						if (!declared.isAssignableFrom(pType)) {
							// primitive parameters accept their wrapper types
							if (!((declared == Boolean.TYPE && pType == Boolean.class) ||
								(declared == Byte.TYPE && pType == Byte.class) ||
								(declared == Character.TYPE && pType == Character.class) ||
								(declared == Double.TYPE && pType == Double.class) ||
								(declared == Float.TYPE && pType == Float.class) ||
								(declared == Integer.TYPE && pType == Integer.class) ||
								(declared == Long.TYPE && pType == Long.class) ||
								(declared == Short.TYPE && pType == Short.class)
								)
								) {
								debug.debug("Removing method "+metVector.elementAt(j)+
									", "+paramIdx+"-th parameter differs: "
									+pType);
								metVector.remove(j);
								j--;
							}
						}
					}
				}
				paramType[paramIdx] = pType;
			}

		debug.debug("Remained "+metVector.size()+" methods");

		if (metVector.size() != 1) {
			throw new AdaptorException("No suitable method found: "+metName+
				" in class "+clazz.getName()+
				" (found "+metVector.size()+" methods)");
		}

		debug.debug("Preparing parameters for method call");

		java.lang.reflect.Method javaMethod = (java.lang.reflect.Method)metVector.elementAt(0);
		debug.debug("Will call '"+javaMethod+"'");
		Class[] parTypes = javaMethod.getParameterTypes();

		// extract parameters
		for (int paramIdx = 0; paramIdx < paramSoap.length; paramIdx++) {
			if (paramType[paramIdx] == null) {
				paramType[paramIdx] = parTypes[paramIdx];
			}
			if (paramSoap[paramIdx].getDirection() == QualifiedValue.DIR_OUT) {
				debug.debug(String.valueOf(paramIdx)+"-th parameter, type="+paramType[paramIdx].getName()+
					" is \"output\" only");
				paramRefl[paramIdx] = QualifiedValue.createInstance(paramType[paramIdx]);
			} else {
				debug.debug("Reading "+paramIdx+"-th parameter, type="+
					paramType[paramIdx].getName());
				paramRefl[paramIdx] = paramSoap[paramIdx].toJava(paramType[paramIdx], mapper);
			}
		}

		debug.debug("Parameters prepared, invoking method");
		method.setResponse();

		// call the method
		Object retValue;
		try {
			retValue = invokeMethodOnObject(javaMethod, instance, paramRefl);
		}
		catch (IllegalArgumentException e)
		{
			debug.error("Invoking "+clazz.getName()+"."+metName, e);
			throw new AdaptorException("IllegalArgumentException when invoking method "+metName+
				" in class "+clazz.getName());
		}
		catch (IllegalAccessException e)
		{
			debug.error("Invoking "+clazz.getName()+"."+metName, e);
			throw new AdaptorException("IllegalAccessException when invoking method "+metName+
				" in class "+clazz.getName());
		}
		catch (NullPointerException e)
		{
			debug.error("Invoking "+clazz.getName()+"."+metName, e);
			throw new AdaptorException("NullPointerException when invoking method "+metName+
				" in class "+clazz.getName());
		}
		catch (ExceptionInInitializerError e)
		{
			debug.error("Invoking "+clazz.getName()+"."+metName, e.getException());
			buildFault(method, e.getException());
			return;
		}
		catch (InvocationTargetException e)
		{
			debug.error("Invoking "+clazz.getName()+"."+metName, e.getTargetException());
			buildFault(method, e.getTargetException());
			return;
		}

		debug.debug("Returned from method invocation, storing return value(s)");

		// Write the return value and parameters
		// Value remains null if void return type
		Map refMap = new HashMap();
		QualifiedValue returnValue = method.getReturnValue();
		if (returnValue != null) {
			returnValue.toSoap(retValue, mapper, refMap, ga);
		}

		for (int paramIdx = 0; paramIdx < paramSoap.length; paramIdx++)
		{
			if (paramSoap[paramIdx].getDirection() == QualifiedValue.DIR_OUT ||
				paramSoap[paramIdx].getDirection() == QualifiedValue.DIR_BOTH)
			{
				debug.debug("Storing "+paramIdx+"-th parameter, type="+
					paramType[paramIdx].getName());
				paramSoap[paramIdx].toSoap(paramRefl[paramIdx], mapper, refMap, ga);
			}
		}
	}

	/**
	 * Invoke the method on the object.  Allows extension of
	 * this implementation, eg. run with Subject...
	 */
	protected Object invokeMethodOnObject(
		java.lang.reflect.Method method, Object object, Object[] params
	) throws IllegalArgumentException, IllegalAccessException,
		NullPointerException, ExceptionInInitializerError,
		InvocationTargetException
	{
		return( method.invoke(object, params) );
	}

	private void buildFault(Method method, Throwable e)
	{
		debug.debug("Returning SOAP fault with exception name");
		method.setFault("SOAP-ENV:Server",
			"Implementation thrown exception: "+e.getClass().getName()+": "+
			e.getMessage(), null, e);
	}

	public synchronized void bind(String name, String key, Object val) {
		registry.put(name, val);
		reverseRegistry.put(val,name);
		reverseIDRegistry.put(val,key);
		// Enable also binding by class
		int idx;
		if ((idx = name.indexOf("#")) >= 0) {
			name = name.substring(0,idx);
		}
		reverseRegistry.put(val.getClass(), name);
		reverseIDRegistry.put(val.getClass(), key);
		if (val instanceof ReflectionReferencedInterface) {
			((ReflectionReferencedInterface)val).setUnregisterer(this);
		}
	}

	public synchronized Object lookup(String name) {
		return registry.get(name);
	}

	public synchronized Object unbind(String name) {
		Object retval = registry.remove(name);
		if (reverseRegistry.containsKey(retval)) {
			reverseRegistry.remove(retval);
			reverseIDRegistry.remove(retval);
		}
		return retval;
	}

	/**
	 * The configuration reference guide :
	 *
	<pre>
<!ELEMENT reflectionIA (package*) >
<reflectionIA >
 <package uri="uri">packageName</package>
 ...
</reflectionIA>
	</pre>
	 *
	 * @param configPath the path for the configuration file
	 *   that this ImplementationAdaptor will read to configure
	 *   its behavior.
	 */
	public void configure(String configPath) throws AdaptorException {
		Element root;
		try {
			root = DOM.loadDocument(configPath,true).getDocumentElement();
		} catch (Exception e) {
			throw new AdaptorException("Error parsing '"+configPath+
				"':  "+e.getMessage());
		}
		if (root == null || !root.getTagName().equals("reflectionIA")) {
			throw new AdaptorException("reflectionIA element not found in "+configPath);
		}
		configure(root);
	}
	
	/**
	 * Configure from the document root element
	 * @param config root element of configuration document
	 */
	public synchronized void configure(Element config) throws AdaptorException {
		String mapperName = config.getAttribute("mapper");
		if (mapperName.length() != 0) {
			mapper = (JavaMapper)(QualifiedValue.createInstance(
				QualifiedValue.getSystemClass(mapperName)));
		} else {
			mapper = new JavaReflectionMapper();
		}
		mapper.configure(config);
	}

	public void setGA(GenericAdaptor ga) {
		this.ga = ga;
	}
}
