/*
 * Builds one QualifiedValue per member of a CrunchedSchema.Type, in the order the schema lists
 * them, then moves data between those members and a SOAPConstruct. read fills each member from the
 * child construct found by its name, and store writes every member back into the given construct.
 * getMember finds a member by name and namespace URI, and setMember assigns a value through it.
 */
package com.garnetor.soap;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 *  CrunchedSchema.Type -> collection of QualifiedValues
 */

public class Struct {
	private static Category debug = Category.getInstance("SOAP2.Struct");
	private QualifiedValue[] members;
	private CrunchedSchema.Type schema;
	private Method method;
	private JavaSerializationRepository sr;

	Struct(Method method, CrunchedSchema.Type schema, JavaSerializationRepository sr)
	{
		debug.debug("Initializing Struct with schema");
		this.schema = schema;
		this.method = method;
		this.sr = sr;
		
		Vector qualifiedValues = new Vector();
		
		Iterator it = schema.getMembersList().iterator();
		while (it.hasNext())
		{
			CrunchedSchema.Member memSchema = (CrunchedSchema.Member)it.next();

			QualifiedValue value = new QualifiedValue(method, memSchema, sr);
			debug.debug("  Contains member "+value);
			qualifiedValues.add(value);
		}
		// An empty schema gives an empty array, so read and store then do nothing.
		members = (QualifiedValue[])qualifiedValues.toArray(new QualifiedValue[0]);
		debug.debug("Struct done: "+members.length+" members");
	}
	
	void read(SOAPConstruct soapStruct) throws DemarshallException
	{
		for (int i = 0; i < members.length; i++)
		{
			// The child is looked up by the member's name alone, with null as the second argument,
			// and whatever comes back is handed to the member unchanged.
			SOAPConstruct member = soapStruct.getConstructByName(members[i].getName(), null);

			members[i].read(member);
		}
	}
	
	void store(SOAPConstruct soapStruct) throws NoValueException
	{
		for (int i = 0; i < members.length; i++)
		{
			members[i].store(soapStruct);
		}
	}



	public QualifiedValue[] getMembers()
	{
		return(members);
	}


	public QualifiedValue getMember(String name, String uri) throws MemberNotFoundException
	{
		for (int i = 0; i < members.length; i++)
		{
			String 	memURI = members[i].getNameURI();
			// The URIs match only if both are null or both are non-null and equal, so the name "a"
			// with a null URI won't find a member whose URI is "urn:x".
			if (name.equals(members[i].getName()) &&
				(memURI == null && uri == null ||
				memURI != null && uri != null && memURI.equals(uri)))
			{
				return(members[i]);
			}
		}
		throw new MemberNotFoundException("Requested member '"+name+"':'"+uri+"' not found");
	}


	/**
	 * Sets the value of the named member.
	 */
	public void setMember(String name, String uri, Object value) throws MemberNotFoundException, InvalidValueException
	{
		getMember(name, uri).setValue(value);
	}
}
