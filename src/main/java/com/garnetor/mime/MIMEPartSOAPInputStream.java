package com.garnetor.mime;

import com.garnetor.http.HTTPParsingException;
import com.garnetor.http.HTTPSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserialization of MIME Multipart/Related data contents.
 */
public class MIMEPartSOAPInputStream extends InputStream {
    private PushbackInputStream in;
    private String boundary;
    private int boundaryLen;

    private Map context;

    /**
     * Construct a new SOAP part stream
     *
     * @param in       source inputstream
     * @param boundary boundary marker (including prefix "\r\n--" but without trailing CR-LF)
     * @param context  call context to store the part information into, may be null
     */
    MIMEPartSOAPInputStream(InputStream in, String boundary, Map context)
            throws MIMEException {
        super();
        this.in = new PushbackInputStream(in, 0x50);
        if (boundary == null) {
            boundary = "\r\n--";
        }
        this.boundary = boundary;
        boundaryLen = boundary.length();

        this.context = context;

        Map rootHeaders = new HashMap();
        try {
            HTTPSupport.parseHeaders(in, rootHeaders);
        } catch (HTTPParsingException pe) {
            throw new MIMEException("Invalid MIME Multipart/Related first part headers: " + pe.getMessage());
        }

        // let's set attachment info in the call context
        if (context != null) {
            if (rootHeaders.get("CONTENT-ID") != null) {
                context.put(MIMESupport.CONTEXT_CONTENT_ID,
                        rootHeaders.get("CONTENT-ID"));
            } else {
                context.remove(MIMESupport.CONTEXT_CONTENT_ID);
            }
            if (rootHeaders.get("CONTENT-TYPE") != null) {
                context.put(MIMESupport.CONTEXT_CONTENT_TYPE,
                        rootHeaders.get("CONTENT-TYPE"));
            } else {
                context.remove(MIMESupport.CONTEXT_CONTENT_TYPE);
            }
            if (rootHeaders.get("CONTENT-DISPOSITION") != null) {
                context.put(MIMESupport.CONTEXT_CONTENT_DISPOSITION,
                        rootHeaders.get("CONTENT-DISPOSITION"));
            } else {
                context.remove(MIMESupport.CONTEXT_CONTENT_DISPOSITION);
            }
        }

    }

    /**
     * Read next character from the input stream
     *
     * @return character read or -1
     */
    @Override
    public int read() throws IOException {
        if (in == null) {
            return -1;
        } else {


            int b;
            int i = 0;

            // read on as long as the input matches the boundary
            b = this.in.read();
            while (b >= 0 && b == this.boundary.charAt(i)) {
                // register our boundary char
                i++;
                // have we finished ?
                if (i == boundaryLen) {
                    break; // got the boundary so break !
                }
                b = in.read();
            }
            if (b < 0) {
                throw new IOException("Invalid MIME Multipart/Related content: premature end");
            }
            if (i == boundaryLen) {
                // Boundary found ...

                boolean endOfMime = false;
                // Note if it is a '--' we have reached end of MIME stream
                b = in.read();
                if (b >= 0 && b == '-') {
                    b = in.read();
                    if (b >= 0 && b == '-') {
                        // end of MIME data - return EOF
                        endOfMime = true;
                    }
                }
                if (!endOfMime) {
                    // skip rest of line until CRLF
                    while (true) {
                        if (b < 0 || b == '\r') {
                            b = in.read();
                            if (b == '\n' || b < 0) {
                                break;
                            }
                        } else {
                            b = in.read();
                        }
                    }

                    // another part starts
                    // recursively load parts for another SOAP ...
                    if (context != null) {
                        try {
                            InputStream partSoap = new MIMEPartSOAPInputStream(in, boundary, context);
                            context.put(MIMESupport.CONTEXT_STREAM, partSoap);
                            context.remove(MIMESupport.CONTEXT_STREAM_EXCEPTION);
                        } catch (MIMEException me) {
                            context.put(MIMESupport.CONTEXT_STREAM_EXCEPTION, me);
                            context.remove(MIMESupport.CONTEXT_STREAM);
                        }
                    }

                } else {
                    // MIME stream ends here ...
                    // reset value for next MIME stream.
                    if (context != null) {
                        context.remove(MIMESupport.CONTEXT_STREAM);
                        context.remove(MIMESupport.CONTEXT_STREAM_EXCEPTION);
                        context.remove(MIMESupport.CONTEXT_CONTENT_TYPE);
                        context.remove(MIMESupport.CONTEXT_CONTENT_ID);
                        context.remove(MIMESupport.CONTEXT_CONTENT_DISPOSITION);
                    }
                }
                in = null;
                return -1;
            }
            if (i == 0) {
                return b;
            }
            // partial boundary match: push back and return its first char
            in.unread(b);
            for (int n = i - 1; n >= 1; n--) {
                in.unread(this.boundary.charAt(n));
            }
            i = 0;
            return this.boundary.charAt(0);

        }
    }

}
