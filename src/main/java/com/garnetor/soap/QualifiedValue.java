/*
 * Holds one typed value of a SOAP message tree, described by a schema member, and converts it four
 * ways: read pulls it from a parsed SOAPConstruct, store writes it into an outgoing SOAPConstruct,
 * toJava maps it onto Java objects through a JavaMapper, and toSoap builds it from Java objects.
 * The constructor fixes direction and kind from the schema, but a custom deserializer registered
 * in the JavaSerializationRepository for the type name takes priority over the schema kind. Arrays
 * and structures recurse through Array and Struct, which hold further QualifiedValues, so a whole
 * message becomes a tree of these objects. The value and its user data sit together in one pair
 * object; back-references met in read make several instances share one pair, and toJava keeps the
 * Java object already built for a referenced value as that pair's user data. Java field lookups
 * used by toJava and toSoap are cached per class in a static map guarded by synchronization.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a member of a structure. This member
 * can be either a simple value, a structure or an array. Structures and arrays
 * contain further QualifiedValues that have constraints, that's why complex
 * SOAP data may be viewed as a tree of QualifiedValues of various kinds.
 */
public class QualifiedValue {

    /** This is where we send debug */
    private static Category debug = Category.getInstance("SOAP2.QV");

    /**
     * Keeps the value and its user data in one object so that instances resolved as
     * back-references in read can share it; user data set through one of them is then seen by
     * every instance holding the same pair.
     */
    private static class ValueDataPair {

        /**
         * A pair always starts without user data, and setValue builds a new pair on each call, so
         * setting a value also drops any user data.
         */
        ValueDataPair(Object value) {
            this.value = value;
            this.userData = null;
        }

        /* Value of QualifiedValue */
        Object value;

        /* User data */
        Object userData;
    }

    /** Value and user data attached to this QualifiedValue. */
    private ValueDataPair vdPair;

    /** Schema representing this QualifiedValue */
    private CrunchedSchema.Member schema;

    /** Schema representing the type of this QualifiedValue */
    private CrunchedSchema.Type typeSchema;

    /**
     * Passed unchanged to every Array, Struct and component QualifiedValue created from this one;
     * nothing in this class reads it otherwise.
     */
    private Method method;

    /** Cached type for customSerialized things */
    private Class customClass;

    /** Cached mapping from schema types to Java classes */
    private static Class[] primitiveToJavaClassMapping = {
            String.class,
            Boolean.class,
            Byte.class,
            Double.class,
            Float.class,
            Integer.class,
            Long.class,
            Short.class };

    /** As previous, but other for primitive types */
    private static Class[] primitiveToJavaPrimitiveMapping = {
            String.class,
            Boolean.TYPE,
            Byte.TYPE,
            Double.TYPE,
            Float.TYPE,
            Integer.TYPE,
            Long.TYPE,
            Short.TYPE };

    /** Direction codes */
    public static final int DIR_UNSPECIFIED = -1;
    /**
     * This class's own direction numbering starts at 0, unlike the 1-based schema codes the
     * constructor translates.
     */
    public static final int DIR_IN = 0;
    public static final int DIR_OUT = 1;
    public static final int DIR_BOTH = 2;
    public static final int DIR_RETURN = 3;

    /** Another set of direction codes */
    public static final int DIR_INOUT = 2;

    /** Direction of data flow. One of previous constants */
    private int direction;

    /** Is the value passed through reference? */
    private boolean reference;

    /** Is null a possible value? */
    private boolean nullable;


    /** Kind codes */
    public static final int KND_PRIMIT = 0;
    /**
     * Kind values double as indexes into kindNames, so toString relies on them staying 0 to 4 in
     * the same order as those names.
     */
    public static final int KND_ARRAY = 1;
    public static final int KND_STRUCT = 2;
    public static final int KND_IREF = 3;
    public static final int KND_CUSTOM = 4;

    /** Kind of this QualifiedValue. One of previous constants */
    private int kind;

    /** Names of kinds - for debugging purposes */
    final static String[] kindNames = { "Primit", "Array", "Struct", "IRef", "Custom" };

    /** Current serialization repository */
    private JavaSerializationRepository sr;

    /** Primitive types */
    private static final int TP_STRING = 0;
    /**
     * Type codes are indexes into both mapping arrays above, so each code must keep the position
     * of its class there: TP_STRING 0 selects String, TP_LONG 6 selects Long or long.
     */
    private static final int TP_BOOLEAN = 1;
    private static final int TP_BYTE = 2;
    private static final int TP_DOUBLE = 3;
    private static final int TP_FLOAT = 4;
    private static final int TP_INTEGER = 5;
    private static final int TP_LONG = 6;
    private static final int TP_SHORT = 7;

    /** Mapping XML schema base type names to primitive type codes */
    private static Map mapXML2Java = new HashMap();

