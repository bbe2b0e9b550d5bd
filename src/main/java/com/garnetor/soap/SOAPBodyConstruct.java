package com.garnetor.soap;

import org.w3c.dom.Element;

/**
 * SOAPBodyConstruct represents the &lt;SOAP:Body&gt; element in SOAP Message.
 * This interface brings some extra functionality to SOAPConstruct.
 *
 * @see SOAPConstruct
 */
public interface SOAPBodyConstruct extends SOAPConstruct
{
    /**
     * Create a &lt;SOAP:Method&gt; element with appropriate namespace version.
     * The method "uri" is added to list of used prefixes.
     *
     * @param name name of the Method element
     * @param uri uri to be associated with this Method element
     * @return the created &lt;SOAP:Method&gt; element
     */
    public SOAPConstruct createMethod(String name, String uri);

    /**
     * Not implemented typenamespace routines should be implemented
     * in special interface defined for the serializations.
     */
    void init(SOAPMessage msg, Namespaces ns, Element element);
    void load(SOAPMessage msg, Namespaces ns, Element element);
}
