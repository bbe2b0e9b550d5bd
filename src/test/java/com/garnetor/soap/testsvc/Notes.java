package com.garnetor.soap.testsvc;

import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.CallContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** A service that reads and leaves MIME attachments in its call context. */
public class Notes {
    /**
     * Returns the content type and text of the request's attachment (null without one) and leaves
     * reply, if not null, in the context as the attachment of the response.
     */
    public String note(String reply) throws IOException {
        Hashtable context = CallContext.get();
        InputStream in = (InputStream) context.get(MIMESupport.CONTEXT_STREAM);
        String text = null;
        if (in != null)
            text = context.get(MIMESupport.CONTEXT_CONTENT_TYPE) + ": " + new String(in.readAllBytes(), "UTF-8");
        if (reply != null) {
            context.put(MIMESupport.CONTEXT_STREAM, new ByteArrayInputStream(reply.getBytes("UTF-8")));
            context.put(MIMESupport.CONTEXT_CONTENT_TYPE, "text/plain");
            context.put(MIMESupport.CONTEXT_CONTENT_ID, "<reply>");
        }
        return text;
    }
}
