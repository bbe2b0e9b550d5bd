package com.garnetor.http;

import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.mime.MIMEException;
import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.CallContext;
import com.garnetor.soap.SOAPSender;
import com.garnetor.soap.SOAPServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * This class implements the SOAPSender interface by implementing SOAP over HTTP.
 */

public class SOAPClientHelper implements SOAPSender {

    /**
     * Class which handles logging support
     */
    static private Category debug = Category.getInstance("HTTP");

    /**
     * Size of buffer for data exchange with an HTTP server
     */
    private static final int BUFSIZE = 0x100;

    /**
     * Destination HTTP URL
     */
    private URL url;

    /**
     * Error code for I/O errors
     */
    public static final int HTTP_IO_ERROR = 599;

    /**
     * Set the address at which we will communicate.
     * This is an HTTP URL or a Socket address.
     *
     * @param address The HTTP URL or the Socket address.
     */
    @Override
    public void setAddress(String address) throws MalformedURLException {
        //our transport is HTTP - expecting an HTTP url here
        url = new URL(address);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
            throw new MalformedURLException("not an http(s) resource");
    }

    /**
     * Send SOAP message and return the reply.
     *
     * @param message    XML message to send (UTF-8 encoded)
     * @param actionURI  SOAP action header value to use
     * @return InputStream with the XML reply
     */
    @Override
    public InputStream send(String message, String actionURI)
            throws SOAPServerErrorException {
        InputStream reply = null;

        try {
            debug.debug("sending: '" + url + "' (" + actionURI + ")\n" + SimpleXMLFormatter.format(message));

            byte[] msgBytes = message.getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            Map context = CallContext.get();
            boolean mimeMultipart = context.containsKey(MIMESupport.CONTEXT_STREAM);
            if (mimeMultipart) {
                connection.setRequestProperty("Content-type", MIMESupport.SOAP_MULTIPART_TYPE);
            } else {
                connection.setRequestProperty("Content-type", "text/xml");
            }

            if (actionURI == null) {
                actionURI = "";
            } else {
                actionURI = "\"" + actionURI + "\"";
            }
            connection.setRequestProperty("SOAPAction", actionURI);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();

            if (mimeMultipart) {
                try {
                    MIMESupport.writeMIME(out, msgBytes, "text/xml", context);
                } catch (MIMEException me) {
                    throw new SOAPServerErrorException(499, "MIME Multipart sending: " + me.getMessage());
                }
            } else {
                out.write(msgBytes);
            }
            out.flush();

            try {
                reply = connection.getInputStream();
            } catch (IOException ex) {
                // let's get response code
                int errCode = connection.getResponseCode();
                reply = connection.getErrorStream();
                if (reply == null || connection.getContentType() == null ||
                        !connection.getContentType().startsWith("text/xml"))
                    throw new SOAPServerErrorException(errCode, connection.getResponseMessage());
                // else reply remains open!
            }

            String replyType = connection.getContentType();

            if (replyType == null) {
                throw new SOAPServerErrorException(HTTP_IO_ERROR, "Server returned no content-type!");
            }

            if (!replyType.toLowerCase().startsWith("multipart/related")) {
                // nothing special
                context.remove(MIMESupport.CONTEXT_STREAM);
                return reply;
            }

            // Multipart reply

            MIMESupport mime;
            try {
                mime = new MIMESupport(reply, replyType);
            } catch (MIMEException me) {
                throw new SOAPServerErrorException(499, "Multipart exception: " + me.getMessage());
            }

            String type = mime.getRootType();

            if (type == null || !type.startsWith("text/xml")) {
                throw new SOAPServerErrorException(499, "Multipart root not of expected type text/xml");
            }

            try {
                reply = mime.getStream(context);
            } catch (MIMEException me) {
                throw new SOAPServerErrorException(499, me.getMessage());
            }


        } catch (IOException e) {
            throw new SOAPServerErrorException(HTTP_IO_ERROR, "communication error");
        }
        return reply;
    }

}
