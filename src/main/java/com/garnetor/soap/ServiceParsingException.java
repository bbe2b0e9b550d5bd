package com.garnetor.soap;

/**
 * Exception raised when the description file(s)
 * for a service are unavailable or cannot be parsed.
 * @see com.garnetor.soap.Service
 */
public class ServiceParsingException extends Exception {
	/**
	 * Creates a new ServiceParsingException 
	 * (Parsing or reading failed).
	 *
	 * @param msg A message describing the exception
	 */
	public ServiceParsingException(String msg) {
		super(msg);
	}
}
