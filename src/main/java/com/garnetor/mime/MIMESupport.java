package com.garnetor.mime;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Support for implementing HTTP stream in the GARNETOR SOAP extension model.
 * This permits to send and create MIME Multipart
 */
public class MIMESupport {
    /**
     * The name of the context value where you can get the corresponding stream to be upload or download.
     */
    public static String CONTEXT_STREAM = "MIME.part.stream";
    public static String CONTEXT_STREAM_EXCEPTION = "MIME.part.exception";
    public static String CONTEXT_CONTENT_ID = "MIME.part.content-id";
    public static String CONTEXT_CONTENT_TYPE = "MIME.part.content-type";
    public static String CONTEXT_CONTENT_DISPOSITION = "MIME.part.content-disposition";
    public static String SOAP_MULTIPART_BOUNDARY = "MIME_SOAP_Multipart_boundary_3k4h52k4nl2456uy";
    public static String SOAP_MULTIPART_TYPE = "Multipart/Related; boundary=" +
            SOAP_MULTIPART_BOUNDARY + "; type=text/xml";

    /**
     * The source stream to be read
     */
    private InputStream in;
    /**
     * Whereas the found boundary
     */
    private String boundary = null;
    /**
     * Whereas the found "type" attribute in root part
     */
    private String type = null;
    /**
     * Whereas the found "start" attribute in root part
     */
    private String start = null;

    /**
     * Decoder for unencoded mime data.
     *
     * @param in          the source Stream to be read. This is supposed just our beggining of MIME
     * @param contentType the content of the Content-Type field of message, supposed to be "multipart/related" type.
     * @throws MIMEException Invalid MIME data
     */
    public MIMESupport(InputStream in, String contentType)
            throws MIMEException {
        boolean theTypePassed = false;
        this.in = in;

        int index = 0;
        while (index < contentType.length()) {
            String thisToken = null;
            int quote = contentType.indexOf("\"", index);
            int semicolon = contentType.indexOf(";", index);
            if (quote >= 0 && ((semicolon > quote) || (semicolon < 0))) {
                // the parameter is quoted ...
                // Let's search for the next ;
                int backslash = contentType.indexOf("\\", quote);
                int secondQuote = contentType.indexOf("\"", quote + 1);
                // Let's search the corresponding quote
                while (backslash >= 0 && backslash < secondQuote) {
                    if (backslash == secondQuote - 1) {
                        secondQuote = contentType.indexOf("\"", secondQuote + 1);
                    }
                    backslash = contentType.indexOf("\\", backslash + 2);
                }
                if (secondQuote < 0) {
                    throw new MIMEException("Parsing MIME Multipart: invalid content-type declaration");
                }
                int nextSemicolon = contentType.indexOf(";", secondQuote);
                if (nextSemicolon >= 0) {
                    thisToken = contentType.substring(index, nextSemicolon);
                    index = nextSemicolon + 1;
                } else {
                    thisToken = contentType.substring(index);
                    index = contentType.length();
                }
            } else if (semicolon >= 0) {
                thisToken = contentType.substring(index, semicolon);
                index = semicolon + 1;
            } else {
                thisToken = contentType.substring(index);
                index = contentType.length();
            }
            if (!theTypePassed) {
                // skipping the MIME type itself
                theTypePassed = true;
                continue;
            }
            // processing Mime type parameter
            int assignment = thisToken.indexOf("=");
            if (assignment < 0) {
                continue;
            }
            String param = thisToken.substring(0, assignment).trim().toLowerCase();
            String value = unquote(thisToken.substring(assignment + 1).trim());
            if ("boundary".equals(param)) {
                this.boundary = value;
            } else if ("start".equals(param)) {
                this.start = value;
            } else if ("type".equals(param)) {
                this.type = value;
            }
        }

        if (this.boundary == null) {
            throw new MIMEException("Multipart without boundary specified");
        }

        // init modeBoundary
        this.boundary = "\r\n--" + this.boundary;

        // Let's skip first boundary and CRLF
        findFirst(in, boundary);
    }

