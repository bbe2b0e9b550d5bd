/*
 * Holds a type name with an optional type URI, read back through getters.
 */
package com.garnetor.soap;

/**
 * Type is combination of type & type URI
 */

public class TypeInfo {
	private String type;
	private String tpUri;
	
	public TypeInfo(String type, String tpUri)
	{
		this.type = type;
		this.tpUri = tpUri;
	}
	
	public String getType()
	{
		return(type);
	}
	
	public String getUri()
	{
		return(tpUri);
	}
	
	public String toString()
	{
		// With URI "u", the type "int" prints as "int{u}".
		return(tpUri == null ? type : type+"{"+tpUri+"}");
	}
}
