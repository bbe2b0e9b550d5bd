package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.soap.serialization.ByteArraySerializer;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Class implementing repository of Java type serializers
 * and deserializers. This class owns instances of serializers.
 * Multiple threads can use these serializers concurrently and
 * it is neccesary to implement them as stateless.
 *
 * @see JavaSerializer
 * @see JavaDeserializer
 */
public class JavaSerializationRepository
{
    /**
     * Category used for every debug trace in this repository.
     */
    private static Category debug = Category.getInstance("SOAP.JSRepo");

    /**
     * Keyed by QName string. Hashtable makes each single put, get and remove synchronized, so
     * lookups can run while registrations happen. A null QName throws NullPointerException on
     * every access.
     */
    private Map serializers = new Hashtable();
    /**
     * Reverse index from each source Class to its serializer, filled from
     * getSerializationSourcesFor. A class claimed by two QNames maps to whichever was registered
     * last.
     */
    private Map serializersByClass = new Hashtable();
    private Map deserializers = new Hashtable();

    /**
     * Exception maps mirror the ones above. Only the serializer side has a by-class index, which
     * getExceptionSerializer(Class) reads.
     */
    private Map eserializers = new Hashtable();
    private Map eserializersByClass = new Hashtable();
    private Map edeserializers = new Hashtable();

    /**
     * No-arg constructor. Allocates fresh instances of hashtables
     * to store serializers and deserializers.
     */
    public JavaSerializationRepository()
    {
        // add base64 array serializer
        ByteArraySerializer bas = new ByteArraySerializer();
        // One ByteArraySerializer instance serves as both serializer and deserializer for base64.
        // It is registered before any configuration, so a later load entry with the same QName
        // replaces it.
        add("http://schemas.xmlsoap.org/soap/encoding/:base64", bas, bas);
    }

    /**
     * Load configuration from XML file.
     *
     * <PRE>
     * ----------- javaSerializers.xml -----------
     * <javaSerializers>
     *	 <javaSerializer xmlns:x="urn://my.xsd"
     *				 serializer="ucw.types.soap.StringArraySerializer"
     *				 deserializer="ucw.types.soap.StringArraySerializer">
     *     x:ArrayOfString
     *	 </javaSerializer>
     * </javaSerializers>
     * </PRE>
     *
     * @param filename String containing name of file to be loaded or URL
     */
    public void load(String filename) throws JavaSerializationException
    {
	// A null filename is a silent no-op, not an error.
	if (filename == null) return;

	try{
	    // Any parse, I/O or instantiation failure is rewrapped so callers see only
	    // JavaSerializationException. Only the exception class and message survive, not the cause.
	    load(DOM.loadDocument(filename, true).getDocumentElement());
	} catch(Exception e){
	    throw new JavaSerializationException("Error reading config file: "+e.getClass()+": "+e.getMessage());
	}
    }

    /**
     * Loads configuration from preparsed DOM Element.
     * The supplied element should be <javaSerializers>
     * element from the config file.
     *
     * @see #load(String)
     */
    public void load(Element root) throws JavaSerializationException
    {
	// A null root is a silent no-op.
	if (root == null) return;
	try{
	    Element el = DOM.getFirstChildElement(root);
	    while (el != null){
		// A DOM getAttribute returns an empty string for an absent attribute, so missing
		// attributes are skipped by the length checks below.
		String ser = el.getAttribute("serializer").trim();
		String deser = el.getAttribute("deserializer").trim();
		String eser = el.getAttribute("excSerializer").trim();
		String edeser = el.getAttribute("excDeserializer").trim();
		// The trimmed element text is the QName key for all four registrations of this entry.
		String qname = DOM.getElementText(el).trim();

		if (ser.length() != 0){
		    // The named class needs a public no-arg constructor and must implement the interface,
		    // or the entry fails. A failure stops the loop, but entries registered earlier stay in
		    // the repository.
		    addSerializer(qname, (JavaSerializer)Class.forName(ser).newInstance());
		}
		if (deser.length() != 0){
		    addDeserializer(qname, (JavaDeserializer)Class.forName(deser).newInstance());
		}
		if (eser.length() != 0){
		    addExceptionSerializer(qname, (JavaSerializer)Class.forName(eser).newInstance());
		}
		if (edeser.length() != 0){
		    addExceptionDeserializer(qname, (JavaDeserializer)Class.forName(edeser).newInstance());
		}
		
		el = DOM.getNextSiblingElement(el);
	    }
	} catch(Exception e){
	    throw new JavaSerializationException("Error parsing config element: "+e.getClass()+": "+e.getMessage());
	}
    }
    
