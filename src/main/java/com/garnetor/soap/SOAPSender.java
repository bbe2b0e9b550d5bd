/*
 * Contract for a transport that sends a SOAP message string with an action to an address.
 */
package com.garnetor.soap;

import java.io.InputStream;
import java.net.MalformedURLException;

public interface SOAPSender {
    public void setAddress(String address) throws MalformedURLException;
    public InputStream send(String message, String soapAction) throws SOAPServerErrorException;
}