    /**
     * Remove quotes.
     *
     * @param value the value possibly quoted
     * @return the unquoted value
     */
    private String unquote(String value) {
        if (value == null) {
            return null;
        }
        if (!value.startsWith("\"")) {
            return value;
        }
        StringBuffer sb = new StringBuffer(value.substring(1, value.length() - 1));
        for (int index = 0; index < sb.length(); index++) {
            if (sb.charAt(index) == '\\') {
                sb.deleteCharAt(index);
            }
        }
        return sb.toString();
    }

    /**
     * Get the "start" attribute of root content type (will typically be a Content-Id)
     *
     * @return Start ID or null if no ID present
     */
    public String getStartID() {
        return this.start;
    }

    /**
     * Get the "type" attribute of root content type
     *
     * @return The root type or null if no type present
     */
    public String getRootType() {
        return this.type;
    }

    /**
     * Get the next part.
     *
     * @param context call context to set return types etc ...
     * @return Returns the stream from which can be read the MIME part.
     */
    public InputStream getStream(Map context) throws MIMEException {
        return new MIMEPartSOAPInputStream(in, boundary, context);
    }

    /**
     * skip to beginning of MIME section.
     */
    private static void findFirst(InputStream in, String boundary)
            throws MIMEException {
        try {
            if (boundary == null) {
                return;
            }

            int boundaryLen = boundary.length();
            // the first boundary may lack the leading CRLF
            int i = 2;

            int c;
            while (i < boundaryLen) {
                c = in.read();
                if (c < 0 && i < boundaryLen) {
                    throw new MIMEException("Invalid MIME Multipart/Related content: premature end");
                }
                if (c == boundary.charAt(i)) {
                    i++;
                } else if (c == boundary.charAt(0)) {
                    i = 1;
                } else {
                    i = 0;
                }
            }

            // skip to end of line
            c = in.read();
            while (true) {
                if (c < 0 || c == '\r') {
                    c = in.read();
                    if (c == '\n' || c < 0) {
                        break;
                    }
                } else {
                    c = in.read();
                }
            }
        } catch (IOException ie) {
            throw new MIMEException("IO error: " + ie.getMessage());
        }
    }

    /**
     * Write MIME to an output stream.
     *
     * @param os          Stream to write to
     * @param mainData    The data of the SOAP message (constant in this version)
     * @param contentType MIME type of data sent
     * @param context     the call context where attachment are bringed or pieces of attachment
     */
    public static void writeMIME(OutputStream os,
                                 byte[] mainData,
                                 String contentType,
                                 Map context)
            throws MIMEException {
        try {
            DataOutputStream out = new DataOutputStream(os);

            // write main data (SOAP)
            out.writeBytes("\r\n--");
            out.writeBytes(SOAP_MULTIPART_BOUNDARY);
            out.writeBytes("\r\nContent-Type: ");
            out.writeBytes(contentType);
            out.writeBytes("\r\nContent-Transfer-Encoding: binary" + "\r\n\r\n");
            out.write(mainData, 0, mainData.length);
            out.writeBytes("\r\n--");
            out.writeBytes(SOAP_MULTIPART_BOUNDARY);

            Object old = null;
            while (context.containsKey(CONTEXT_STREAM)) {
                Object o = context.get(CONTEXT_STREAM);
                if (o == null || (!(o instanceof InputStream)) || old == o) {
                    break;
                }
                // preventing loooping
                old = o;
                InputStream in = (InputStream) o;

                if (context.get(CONTEXT_CONTENT_TYPE) != null) {
                    out.writeBytes("\r\nContent-Type: ");
                    out.writeBytes(context.get(CONTEXT_CONTENT_TYPE).toString());
                }
                if (context.get(CONTEXT_CONTENT_ID) != null) {
                    out.writeBytes("\r\nContent-ID: ");
                    out.writeBytes(context.get(CONTEXT_CONTENT_ID).toString());
                }
                out.writeBytes("\r\nContent-Transfer-Encoding: binary" + "\r\n\r\n");
                byte[] buf = new byte[0x200];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.writeBytes("\r\n--");
                out.writeBytes(SOAP_MULTIPART_BOUNDARY);
            }

            // end MIME ...
            out.writeBytes("--\r\n");
            out.flush();
        } catch (IOException ie) {
            throw new MIMEException("IO Exception: " + ie.getMessage());
        }
    }
}