    /**
     * Adds custom serializer for given qname to the repository.
     * If a serailizer exists for this qname, it will be removed
     * first.
     *
     * @param qualifiedName string containing QName in form <URI:local> or <prefix:local>
     * @param serializer instance of JavaSerailizer to serialize data to given QName
     */
    public void addSerializer(String qualifiedName, JavaSerializer serializer)
    {
	// A null serializer means unregister: the QName entry and its by-class entries are removed.
	debug.debug("adding custom serializer for "+qualifiedName);
	if (serializer != null){
	    serializers.put(qualifiedName, serializer);
	    // This array must not be null. Removal calls this again with the same QName, so it should
	    // return the same classes each time or by-class entries are left behind.
	    Class[] sources = serializer.getSerializationSourcesFor(qualifiedName);
	    for(int i = 0; i < sources.length; i++){
		debug.debug("adding it for class "+sources[i]);
		serializersByClass.put(sources[i], serializer);
	    }
	}
	else{
	    // Removal needs the old instance to know which class keys to drop.
	    serializer = (JavaSerializer)serializers.remove(qualifiedName);
	    if (serializer != null){
		Class[] sources = serializer.getSerializationSourcesFor(qualifiedName);
		for(int i = 0; i < sources.length; i++){
		    serializersByClass.remove(sources[i]);
		}
	    }
	}
    }
    
    /**
     * Adds custom deserializer for given qname to the repository.
     * If a deserailizer exists for this qname, it will be removed
     * first.
     *
     * @param qualifiedName string containing QName in form <URI:local> or <prefix:local>
     * @param deserializer instance of JavaDeserailizer to deserialize data from given QName
     */
    public void addDeserializer(String qualifiedName, JavaDeserializer deserializer)
    {
	debug.debug("adding custom deserializer for "+qualifiedName);
	// A null deserializer removes the QName entry instead of storing null, which Hashtable would
	// reject.
	if (deserializer != null){
	    deserializers.put(qualifiedName, deserializer);
	}
	else{
	    deserializers.remove(qualifiedName);
	}
    }
    
    /**
     * Adds custom exception serializer for given qname to the repository.
     * If a serailizer exists for this qname, it will be removed
     * first. Exception serializers are used these as custom
     * elements under SOAP Fault detail.
     *
     * @param qualifiedName string containing QName in form <URI:local> or <prefix:local>
     * @param serializer instance of JavaSerailizer to serialize data to given QName
     */
    public void addExceptionSerializer(String qualifiedName, JavaSerializer serializer)
    {
	debug.debug("adding custom exception serializer for "+qualifiedName);
	// Same rules as addSerializer, applied to the exception maps used for SOAP Fault detail.
	if (serializer != null){
	    eserializers.put(qualifiedName, serializer);
	    Class[] sources = serializer.getSerializationSourcesFor(qualifiedName);
	    for(int i = 0; i < sources.length; i++){
		debug.debug("adding it for class "+sources[i]);
		eserializersByClass.put(sources[i], serializer);
	    }
	}
	else{
	    serializer = (JavaSerializer)eserializers.remove(qualifiedName);
	    if (serializer != null){
		Class[] sources = serializer.getSerializationSourcesFor(qualifiedName);
		for(int i = 0; i < sources.length; i++){
		    eserializersByClass.remove(sources[i]);
		}
	    }
	}
    }
    
    /**
     * Adds custom exception deserializer for given qname to the repository.
     * If a deserailizer exists for this qname, it will be removed
     * first. EXception deserailizers are used to deserialize custom
     * elements under SOAP Fault detail.
     *
     * @param qualifiedName string containing QName in form <URI:local> or <prefix:local>
     * @param deserializer instance of JavaDeserailizer to deserialize data from given QName
     */
    public void addExceptionDeserializer(String qualifiedName, JavaDeserializer deserializer)
    {
	debug.debug("adding custom exception deserializer for "+qualifiedName);
	// A null deserializer removes the entry.
	if (deserializer != null){
	    edeserializers.put(qualifiedName, deserializer);
	}
	else{
	    edeserializers.remove(qualifiedName);
	}
    }
    
