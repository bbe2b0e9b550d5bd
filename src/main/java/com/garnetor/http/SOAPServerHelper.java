package com.garnetor.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.apache.log4j.Category;

/**
 * This class parses an incoming HTTP request and helps
 * users implement SOAP over HTTP in the server side.
 */

public class SOAPServerHelper {

    /**
     * Class which handles logging support
     */
    static private Category debug = Category.getInstance("HTTP");

    /**
     * protocol of the request line
     */
    private String protocol = "";

    /**
     * url
     */
    private String path = "";

    /**
     * host, from Host header, or empty string.
     */
    private String host = "";

    /**
     * input body for the request
     */
    private InputStream body;

    /**
     * headers found in the request
     */
    private Hashtable headers = new Hashtable();

    /**
     * Content-Length passed to us (-1 if none)
     */
    private int contentLength = -1;

    /**
     * stream to write replies
     */
    private OutputStream output;

    /**
     * flag indicating that the request was already answered
     */
    private boolean closed = false;

    /**
     * stores the request line and headers also in raw form
     */
    private ByteArrayOutputStream rawData = new ByteArrayOutputStream();


    /**
     * Construct a new SOAPServerHelper
     */
    public SOAPServerHelper(InputStream in, OutputStream out) throws HTTPParsingException {
        super();
        output = out;
        doParseHeaders(in);
        fillMyValues();
        body = in;
    }


    /**
     * returns a URL composed from the Host and path parameters
     */
    public String getURL() {
        return "http://" + host + path;
    }

    /**
     * returns the host taken from the Host header.
     */
    public String getHost() {
        return host;
    }

    /**
     * returns the "path" as indicated in the HTTP request first line.
     */
    public String getPath() {
        return path;
    }

    /**
     * returns an input stream from which the body including
     * the terminating CRLF can be read
     */
    public InputStream getBody() {
        return body;
    }

    /**
     * returns the content-length set by the caller using
     * the Content-Length header or -1 if none was found.
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * return the raw data read so far: the request line
     * and the HTTP headers
     */
    public byte[] getRaw() {
        return rawData.toByteArray();
    }

    /**
     * Get the value of some header from the HTTP headers passed.
     *
     * @param name Header name (upper case)
     * @return Value of the header
     */
    public String getHeader(String name) {
        return (String) headers.get(name.toUpperCase());
    }

    // request line and headers parsing, and error handling

    /**
     * Perform the parsing of incoming stream.
     * Read request line and headers.
     *
     * @param in Stream to read from
     * @throws HTTPParsingException Exception encountered during parsing
     */
    private void doParseHeaders(InputStream in)
            throws HTTPParsingException {


        //read request line ...
        int methodLen;
        String line = readLine(in);
        if (line.startsWith("POST ")) {
            methodLen = 5;
        } else if (line.startsWith("GET ")) {
            methodLen = 4;
        } else {
            error(501, "Method not implemented");
            throw new HTTPParsingException("Neither a POST nor a GET request");
        }
        int spacePos = line.indexOf(' ', methodLen);
        if (spacePos < 0)
            throw new HTTPParsingException("Malformed request line");
        path = line.substring(methodLen, spacePos);
        if (path.length() == 0)
            throw new HTTPParsingException("Empty URL");
        try {
            URL local = new URL("file:");
            URL url = new URL(local, path);
            path = url.getPath();
        } catch (MalformedURLException e) {
            throw new HTTPParsingException("Malformed request url");
        }
        protocol = line.substring(spacePos + 1);

        // check protocol type
        if (!protocol.equalsIgnoreCase("HTTP/1.1")
                && !protocol.equalsIgnoreCase("HTTP/1.0"))
            throw new HTTPParsingException("Unknown protocol");

        //now for the headers ...
        HTTPSupport.parseHeaders(in, headers);
    }

    /**
     * pick up from the headers the following :
     * - host
     * - contentLength
     * requires that the headers already be parsed
     */
    private void fillMyValues() throws HTTPParsingException {
        // check that Host header is present for HTTP 1.1
        if (protocol.equals("HTTP/1.1") && !headers.containsKey("HOST")) {
            error(400, "bad request - missing Host header");
            throw new HTTPParsingException("missing Host header");
        }

        //now defaults ...
        if (host.length() == 0)
            host = (String) headers.get("HOST");
        if (host == null)
            host = "";

        if (headers.containsKey("CONTENT-LENGTH")) {
            try {
                contentLength = Integer.parseInt((String) headers.get("CONTENT-LENGTH"));
            } catch (NumberFormatException e) {
                error(400, "bad request - bad Content-Length header");
                throw new HTTPParsingException("bad Content-Length header");
            }
        }
    }

    /**
     * Utility routine for reading a line from an InputStream.
     * Read until a newline (the only allowed delimiter is '\n')
     * is encountered and return the string. Other line ending
     * characters (\r) are read and ignored.
     *
     * @param in InputStream to read
     * @return Line of input
     * @throws HTTPParsingException Something broke
     */
    private String readLine(InputStream in)
            throws HTTPParsingException {
        StringBuffer result = new StringBuffer("");
        int c = '\000';
        while (c != '\n') {
            try {
                c = in.read();
            } catch (IOException e) {
                debug.error("Exception caught: " + e.getMessage());
                throw new HTTPParsingException("Read failure: " + e.getMessage());
            }
            if (c < 0) {
                throw new HTTPParsingException("Incomplete request header");
            }
            rawData.write(c);
            if (c != '\n' && c != '\r') {
                result.append((char) c);
            }
        }
        debug.debug("HTTP: " + result.toString());
        return result.toString();
    }

    /**
     * Generate an error reply to the client (empty content)
     */
    private void error(int code) {
        try {
            reply(code, "error occurred", null);
        } catch (IOException e) {
        }
    }

    /**
     * Generate a proper HTTP reply to the client
     * (empty content body, just headers).
     *
     * @param code Error code to return
     * @param msg  Message to return
     */
    private void error(int code, String msg) {
        try {
            reply(code, msg, null);
        } catch (IOException e) {
        }
    }

    /**
     * Send a HTTP reply. The error code and message as well as
     * whatever you supply is returned to the user.
     *
     * @param code error code (200,404, etc.)
     * @param msg  message
     * @param data String you want to return - encoded UTF-8
     */
    public void reply(int code, String msg, String data)
            throws IOException {
        if (closed) {
            return;
        }
        closed = true;

        if (msg == null || msg.length() == 0) {
            msg = "no message";
        }

        String charset = "UTF-8";
        OutputStreamWriter out = new OutputStreamWriter(output, charset);
        out.write("HTTP/1.1 " + code + " " + msg + "\r\n");
        if (data != null && data.length() != 0) {
            out.write("Content-type: " + "text/xml" + "\r\n");
            out.write("Content-length: " + data.getBytes(charset).length + "\r\n");
            out.write("Connection: close" + "\r\n");
            out.write("\r\n");
            out.write(data);
        } else {
            out.write("Content-length: 0\r\n");
            out.write("\r\n");
        }
        out.flush();
        output = null;
    }

    /**
     * Send a HTTP reply (OK).
     * The data is just whatever you want to return to the user.
     *
     * @param data Data to send - encoded in UTF-8
     */
    public void reply(String data)
            throws IOException {
        reply(200, "OK", data);
    }
}