    static {
        // Several XSD types map to a wider Java type that can hold their range, such as
        // unsignedInt to long, unsignedShort to int and unsignedByte to short; decimal becomes
        // double, and date, time and name-like types stay strings. A base name that is not a key
        // here gives a null lookup: read then keeps the text and primitiveType answers String.
        mapXML2Java.put("string", new Integer(TP_STRING));
        mapXML2Java.put("boolean", new Integer(TP_BOOLEAN));
        mapXML2Java.put("float", new Integer(TP_FLOAT));
        mapXML2Java.put("double", new Integer(TP_DOUBLE));
        mapXML2Java.put("decimal", new Integer(TP_DOUBLE));
        mapXML2Java.put("timeDuration", new Integer(TP_STRING));
        mapXML2Java.put("recurringDuration", new Integer(TP_STRING));
        mapXML2Java.put("binary", new Integer(TP_STRING));
        mapXML2Java.put("uriReference", new Integer(TP_STRING));
        mapXML2Java.put("ID", new Integer(TP_STRING));
        mapXML2Java.put("IDREF", new Integer(TP_STRING));
        mapXML2Java.put("ENTITY", new Integer(TP_STRING));
        mapXML2Java.put("NOTATION", new Integer(TP_STRING));
        mapXML2Java.put("QName", new Integer(TP_STRING));
        mapXML2Java.put("language", new Integer(TP_STRING));
        mapXML2Java.put("IDREFS", new Integer(TP_STRING));
        mapXML2Java.put("ENTITIES", new Integer(TP_STRING));
        mapXML2Java.put("NMTOKEN", new Integer(TP_STRING));
        mapXML2Java.put("NMTOKENS", new Integer(TP_STRING));
        mapXML2Java.put("Name", new Integer(TP_STRING));
        mapXML2Java.put("NCName", new Integer(TP_STRING));
        mapXML2Java.put("integer", new Integer(TP_LONG));
        mapXML2Java.put("nonPositiveInteger", new Integer(TP_LONG));
        mapXML2Java.put("negativeInteger", new Integer(TP_LONG));
        mapXML2Java.put("long", new Integer(TP_LONG));
        mapXML2Java.put("int", new Integer(TP_INTEGER));
        mapXML2Java.put("short", new Integer(TP_SHORT));
        mapXML2Java.put("byte", new Integer(TP_BYTE));
        mapXML2Java.put("nonNegativeInteger", new Integer(TP_LONG));
        mapXML2Java.put("unsignedLong", new Integer(TP_LONG));
        mapXML2Java.put("unsignedInt", new Integer(TP_LONG));
        mapXML2Java.put("unsignedShort", new Integer(TP_INTEGER));
        mapXML2Java.put("unsignedByte", new Integer(TP_SHORT));
        mapXML2Java.put("positiveInteger", new Integer(TP_LONG));
        mapXML2Java.put("timeInstant", new Integer(TP_STRING));
        mapXML2Java.put("time", new Integer(TP_STRING));
        mapXML2Java.put("timePeriod", new Integer(TP_STRING));
        mapXML2Java.put("date", new Integer(TP_STRING));
        mapXML2Java.put("month", new Integer(TP_STRING));
        mapXML2Java.put("year", new Integer(TP_STRING));
        mapXML2Java.put("century", new Integer(TP_STRING));
        mapXML2Java.put("recurringDate", new Integer(TP_STRING));
        mapXML2Java.put("recurringDay", new Integer(TP_STRING));
    }

    /* Mapping class and field name to field descriptor */
    private static Map classFields = new HashMap();

    /**
     * Creates a QualifiedValue representing a field of given type.
     */
    QualifiedValue(Method method, CrunchedSchema.Member schema, JavaSerializationRepository sr) {
        // The schema member and its type must not be null, because their fields are read straight
        // away.
        this.method = method;
        this.schema = schema;
        this.sr = sr;
        typeSchema = schema.type;
        vdPair = null;
        // Schema direction codes: 1 in, 2 out, 3 both, 4 return
        short code = schema.dir;
        // Schema codes are shifted down by one: schema 3 gives DIR_BOTH (2), schema 4 gives
        // DIR_RETURN (3), and 0 or any other code gives DIR_UNSPECIFIED.
        if (code == 1)
            direction = DIR_IN;
        else if (code == 2)
            direction = DIR_OUT;
        else if (code == 3)
            direction = DIR_BOTH;
        else if (code == 4)
            direction = DIR_RETURN;
        else
            direction = DIR_UNSPECIFIED;
        reference = schema.ref;
        nullable = schema.nullable;

        // Schema kind codes: 0 primitive, 1 structure, 2 array
        code = typeSchema.kind;
        // The type name is needed before kind is set, because a custom deserializer registered for
        // it overrides the schema kind.
        String typeQName = getSerializerType(getType(), getTypeURI(), getName(), getNameURI());
        debug.debug("typeQName: " + typeQName);

        // When the repository has a custom deserializer for the type name, the kind becomes
        // KND_CUSTOM whatever the schema says, and customClass caches the Java class that
        // deserializer reports, which primitiveType later returns.
        if (sr.isCustomDeserializer(typeQName)) {
            kind = KND_CUSTOM;
            customClass = sr.getDeserializer(typeQName).deserializeToType(typeQName);
        } else {
            // Schema kind 1 is a structure and 2 an array, the reverse of the KND_ codes; every
            // schema kind other than 0, 1 or 2 is treated as an interface reference.
            if (code == 0)
                kind = KND_PRIMIT;
            else if (code == 2)
                kind = KND_ARRAY;
            else if (code == 1)
                kind = KND_STRUCT;
            else
                kind = KND_IREF;
        }
    }

    public String getName() {
        return schema.name;
    }

    public String getNameURI() {
        return schema.namespace;
    }

    public String getType() {
        return typeSchema.name;
    }

    public String getTypeURI() {
        return typeSchema.namespace;
    }

    public String getBaseType() {
        return typeSchema.base;
    }

    private String getSerializerType(String type, String tpUri, String name, String nsUri) {
        // Without a type name, the element name stands in, qualified by the element namespace. A
        // null URI leaves a leading colon: type "Point" in "urn:x" gives "urn:x:Point", and an
        // untyped element "p" with no namespace gives ":p". Arrays are looked up under the name with
        // "[]" appended, e.g. "urn:x:Point[]".
        String array = typeSchema.kind == 2 ? "[]" : "";
        // An empty type name counts as no type, the same as null.
        if (type == null || type.length() == 0) {
            return (nsUri == null ? (":" + name) : (nsUri + ":" + name)) + array;
        } else {
            return (tpUri == null ? (":" + type) : (tpUri + ":" + type)) + array;
        }
    }

    /**
     * Dimension count comes from the type schema alone, so it is known before any value is set.
     */
    public int getDimensionCount() {
        return typeSchema.dims;
    }

    /* If this is an array, returns new QualifiedValue representing
     * the component type of this array
     */
    public QualifiedValue getComponent() {
        // The first member of an array type's schema describes its elements; every call builds a
        // new QualifiedValue without a value and repeats the custom deserializer lookup in the
        // constructor.
        if (kind == KND_ARRAY) {
            CrunchedSchema.Member compSchema = (CrunchedSchema.Member) typeSchema.getMembersList().get(0);
            return new QualifiedValue(method, compSchema, sr);
        }
        return null;
    }

