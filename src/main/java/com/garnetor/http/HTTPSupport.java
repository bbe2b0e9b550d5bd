package com.garnetor.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Utility methods for creating or parsing HTTP messages
 */
public class HTTPSupport {

    /**
     * Parse headers of HTTP message.
     * <p/>
     * This routine reads data from a stream, parses all headers,
     * and places their values into the map. It then stops at the empty line
     * after all headers are parsed. The header field names are stored in
     * upper-case.
     *
     * @param stream  InputStream to read
     * @param headers Map to place the headers into
     * @throws HTTPParsingException Header parsing failed
     */
    static public void parseHeaders(InputStream stream, Map headers)
            throws HTTPParsingException {
        for (; ;) {
            String line = readLine(stream); // line is one header field
            if (line.length() == 0)
                break; //end of headers (empty line)
            int colon = line.indexOf(':');
            if (colon < 0)
                throw new HTTPParsingException("Malformed header line");
            String headerName = line.substring(0, colon).toUpperCase();
            String headerVal = line.substring(colon + 1).trim();

            if (headers.containsKey(headerName)) {
                String old = (String) headers.get(headerName);
                headerVal = old + ", " + headerVal;
            }
            headers.put(headerName, headerVal);
        }
    }


    /**
     * Utility routine for reading a line from an InputStream.
     * Read until a newline (the only allowed delimiter is '\n')
     * is encountered and return the string. Other line ending
     * characters (\r) are read and ignored.
     *
     * @param stream InputStream to read
     * @return String containing the line
     * @throws HTTPParsingException I/O error or other problem encountered
     */
    static private String readLine(InputStream stream) throws HTTPParsingException {
        StringBuffer result = new StringBuffer("");
        int c = '\000';
        while (c != '\n') {
            try {
                c = stream.read();
            } catch (IOException e) {
                throw new HTTPParsingException("Read failure: " + e.getMessage());
            }
            if (c < 0)
                throw new HTTPParsingException("Incomplete request header");
            if (c != '\n' && c != '\r')
                result.append((char) c);
        }
        return result.toString();
    }
}
