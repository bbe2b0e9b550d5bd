package com.garnetor.soap;

/**
 * MemberNotFoundException is thrown when a value is requested
 * and no such value exists.
 */
public class MemberNotFoundException extends Exception
{
    /**
     * Thrown by getParam and setReturnValue when no parameter matches.
     */
    public MemberNotFoundException(String text)
    {
	super(text);
    }
}
