package com.garnetor.soap;

/**
 * NoValueException is thrown, when a value is searched
 * but has not been set yet.
 */
public class NoValueException extends Exception
{
    /**
     * Carries only a text message with no chained cause.
     */
    public NoValueException(String text)
    {
	super(text);
    }
}
