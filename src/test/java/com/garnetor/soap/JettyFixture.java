package com.garnetor.soap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the webapp (src/main/webapp with the built classes in WEB-INF/classes) copied to
 * a temporary directory and served by an embedded Jetty on a free port, the way the README's
 * start command serves target/soap.
 */
public class JettyFixture {
    public final File webapp;
    private final Server server = new Server(0);

    public JettyFixture() throws Exception {
        webapp = Files.createTempDirectory("webapp").toFile();
        copy(Paths.get("src/main/webapp"), webapp.toPath());
        copy(Paths.get("target/classes"), webapp.toPath().resolve("WEB-INF/classes"));
        WebAppContext context = new WebAppContext(webapp.getPath(), "/");
        server.setHandler(context);
        start();
    }

    /** Starts the server again after stop(), reading the webapp's files (e.g. web.xml) anew. */
    public void start() throws Exception {
        server.start();
    }

    /** The URL of the dispatcher servlet, plus path (e.g. "/calc" or "?action=list"). */
    public String url(String path) {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/soap" + path;
    }

    public File file(String path) {
        return new File(webapp, path);
    }

    /** Writes a file of the webapp. */
    public void write(String path, String text) throws IOException {
        Files.write(file(path).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Copies the test services (testsvc) into WEB-INF/classes, so that they load with the
     * servlet's own copy of the toolkit classes, as deployed classes do.
     */
    public void copyTestServices() throws IOException {
        copy(Paths.get("target/test-classes/com/garnetor/soap/testsvc"),
                file("WEB-INF/classes/com/garnetor/soap/testsvc").toPath());
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Copies a directory tree. */
    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** An HTTP reply: status, content type and body. */
    public static class Reply {
        public int status;
        public String contentType;
        public String body;
    }

    /** Sends a request; body null makes it a GET. */
    public static Reply send(String url, String contentType, String soapAction, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (contentType != null)
            c.setRequestProperty("Content-Type", contentType);
        if (soapAction != null)
            c.setRequestProperty("SOAPAction", soapAction);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.contentType = c.getContentType();
        try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (in != null)
                in.transferTo(b);
            r.body = b.toString("UTF-8");
        }
        return r;
    }

    public Reply get(String query) throws IOException {
        return send(url(query), null, null, null);
    }

    public Reply post(String path, String soapAction, String envelope) throws IOException {
        return send(url(path), "text/xml; charset=utf-8", soapAction, envelope.getBytes("UTF-8"));
    }
}
