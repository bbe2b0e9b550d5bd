/*
 * Drives SOAPServerHelper with whole HTTP requests held in memory and collects whatever it writes
 * into a ByteArrayOutputStream. One test checks the URL, header, length and body parsed from a
 * well-formed POST and the single reply it allows; the other feeds requests that must be refused
 * and a stream that fails on its first read.
 */
package com.garnetor.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** SOAPServerHelper, as a standalone server uses it, with requests in memory. */
public class SOAPServerHelperTest {
    /**
     * The constructor parses at once, so a malformed request throws from here and yields no
     * helper.
     */
    static SOAPServerHelper parse(String request, ByteArrayOutputStream out) throws Exception {
        return new SOAPServerHelper(new ByteArrayInputStream(request.getBytes("UTF-8")), out);
    }

    @Test
    public void parsesPostAndWritesReply() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SOAPServerHelper h = parse("POST http://x/soap/calc HTTP/1.1\r\nHost: x:8080\r\nContent-Length: 4\r\n"
                + "SOAPAction: \"urn:a\"\r\n\r\n<a/>", out);
        // The request line names host x; the expected URL takes x:8080 from the Host header
        // instead.
        assertEquals("http://x:8080/soap/calc", h.getURL());
        assertEquals("\"urn:a\"", h.getHeader("soapaction"));
        assertEquals(4, h.getContentLength());
        assertEquals("<a/>", new String(h.getBody().readAllBytes(), "UTF-8"));
        // é takes two bytes in UTF-8, so this four-character reply gives Content-length 5, and the
        // second reply adds nothing to the output.
        h.reply("<é/>");
        h.reply("twice");
        assertEquals("HTTP/1.1 200 OK\r\nContent-type: text/xml\r\nContent-length: 5\r\nConnection: close\r\n\r\n<é/>",
                out.toString("UTF-8"));
    }

    @Test
    public void malformedRequestsAreRefused() throws Exception {
        // Refused in turn: method PUT, no version, version HTTP/2, HTTP/1.1 with no headers, a
        // header line without a colon, and input ending before the blank line.
        String[] bad = { "PUT /x HTTP/1.0\r\n\r\n", "POST /x\r\n\r\n", "POST /x HTTP/2\r\n\r\n", "POST /x HTTP/1.1\r\n\r\n",
                "POST /x HTTP/1.0\r\nno colon\r\n\r\n", "POST /x HTTP/1.0\r\n" };
        for (String request : bad) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                parse(request, out);
                fail(request);
            } catch (HTTPParsingException e) {
            }
            // Only the PUT case is checked for a 501 reply written before the exception.
            if (request.startsWith("PUT"))
                assertTrue(out.toString("UTF-8").startsWith("HTTP/1.1 501 Method not implemented\r\n"));
        }
        // a connection that fails while the request line is read
        InputStream broken = new InputStream() {
            // Set by the first read, so any read after the IOException fails the test.
            boolean failed;

            public int read() throws IOException {
                assertFalse("read on after a read error", failed);
                failed = true;
                throw new IOException("connection reset");
            }
        };
        try {
            new SOAPServerHelper(broken, new ByteArrayOutputStream());
            fail("read error");
        } catch (HTTPParsingException e) {
        }
    }
}