    /**
     * Convenience method to add both deserializer and serializer for
     * the given QName at one call. If any exist for given QName,
     * both will be removed before adding new ones.
     *
     * @see #addSerializer
     * @see #addDeserializer
     */
    public void add(String qualifiedName, JavaSerializer serializer, JavaDeserializer deserializer)
    {
	// Passing null for either argument removes that side only.
	addSerializer(qualifiedName, serializer);
	addDeserializer(qualifiedName, deserializer);
    }
    

    /**
     * Checks if a custom serailizer exists for given QName
     *
     * @return true if a serializer has been found for this QName
     */
    public boolean isCustomSerializer(String qualifiedName)
    {
	debug.debug("checking for custom serializer for "+qualifiedName);
	// Reports only custom registrations, which include the built-in base64 entry.
	return serializers.containsKey(qualifiedName);
    }
    
    /**
     * Checks if a custom deserailizer exists for given QName
     *
     * @return true if a deserialization has been found for this QName
     */
    public boolean isCustomDeserializer(String qualifiedName)
    {
	debug.debug("checking for custom deserializer for "+qualifiedName);
	return deserializers.containsKey(qualifiedName);
    }
    
    /**
     * Finds custom serailizer for given QName
     *
     * @return serializer found or null if no one was found
     */
    public JavaSerializer getSerializer(String qualifiedName)
    {
	debug.debug("getting custom serializer for "+qualifiedName);
	return (JavaSerializer)serializers.get(qualifiedName);
    }
    
    /**
     * Finds custom deserailizer for given QName
     *
     * @return deserializer found or null if no one was found
     */
    public JavaDeserializer getDeserializer(String qualifiedName)
    {
	debug.debug("getting custom deserializer for "+qualifiedName);
	return (JavaDeserializer)deserializers.get(qualifiedName);
    }
    
    /**
     * Finds custom exception serailizer for given QName
     *
     * @return serializer found or null if no one was found
     */
    public JavaSerializer getExceptionSerializer(String qualifiedName)
    {
	debug.debug("getting custom exception serializer for "+qualifiedName);
	return (JavaSerializer)eserializers.get(qualifiedName);
    }
    
    /**
     * Finds custom exception deserailizer for given QName
     *
     * @return deserializer found or null if no one was found
     */
    public JavaDeserializer getExceptionDeserializer(String qualifiedName)
    {
	debug.debug("getting custom exception deserializer for "+qualifiedName);
	return (JavaDeserializer)edeserializers.get(qualifiedName);
    }
    
    /**
     * Gets all QNames which have custom serializer connected to them
     * @return array of QNames made unique
     */
    public String[] getSerializedQNames()
    {
	// Snapshot of the keys at call time, in unspecified order; later registrations do not change
	// it.
	return (String[])serializers.keySet().toArray(new String[0]);
    }
    
    /**
     * Gets all QNames which have custom deserializer connected to them
     * @return array of QNames made unique
     */
    public String[] getDeserializedQNames()
    {
	return (String[])deserializers.keySet().toArray(new String[0]);
    }
    
    /**
     * Gets all QNames which have custom serializer for exceptions connected to them
     * @return array of QNames made unique
     */
    public String[] getSerializedExceptionQNames()
    {
	return (String[])eserializers.keySet().toArray(new String[0]);
    }
    
    /**
     * Gets all QNames which have custom deserializer for exceptions connected to them
     * @return array of QNames made unique
     */
    public String[] getDeserializedExceptionQNames()
    {
	return (String[])edeserializers.keySet().toArray(new String[0]);
    }
    
    /**
     * Gets the custom exception serializer, by getting by Class.
     *
     * @param clazz exception class
     */
    public JavaSerializer getExceptionSerializer(Class clazz)
    {
	debug.debug("getting custom exception serializer for "+clazz);
	// Matches the exact class only. A subclass of a registered exception does not find the
	// serializer.
	return (JavaSerializer)eserializersByClass.get(clazz);
    }
}
