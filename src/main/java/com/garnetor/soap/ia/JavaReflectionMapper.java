/*
 * Resolves struct-kind QualifiedValues to Java classes by putting a package, chosen by the value's
 * type URI, in front of the XML type name. Other kinds are handed to JavaMapper. configure fills
 * the URI-to-package map and the default package from package child elements, and mapToClass reads
 * them, so configuration has to come before mapping.
 */
package com.garnetor.soap.ia;

import com.garnetor.dom.DOM;
import com.garnetor.soap.AdaptorException;
import com.garnetor.soap.JavaMapper;
import com.garnetor.soap.QualifiedValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class JavaReflectionMapper extends JavaMapper
{
	private static Category debug = Category.getInstance("SOAP.Server");
	private String defaultPackageName = "";
	private Map packageRegistry = new HashMap();

	public synchronized void configure(Element config)
		throws AdaptorException
	{
		Element elem = DOM.getFirstChildElement(config);
		while (elem != null) {
			String name = elem.getTagName();
			if (!name.equals("package")) {
				throw new AdaptorException("Invalid element in configuration: "+name);
			}
			String uri = elem.getAttribute("uri").trim();
			String packageName = DOM.getElementText(elem).trim();
			if (packageName.length() == 0) {
				throw new AdaptorException(
					"Empty package supplied when binding to URI '"+uri+"'");
			}
			// A trailing dot is added so that "com.x" becomes "com.x." and the name built in
			// mapToClass reads "com.x.Foo".
			if (packageName.charAt(packageName.length()-1) != '.') {
				packageName += '.';
			}
			// A blank uri sets the default package, and a later blank uri overwrites it, while a
			// repeated non-blank URI is rejected below.
			if (uri.length() == 0) {
				defaultPackageName = packageName;
			} else {
				String curr = (String)packageRegistry.get(uri);
				if (curr != null) {
					// The substring drops the trailing dot added above.
					throw new AdaptorException("URI '"+uri+
						"' already bound to package '"+curr.substring(0,curr.length()-1)+"'");
				}
				packageRegistry.put(uri, packageName);
			}
			elem = DOM.getNextSiblingElement(elem);
		}
	}
	
	/**
	 * Maps XML type to Java Class object.  May return null in case of some kind of
	 * failure.
	 */
	public Class mapToClass(QualifiedValue qv, boolean forName) {
		if (qv.getKind() != QualifiedValue.KND_STRUCT) {
			return(super.mapToClass(qv, forName));
		}
		String type = qv.getType();
		if (type == null) {
			// anonymous
			return(null);
		}
		String ns = qv.getTypeURI();
		String packageName = null;
		if (ns != null) {
			packageName = (String)packageRegistry.get(ns);
		}
		// A null type URI, or one with no registered package, falls back to the default package.
		if (packageName == null) {
			packageName = defaultPackageName;
		}
		String clName = packageName+type;
		
		try {
			return(QualifiedValue.getSystemClass(clName));
		} catch (AdaptorException e) {
			return(null);
		}
	}
}
