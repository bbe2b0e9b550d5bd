package com.garnetor.soap;

/**
 * MessageBuildException is thrown, when the SOAP Message cannot be
 * built according to Method's internal schema. This happens when the
 * business method of deserialized from message and its internal
 * schema does not match. This can be caused either by a bug the the
 * service implementers code ot by invalid name case of
 * request/response message.
 */
public class MessageBuildException extends Exception
{
    /**
     * Carries only a text message with no chained cause, so the detail must be in the text.
     */
    public MessageBuildException(String text)
    {
	super(text);
    }
}