    /* If this is an array, returns the innermost non-array QualifiedValue,
     * successively calculated by getComponent(); otherwise returns null.
     */
    public QualifiedValue getBaseComponent() {
        // Follows component types down through nested arrays, so an array of arrays of Point ends
        // at the Point QualifiedValue.
        if (kind == KND_ARRAY) {
            QualifiedValue qv = this;
            while (qv.getKind() == KND_ARRAY) {
                qv = qv.getComponent();
            }
            return qv;
        }
        return null;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isReference() {
        return reference;
    }

    public boolean isNullable() {
        return nullable;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Reads a field with given schema from SOAPConstruct & stores it
     * If data cannot be read, throws appropriate Exception.
     */
    void read(SOAPConstruct c) throws DemarshallException {
        // Order inside read matters: null construct, type check, null flag, back-reference, then a
        // new value; each earlier step can return before the later ones run.
        try {
            // A missing construct is read as a null value; setValue rejects that for a
            // non-nullable field, and the catch at the end turns the rejection into a
            // DemarshallException.
            if (c == null) {
                debug.debug("  is null");
                setValue(null);
                return;
            }

            String name = getName();
            String type = getType();
            String tpUri = getTypeURI();
            String base = getBaseType();

            debug.debug("Read " + this.toString() + " from SOAPConstruct");

            /* Check if type of c and field match */
            TypeInfo t = c.getType();
            // The component type name is only consulted when the construct carries type
            // information; untyped constructs skip the check.
            String st = (t == null ? null : c.getComponentType());
            if (st != null && type != null) {
                // Names must match exactly, and URIs must both be null or both be set and equal,
                // except that any two XSD namespace URIs count as equal: "int" in the older XSD
                // namespace matches "int" in the newer one, while a null URI against a set one
                // fails.
                if (!st.equals(type) || ((t.getUri() != null || tpUri != null)
                        && (t.getUri() == null || tpUri == null || (!t.getUri().equals(tpUri) && (!isXSD(t.getUri()) || !isXSD(tpUri)))))) {
                    throw new DemarshallException("Type in schema differs from type in SOAP message");
                }
            }

            // The null flag is tested after the type check, so a null value must still carry a
            // type that agrees with the schema.
            if (c.isNull()) {
                debug.debug("  is null");
                setValue(null);
                return;
            }

            /* If it is a backreference */
            if (c.getData() != null) {
                // Data on a construct is set by this method further down once it has been read, so
                // a construct reached a second time carries the QualifiedValue that read it first.
                // Taking that instance's pair instead of copying its value makes both share value
                // and user data; unlike the check above, this one does not treat the two XSD
                // namespaces as equal.
                debug.debug("  is reference");
                QualifiedValue target = (QualifiedValue) (c.getData());
                String ttype = target.getType();
                String ttUri = target.getTypeURI();
                if (ttype != null && type != null) {
                    if (!ttype.equals(type) || ((ttUri != null || tpUri != null)
                            && (ttUri == null || tpUri == null || !ttUri.equals(tpUri)))) {
                        throw new DemarshallException("Type in schema differs from type in SOAP message");
                    }
                }
                vdPair = target.vdPair;
                return;
            }

            /* Create a new dataset to put the data */
            Object value = null;
            if (kind == KND_CUSTOM) {
                // For a custom kind the lookup name falls back to the construct's own element name
                // and namespace when the schema has no type name, not to the schema member's.
                String typeQName = getSerializerType(type, tpUri, c.getName(), c.getNamespaceURI());

                try {
                    debug.debug("Looking for custom deserializer for '" + typeQName + "'");
                    JavaDeserializer deser = sr.getDeserializer(typeQName);
                    // A type marked custom when this instance was built can still fail here if the
                    // repository no longer returns a deserializer for the name built from the
                    // construct.
                    if (deser == null) {
                        debug.error("Custom deserializer for '" + typeQName + "' not found");
                        throw new DemarshallException("Custom deserializer not found for '" + typeQName + "'");
                    }
                    debug.debug("Calling custom deserializer " + deser.getClass().getName());
                    value = deser.deserialize(c.getNode(), typeQName);
                    debug.debug("Retuned from custom deserializer " + deser.getClass().getName());
                } catch (JavaSerializationException jse) {
                    debug.error("Custom deserialize '" + typeQName + "'", jse);
                    throw new DemarshallException("SerializationException: " + jse.getMessage());
                }
            } else if (kind == KND_PRIMIT) {
                debug.debug("  is primitive");
                value = c.getValue();
                // Only values whose type schema has a base type are converted; without a base the
                // value stays exactly as the construct returned it.
                if (base != null) {
                    if (value == null)
                        throw new DemarshallException("No value for '" + name + "'");
                    String par = (String) value;
                    // A base missing from mapXML2Java leaves the text as a String, the same as
                    // TP_STRING.
                    Integer typeCode = (Integer) mapXML2Java.get(base);
                    if (typeCode != null) {
                        try {
                            switch (typeCode.intValue()) {
                                case TP_LONG :
                                    value = Long.valueOf(par);
                                    break;
                                case TP_INTEGER :
                                    value = Integer.valueOf(par);
                                    break;
                                case TP_SHORT :
                                    value = Short.valueOf(par);
                                    break;
                                case TP_STRING :
                                    break;
                                case TP_BOOLEAN :
                                    // Only the exact strings "true", "1", "false" and "0" are
                                    // accepted, so "TRUE" or "yes" fails the read.
                                    if (par.equals("true") || par.equals("1"))
                                        value = new Boolean(true);
                                    else if (par.equals("false") || par.equals("0"))
                                        value = new Boolean(false);
                                    else
                                        throw new DemarshallException("Value cannot be parsed for '" + name + "'");
                                    break;
                                case TP_FLOAT :
                                    value = Float.valueOf(par);
                                    break;
                                case TP_DOUBLE :
                                    value = Double.valueOf(par);
                                    break;
                                case TP_BYTE :
                                    value = Byte.valueOf(par);
                                    break;
                            }
                        } catch (NumberFormatException nfe) {
                            // Text that does not parse for the chosen type fails here, such as
                            // "12.5" for an int or "300" for a byte, which is out of Byte range
                            // and so rejected by Byte.valueOf.
                            throw new DemarshallException("Value cannot be parsed for '" + name + "'");
                        }
                    }
                }
            } else if (kind == KND_ARRAY) {
                debug.debug("  is array");
                // Arrays and structures are created empty here and filled by their own read below.
                value = new Array(method, typeSchema, sr);
            } else {
                debug.debug("  is structure");
                value = new Struct(method, typeSchema, sr);
            }
            // The value is set and this instance recorded on the construct before the recursive
            // read, so nested constructs that refer back to this one, including cycles, find it
            // registered and share its pair instead of reading it again.
            setValue(value);
            c.setData(this);
            // Only arrays, structures and interface references need a recursive read; primitive
            // and custom values are already complete.
            if (kind == KND_ARRAY)
                ((Array) value).read(c);
            else if (kind == KND_STRUCT || kind == KND_IREF)
                ((Struct) value).read(c);
        } catch (InvalidValueException ive) {
            // A value rejected by setValue, such as null for a non-nullable field, fails the read.
            throw new DemarshallException(ive.getMessage());
        }
    }

    /**
     * Put a representation of the field represented by this QualifiedValue
     * to given SOAPConstruct.
     */
    SOAPConstruct store(SOAPConstruct c) throws NoValueException {
        // Returns the construct created for this value, or for references the one forceReference
        // gives back, so callers must use the result rather than the construct they passed in.
        String name = getName();
        String nsUri = getNameURI();
        String type = getType();
        String tpUri = getTypeURI();

        debug.debug("Store " + this.toString() + " to SOAPConstruct");

        /* Get a value of this field */
        Object value = getValue();

        // A custom value is written by building a DOM element for it and handing that element to
        // the registered serializer.
        if (kind == KND_CUSTOM) {
            debug.debug("  is custom");
            String typeQName = getSerializerType(type, tpUri, name, nsUri);
            debug.debug("Looking for custom serializer for '" + typeQName + "'");
            JavaSerializer serializer = sr.getSerializer(typeQName);

            if (serializer != null) {
                // The new element belongs to the same document as the construct's node, so the
                // serializer's result can be attached to it.
                Document doc = c.getNode().getOwnerDocument();
                Element elem;
                if (nsUri == null) {
                    elem = doc.createElement(name);
                } else {
                    // An existing non-empty prefix for the namespace is reused; when there is
                    // none, or it is empty, the element gets the prefix "cs" and declares it
                    // itself, e.g. "cs:total" with xmlns:cs set to the namespace.
                    String prefix = c.getNamespacePrefix(nsUri);
                    boolean declare = prefix == null || "".equals(prefix);
                    if (declare)
                        prefix = "cs";
                    elem = doc.createElementNS(nsUri, prefix + ":" + name);
                    if (declare)
                        elem.setAttributeNS(Constants.XMLNS_NS, "xmlns:cs", nsUri);
                }
                Node node;
                try {
                    debug.debug("Calling custom serializer " + serializer.getClass().getName());
                    // The serializer may return a node other than the element it was given, and
                    // that returned node is what gets attached; custom values return here and
                    // never pass through forceReference.
                    node = serializer.serialize(value, elem, typeQName);
                    debug.debug("Retuned from custom serializer " + serializer.getClass().getName());
                } catch (JavaSerializationException jse) {
                    debug.error("Custom serialize '" + typeQName + "'", jse);
                    throw new NoValueException("Serialization: " + jse.getMessage());
                }
                return c.createNode(node);
            }
            // Reaching this line means no serializer was registered under the name built from the
            // schema type or element.
            debug.error("Custom serializer for '" + typeQName + "' not found");
            throw new NoValueException("Custom serializer not found for '" + typeQName + "'");
        }

        if (kind == KND_PRIMIT) {
            /* Create a new primitive */
            String valString;
            // A null primitive is passed on as a null string, leaving the construct to represent
            // it.
            if (value == null) {
                valString = null;
            } else if (value instanceof Character) {
                // A Character is sent as its character code: '7' gives "55", 'a' gives "97".
                valString = String.valueOf((int) ((Character) value).charValue());
            } else {
                valString = value.toString();
            }
            // The value object itself is handed to the construct only when the field is passed by
            // reference, otherwise null is passed in its place.
            c = c.createPrimitive(name, null, type, tpUri, valString, reference ? value : null);
        } else if (kind == KND_ARRAY) {
            /* Create a new array*/
            String realType;
            // A null array still needs a type with a size, so a zero-length one is built from the
            // schema: type "int" with 2 dimensions gives "int[0,0]", with 1 dimension "int[0]".
            if (value == null) {
                StringBuffer buf = new StringBuffer(typeSchema.name);
                buf.append('[').append('0');
                for (int i = 1; i < typeSchema.dims; i++)
                    buf.append(",0");
                buf.append(']');
                realType = buf.toString();
            } else {
                realType = ((Array) value).getRealType();
            }
            // Arrays carry the Array's real type, which includes its actual dimensions, rather
            // than the bare schema type name.
            c = c.createArray(name, null, realType, tpUri, reference ? value : null);

            try {
                if (value == null) {
                    // A construct that came back as a reference already has its content written
                    // elsewhere, so elements are stored only for a new, non-null array.
                    c.setNull();
                } else if (!c.isReference()) {
                    ((Array) value).store(c);
                }
            } catch (DemarshallException de) {
                // Building a message is not expected to raise DemarshallException, so one arriving
                // here is logged and reported as a NoValueException.
                debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message", de);
                throw new NoValueException("SOAPConstruct API violation: DemarshallException not allowed when building message");
            }
        } else {
            /* Create a new structure */
            c = c.createStruct(name, null, type, tpUri, reference ? value : null);
            try {
                if (value == null) {
                    c.setNull();
                } else if (!c.isReference()) {
                    ((Struct) value).store(c);
                }
            } catch (DemarshallException de) {
                debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message", de);
                throw new NoValueException("SOAPConstruct API violation: DemarshallException not allowed when building message");
            }
        }
        // Reference fields end by replacing the construct with the one forceReference returns,
        // which is what the caller receives.
        if (reference)
            c = c.forceReference();
        return c;
    }

    /**
     * Sets the value of this field and clears its user data.
     */
    public void setValue(Object value) throws InvalidValueException {
        // Custom values accept any object, including null whatever the nullable flag; primitives
        // accept any non-null object without a type check.
        if (kind != KND_CUSTOM) {
            if (value != null) {
                if ((kind == KND_STRUCT || kind == KND_IREF) && !(value instanceof Struct))
                    throw new InvalidValueException("Instance of Struct expected as value of " + this);
                if (kind == KND_ARRAY && !(value instanceof Array))
                    throw new InvalidValueException("Instance of Array expected as value of " + this);
            } else {
                if (!nullable)
                    throw new InvalidValueException("null not allowed as value of " + this);
            }
        }
        // A fresh pair also detaches this instance from any pair shared with other instances
        // through a back-reference.
        vdPair = new ValueDataPair(value);
    }

    /**
     * Retrieves the value of this field.
     */
    public Object getValue() throws NoValueException {
        // An unset value throws while a value set to null returns null, so callers can tell the
        // two apart.
        if (vdPair != null)
            return vdPair.value;
        throw new NoValueException(toString() + " has no value");
    }

    /**
     * Sets the user data on this field.
     */
    public void setUserData(Object userData) {
        // User data cannot exist without a value; calling this before setValue is silently
        // ignored.
        if (vdPair != null)
            vdPair.userData = userData;
    }

    /**
     * Retrieves the user data of this field.
     */
    public Object getUserData() {
        return (vdPair != null ? vdPair.userData : null);
    }

    /**
     * Clears the value of this field.
     */
    public void clear() {
        // After clearing, getValue throws until a new value is set.
        vdPair = null;
    }

    public String toString() {
        // Kind indexes kindNames, so kind must be one of the five KND_ codes.
        return kindNames[kind] +
                " '" + getName() + "':'" + getNameURI() + "' typed '" + getType() + "':'" + getTypeURI() + "'" +
                " (base '" + getBaseType() + "')";
    }

    /**
     * Returns an empty array, structure etc. to be filled with
     * data (but not a primitive!)
     */
    public Object createEmpty()
    {
        // Primitive and custom kinds have no container to create and return null.
        if (kind == KND_STRUCT || kind == KND_IREF)
            return new Struct(method, typeSchema, sr);
        if (kind == KND_ARRAY)
            return new Array(method, typeSchema, sr);
        return null;
    }

    /**
     * Returns the Java class for a custom or primitive value, or null
     * for other kinds. If the type of variable can be
     * specified as an primitive then canPrimit determines, if primitive
     * may really be returned, e.g. in canPrimit=false case
     * java.lang.Boolean will be returned in case of
     * boolean SOAP
     */
    public Class primitiveType(boolean canPrimit) {
        // Custom kinds return the class cached by the constructor from the custom deserializer.
        if (kind == KND_CUSTOM) {
            return customClass;
        }
        if (kind == KND_PRIMIT) {
            // The Java class is looked up by base type: base "boolean" gives boolean.class when
            // canPrimit is true and Boolean.class otherwise, "unsignedInt" gives long or Long, and
            // a null or unknown base falls back to String.
            Integer typeCode = (Integer) mapXML2Java.get(getBaseType());
            if (typeCode != null) {
                try {
                    return (canPrimit ? primitiveToJavaPrimitiveMapping[typeCode.intValue()]
                            : primitiveToJavaClassMapping[typeCode.intValue()]);
                } catch (ArrayIndexOutOfBoundsException e) { }
            }
            return String.class;
        }
        return null;
    }

    /**
     * Returns a Java object of, or assignable to, clazz built from the current value, or null when
     * no value is set; clazz is only used for arrays and structures.
     */
    public Object toJava(Class clazz, JavaMapper mapper) throws AdaptorException {
        Object value = null;

        // Custom values were already turned into Java objects by the deserializer in read and are
        // returned as they are.
        if (kind == KND_CUSTOM) {
            try {
                return getValue();
            } catch (NoValueException nve) {
                throw new AdaptorException("Internal error - an impossible NoValueException caught!");
            }
        }

        // How to handle the reference
        if (isReference()) {
            // User data on a reference holds the Java object already built for this shared pair,
            // so a second occurrence returns that same object and Java identity and cycles are
            // kept.
            debug.debug("Value of " + this + " is reference");
            value = getUserData();
            if (value != null) {
                debug.debug("  " + this + " already read, making link");
                return value;
            }
        }

        // Create a Java object to represent this
        try {
            switch (getKind()) {
                case KND_PRIMIT :
                    // Primitives are returned as read produced them, such as a Long or Boolean,
                    // with no conversion to clazz.
                    value = getValue();
                    if (isReference())
                        setUserData(value);
                    return value;
                case KND_ARRAY :
                    debug.debug("Value of " + this + " is array, mapping to array " + clazz.getName());
                    Array array = (Array) getValue();
                    if (array == null)
                        return null;
                    // Create the array with the given dimensions
                    int dims = array.getDimensionCount();
                    // One component type is removed per dimension: for clazz Point[] and one
                    // dimension this gives Point, which newInstance then uses with the array's
                    // dimensions.
                    for (int i = 0; i < dims; i++) {
                        clazz = clazz.getComponentType();
                    }
                    value = java.lang.reflect.Array.newInstance(clazz, array.getDimensions());

                    // User data is set before the elements are filled, so a cycle leading back to
                    // this array returns the same, still partly filled, Java array.
                    if (isReference())
                        setUserData(value);

                    // Recursive case
                    if (dims == 1) {
                        // Slots that are null are skipped and keep the Java array's default
                        // element, null or zero.
                        QualifiedValue slots[] = array.getSlots();
                        for (int i = 0; i < slots.length; i++)
                            if (slots[i] != null) {
                                // Map it to class
                                Class pType = mapper.mapToClass(array.getComponent(), true);
                                // The mapper's class for the component wins; when it gives none,
                                // the element class derived from clazz is used.
                                if (pType == null)
                                    pType = clazz;

                                Object slotValue = slots[i].toJava(pType, mapper);
                                debug.debug("slotValue: " + slotValue + (slotValue != null ? (" (" + slotValue.getClass() + ")") : ""));
                                debug.debug("array: " + value);

                                // Array.set unwraps boxed values for primitive arrays, so a Long
                                // element fits a long[] but not an int[].
                                java.lang.reflect.Array.set(value, i, slotValue);
                            }
                    } else {
                        // Arrays with more than one dimension are rejected after the Java array
                        // has been created.
                        throw new AdaptorException("Multidimensional arrays are currently unsupported");
                    }
                    return value;
                case KND_STRUCT :
                    // A structure needs clazz to have a public no-argument constructor, used by
                    // createInstance.
                    debug.debug("Value of " + this + " is structure, mapping to class " + clazz.getName());
                    Struct struct = (Struct) getValue();
                    if (struct == null)
                        return null;
                    // Create new Java object for this struct
                    value = createInstance(clazz);

                    // Remember value as user data if it is a reference
                    if (isReference())
                        setUserData(value);

                    // Recursive case - fill members of this class
                    QualifiedValue members[] = struct.getMembers();
                    // Each schema member is matched to a Java field through the mapper's name, and
                    // the mapper's class for the member takes priority over the field's declared
                    // type.
                    for (int i = 0; i < members.length; i++) {
                        // Map field name
                        String flName = mapper.mapName(members[i].getName());
                        // Get field by flName
                        FieldDescriptor fld = findField(flName, clazz);
                        // Map it to class
                        Class pType = mapper.mapToClass(members[i], false);
                        if (pType == null)
                            pType = fld.getType();

                        // The member is converted recursively and assigned; a type mismatch raises
                        // AdaptorException from the field descriptor.
                        fld.set(value, members[i].toJava(pType, mapper));
                    }
                    debug.debug("Members of " + clazz.getName() + " filled");
                    return value;
                // An interface reference is a structure with three string members in the
                // interface-reference namespace, from which SOAPStub builds a stub; any failure
                // while reading them becomes an AdaptorException.
                case KND_IREF :
                    String interfaceID = null;
                    try {
                        // Get the interface reference object
                        Struct inter = (Struct) getValue();
                        if (inter == null)
                            return null;

                        // Get interface and stub information
                        interfaceID = (String) inter.getMember("interfaceID", Constants.GARNETOR_INTERREF_NAMESPACE_URI).getValue();
                        String address = (String) inter.getMember("address", Constants.GARNETOR_INTERREF_NAMESPACE_URI).getValue();
                        String soapAction = (String) inter.getMember("SOAPAction", Constants.GARNETOR_INTERREF_NAMESPACE_URI).getValue();
                        // Create the stub
                        value = SOAPStub.getStub(interfaceID, address, soapAction);
                    } catch (Exception e) {
                        throw new AdaptorException("Interface reference demarshalling error: " + e.getMessage());
                    }
                    // A null stub from SOAPStub is reported with the interface ID that was looked
                    // up.
                    if (value != null)
                        return value;
                    throw new AdaptorException("No stub for interface ID " + interfaceID);
                default :
                    return null;
            }
        } catch (NoValueException nve) {
            // Any unset value on this path, including one inside a member, yields null instead of
            // an error.
            return null;
        }
    }

    // This is recursive for arrays and structures
    public void toSoap(Object value, JavaMapper mapper, Map refMap, GenericAdaptor ga) throws AdaptorException {
        // Builds the SOAP value for a Java object; refMap must be shared across one whole
        // conversion so repeated objects map to one SOAP value.
        try {
            // Handle null
            if (value == null) {
                // Null passes straight to setValue, so a non-nullable field turns it into an
                // AdaptorException at the end of this method.
                debug.debug("Storing " + this + " - is null");
                setValue(null);
                return;
            }

            // Handle references - if this value is already converted
            // from Java to SOAP once, return this previous value.
            Object soapValue = refMap.get(value);
            // Objects already converted in this pass reuse their SOAP value, so the same Struct or
            // Array is stored twice; the Map's own key comparison decides what counts as the same
            // object.
            if (soapValue != null) {
                debug.debug("Storing " + this + ", already exists -> using stored value");
                setValue(soapValue);
                return;
            }

            // Handle custom, otherwise switch over the kind
            if (kind == KND_CUSTOM) {
                // Custom values are kept as the Java object and serialized later in store; they
                // are not recorded in refMap.
                setValue(value);
                return;
            }

            switch (getKind()) {
                case KND_PRIMIT :
                    debug.debug("Storing " + this + " - is primitive");
                    // Primitives are recorded as mapping to themselves, so a later equal key
                    // resolves to that value.
                    refMap.put(value, value);
                    setValue(value);
                    break;
                case KND_ARRAY :
                    debug.debug("Storing " + this + " - is array");
                    Array array = (Array) createEmpty();
                    // The Array is recorded before its elements are converted, so a cycle back to
                    // the Java array reaches this partly built Array.
                    refMap.put(value, array);
                    try {
                        // Create components
                        QualifiedValue compType = array.getComponent();
                        // Whether elements may be null comes from the component schema, checked
                        // once for the whole array.
                        boolean compNullable = compType.isNullable();

                        int dims = array.getDimensionCount();
                        if (dims == 1) {
                            int len = java.lang.reflect.Array.getLength(value);
                            array.setLength(len);
                            debug.debug("  Length of stored array is " + len);
                            for (int i = 0; i < len; i++) {
                                Object val = java.lang.reflect.Array.get(value, i);
                                // Null elements of a non-nullable component are skipped and their
                                // slot left unset: for {a, null, b} the length is 3 and slot 1
                                // stays empty.
                                if (val == null && !compNullable)
                                    continue;
                                // Each element is converted by the Array itself at its index,
                                // reusing this mapper and refMap.
                                array.toSoap(i, val, mapper, refMap, ga);
                            }
                        } else {
                            throw new AdaptorException("Multidimensional arrays are currently unsupported");
                        }
                    } catch (IllegalArgumentException iae) {
                        // Array.getLength throws IllegalArgumentException when the Java value is
                        // not an array.
                        throw new AdaptorException("IllegalArgumentException when getting length - probably not an array");
                    }
                    setValue(array);
                    break;
                case KND_STRUCT :
                    debug.debug("Storing " + this + " - is structure");
                    // Like arrays, the Struct goes into refMap before its members are converted,
                    // so self-references find it.
                    Struct struct = (Struct) createEmpty();

                    // Store in ref. map
                    refMap.put(value, struct);
                    // Convert members recursively
                    QualifiedValue[] members = struct.getMembers();
                    Class clazz = value.getClass();
                    for (int i = 0; i < members.length; i++) {
                        String flName = mapper.mapName(members[i].getName());
                        // Fields are looked up on the runtime class of the value, not on any
                        // declared type.
                        FieldDescriptor fld = findField(flName, clazz);

                        members[i].toSoap(fld.get(value), mapper, refMap, ga);
                    }
                    setValue(struct);
                    break;
                case KND_IREF :
                    try {
                        Struct inter = (Struct) createEmpty();

                        // A stub already carries its interface ID, address and SOAPAction; a local
                        // object needs a GenericAdaptor that registered it, which supplies the ID
                        // and action, with the address taken from the adaptor.
                        if (value instanceof SOAPStub) {
                            // Have a SOAPStub - have information to reconstruct stub, fill it & return
                            SOAPStub stub = (SOAPStub) value;
                            inter.setMember("interfaceID", Constants.GARNETOR_INTERREF_NAMESPACE_URI, stub.getID());
                            inter.setMember("address", Constants.GARNETOR_INTERREF_NAMESPACE_URI, stub.getAddress());
                            inter.setMember("SOAPAction", Constants.GARNETOR_INTERREF_NAMESPACE_URI, stub.getSOAPAction());
                        } else {
                            // Have a local object - get suitable information from the
                            // general adaptor
                            debug.debug("GenericAdaptor = " + ga);
                            if (ga == null) {
                                throw new AdaptorException("Have no GenericAdaptor - can't pass this interface reference");
                            }
                            GenericAdaptor.StringPair id = ga.getIDFor(value);
                            if (id == null) {
                                throw new AdaptorException("InterfaceReference: this object is not registered anywhere");
                            }

                            inter.setMember("interfaceID", Constants.GARNETOR_INTERREF_NAMESPACE_URI, id.id);
                            inter.setMember("address", Constants.GARNETOR_INTERREF_NAMESPACE_URI, ga.getAddress());
                            inter.setMember("SOAPAction", Constants.GARNETOR_INTERREF_NAMESPACE_URI, id.uri);
                        }

                        setValue(inter);
                    } catch (AdaptorException ae) {
                        // AdaptorExceptions pass through as they are, so only other exceptions get
                        // the marshalling prefix.
                        throw ae;
                    } catch (Exception e) {
                        throw new AdaptorException("Marshalling an interface reference: " + e.getMessage());
                    }
                    break;
            }
        } catch (InvalidValueException ive) {
            // An InvalidValueException from setValue anywhere above, such as null for a
            // non-nullable field, becomes an AdaptorException naming this value.
            throw new AdaptorException("Invalid type/value when marshalling value of " + this);
        }
    }

    public String getInterfaceReferenceType() {
        // Interface references are typed as plain Object on the Java side; every other kind gives
        // null.
        if (kind == KND_IREF) {
            return "java.lang.Object";
        }
        return null;
    }

    /**
     * Attempts to create an instance of the class specified by clazz unless
     * an exception is thrown.
     * @return newly instantiated object
     */
    public static Object createInstance(Class clazz) throws AdaptorException {
        // Safety
        if (clazz == null) throw new AdaptorException("Null class given to create an instance of!");

        // Create instance
        Object ret = null;
        try {
            // Only a public no-argument constructor is used; each reflection failure becomes an
            // AdaptorException naming the class, and an exception thrown by the constructor is
            // logged and its target included in the message.
            ret = clazz.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new AdaptorException("NoSuchMethodException when creating instance of " + clazz.getName());
        } catch (IllegalArgumentException e) {
            throw new AdaptorException("IllegalArgumentException when creating instance of " + clazz.getName());
        } catch (InvocationTargetException e) {
            debug.error("Exception when creating instance of " + clazz.getName(), e);
            throw new AdaptorException("InvocationTargetException when creating instance of " + clazz.getName()
                + ": target exception is " + e.getTargetException());
        } catch (ExceptionInInitializerError e) {
            debug.error("Exception when creating instance of " + clazz.getName(), e);
            throw new AdaptorException("ExceptionInInitializerError when creating instance of " + clazz.getName());
        } catch (IllegalAccessException e) {
            throw new AdaptorException("IllegalAccessException when creating instance of " + clazz.getName());
        } catch (InstantiationException e) {
            throw new AdaptorException("InstantiationException when creating instance of " + clazz.getName());
        } catch (SecurityException e) {
            throw new AdaptorException("SecurityException when creating instance of " + clazz.getName());
        }
        return ret;
    }

    /**
     * Attempts to get a system class specified by its name by calling
     * Class.forName(String name) unless an exception is thrown.
     * @return the class
     */
    public static Class getSystemClass(String clName) throws AdaptorException {
        Class ret = null;
        try {
            // Class.forName with one argument loads through the class loader of this class and
            // initializes the class.
            ret = Class.forName(clName);
        } catch (ExceptionInInitializerError e) {
            throw new AdaptorException("ExceptionInInitializerError when loading class " + clName);
        } catch (LinkageError e) {
            throw new AdaptorException("LinkageError when loading class " + clName);
        } catch (ClassNotFoundException e) {
            throw new AdaptorException("ClassNotFoundException when loading class " + clName);
        }

        return ret;
    }

    /**
     * Attempts to get a class specified by its name by calling
     * ClassLoader.loadClass(String name) of the specified classLoader unless an exception is thrown.
     * @return the class
     */
    public static Class getClass(String clName, ClassLoader classLoader) throws AdaptorException {
        Class ret = null;
        try {
            // Loading goes through the given loader, and each loading error becomes an
            // AdaptorException naming the class.
            ret = classLoader.loadClass(clName);
        } catch (ExceptionInInitializerError e) {
            throw new AdaptorException("ExceptionInInitializerError when loading class " + clName);
        } catch (LinkageError e) {
            throw new AdaptorException("LinkageError when loading class " + clName);
        } catch (ClassNotFoundException e) {
            throw new AdaptorException("ClassNotFoundException when loading class " + clName);
        }

        return ret;
    }

    private static boolean isXSD(String uri) {
        // Both the current and the older XSD namespace count as XSD, letting read accept schema
        // and message types that differ only between those two.
        return DOM.urisEqual(uri, Constants.XSD_NS) || DOM.urisEqual(uri, Constants.XSD_200010_NS);
    }


    /** Generic wrapper for field and bean access */
    private interface FieldDescriptor
    {
        /**
         * Lets toJava and toSoap read, write and type a Java field the same way whether it is a
         * public field or a bean property.
         */
        public Class getType();
        public void set(Object instance, Object value) throws AdaptorException;
        public Object get(Object instance) throws AdaptorException;
    }

    /** Generic wrapper for a Java public field */
    private static class ReflectionField implements FieldDescriptor
    {
        /**
         * Wraps a public field found by findField.
         */
        ReflectionField(Field fld)
        {
            field = fld;
        }

        public Class getType() { return field.getType(); }

        public void set(Object instance, Object value) throws AdaptorException
        {
            try {
                // Field.set unwraps boxed values and allows widening only, so a Long into an int
                // field fails with IllegalArgumentException.
                field.set(instance, value);
            } catch (IllegalArgumentException e) {
                throw new AdaptorException("IllegalArgumentException when setting field " + field.getName() + " in class " + field.getType().getName());
            } catch (IllegalAccessException e) {
                throw new AdaptorException("IllegalAccessException when setting field " + field.getName() + " in class " + field.getType().getName());
            } catch (NullPointerException e) {
                throw new AdaptorException("NullPointerException when setting field " + field.getName() + " in class " + field.getType().getName());
            } catch (ExceptionInInitializerError e) {
                throw new AdaptorException("ExceptionInInitializerError when setting field " + field.getName() + " in class " + field.getType().getName());
            }
        }

        public Object get(Object instance) throws AdaptorException
        {
            try {
                // Primitive fields are returned boxed, e.g. an int field as an Integer.
                return field.get(instance);
            } catch (IllegalArgumentException e) {
                throw new AdaptorException("IllegalArgumentException when getting field " + field.getName()+ " in class " + field.getType().getName());
            } catch (IllegalAccessException e) {
                throw new AdaptorException("IllegalAccessException when getting field " + field.getName() + " in class " + field.getType().getName());
            } catch (NullPointerException e) {
                throw new AdaptorException("NullPointerException when getting field " + field.getName() + " in class " + field.getType().getName());
            } catch (ExceptionInInitializerError e) {
                throw new AdaptorException("ExceptionInInitializerError when getting field " + field.getName() + " in class " + field.getType().getName());
            }
        }

        private Field field;
    }

    /** Generic wrapper for a bean field - a pair of read/write methods */
    private static class BeanField implements FieldDescriptor
    {
        /**
         * A property must have both a read and a write method, since the descriptor is used in
         * both directions; otherwise construction fails.
         */
        BeanField(PropertyDescriptor fld, Class cls) throws AdaptorException
        {
            field = fld;
            clazz = cls;

            readMethod = fld.getReadMethod();
            writeMethod = fld.getWriteMethod();

            if (readMethod == null) throw new AdaptorException("Field " + field.getName() + " in class " + clazz.getName() + " has no read method");
            if (writeMethod == null) throw new AdaptorException("Field " + field.getName() + " in class " + clazz.getName() + " has no write method");
        }

        public Class getType() { return field.getPropertyType(); }

        public void set(Object instance, Object value) throws AdaptorException
        {
            try {
                // The setter is called with the value as its single argument.
                writeMethod.invoke(instance, new Object[] { value });
            } catch (IllegalArgumentException e) {
                throw new AdaptorException("IllegalArgumentException when setting field " + field.getName() + " in class " + clazz.getName());
            } catch (IllegalAccessException e) {
                throw new AdaptorException("IllegalAccessException when setting field " + field.getName() + " in class " + clazz.getName());
            } catch (InvocationTargetException e) {
                debug.error("Exception when setting field", e);
                throw new AdaptorException("InvocationTargetException when setting field " + field.getName() + " in class " + clazz.getName());
            } catch (NullPointerException e) {
                throw new AdaptorException("NullPointerException when setting field " + field.getName() + " in class " + clazz.getName());
            } catch (ExceptionInInitializerError e) {
                debug.error("Exception when setting field", e);
                throw new AdaptorException("ExceptionInInitializerError when setting field " + field.getName() + " in class " + clazz.getName());
            }
        }

        public Object get(Object instance) throws AdaptorException
        {
            try {
                // The getter is called with no arguments.
                return readMethod.invoke(instance, new Object[] {  });
            } catch (IllegalArgumentException e) {
                throw new AdaptorException("IllegalArgumentException when reading field " + field.getName()+ " in class " + clazz.getName());
            } catch (IllegalAccessException e) {
                throw new AdaptorException("IllegalAccessException when reading field " + field.getName() + " in class " + clazz.getName());
            } catch (InvocationTargetException e) {
                debug.error("Exception when getting field", e);
                throw new AdaptorException("InvocationTargetException when reading field " + field.getName() + " in class " + clazz.getName());
            } catch (NullPointerException e) {
                throw new AdaptorException("NullPointerException when reading field " + field.getName() + " in class " + clazz.getName());
            } catch (ExceptionInInitializerError e) {
                debug.error("Exception when getting field", e);
                throw new AdaptorException("ExceptionInInitializerError when reading field " + field.getName() + " in class " + clazz.getName());
            }
        }

        private PropertyDescriptor field;
        private Class clazz;

        private java.lang.reflect.Method readMethod, writeMethod;
    }

    /** Looks up a public field of the class, caching descriptors per class and field name */
    private static FieldDescriptor findField(String flName, Class clazz)
        throws AdaptorException
    {
        // Returns a cached descriptor for the public field of the given name, creating and caching
        // it on first use.
        Map m;
        FieldDescriptor fd;
        debug.debug("Looking for field " + flName + " of " + clazz.getName());
        // synchronize getting the class field descriptor list
        synchronized (classFields)
        {
            // The lock on classFields is held only to find or create the per-class map; each
            // per-class map is then locked on its own, so lookups for different classes do not
            // wait on each other.
            if ((m = (Map) classFields.get(clazz)) == null)
                classFields.put(clazz, m = new HashMap());
        }
        // synchronize getting/storing a field descriptor
        synchronized (m)
        {
            if ((fd = (FieldDescriptor) m.get(flName)) == null) {
                try {
                    // getField finds only public fields, inherited ones included; the descriptor
                    // is cached under the field's own name, which is the requested name.
                    Field f = clazz.getField(flName);
                    fd = new ReflectionField(f);
                    m.put(f.getName(), fd);
                } catch (NoSuchFieldException e) {
                    // Failed lookups are not cached, so each later call for the same name searches
                    // the class again.
                    throw new AdaptorException("NoSuchFieldException when looking for field " + flName + " in class " + clazz.getName());
                } catch (SecurityException e) {
                    throw new AdaptorException("SecurityException when looking for field " + flName + " in class " + clazz.getName());
                }
            }
        }
        return fd;
    }
}
