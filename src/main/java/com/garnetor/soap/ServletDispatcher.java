package com.garnetor.soap;

import com.garnetor.debug.DebugSystem;
import com.garnetor.dom.DOM;
import com.garnetor.mime.MIMEException;
import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.tools.DeploymentException;
import com.garnetor.soap.tools.DeploymentTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * ServletDispatcher is a servlet which handles SOAP 
 * POST requests by passing them to generic adaptors 
 * (default is a GenericAdaptorImpl).
 * <P>
 * The URL key is taken from the path info of the 
 * request; a SOAPAction header is required.
 * <P>
 * GET requests and deployment POST requests are used 
 * for management, unless the "noadmin" init parameter is set.
 */
public class ServletDispatcher extends HttpServlet {
	private static Category debug = Category.getInstance("SOAP.servlet");

	/**
	 * Structure to convert URLs (i.e the keys) to GenericAdaptor instances.
	 *
	 */
	private Map urlMapping = new Hashtable();

	/**
	 * The directory where the configuration file is located
	 */
	private String configDir;

	/**
	 * The servlet context
	 */
	private ServletContext servletContext;

	/**
	 * The base of the configuration URL
	 */
	private URL configBase;

	/**
	 * The location of the configuration file
	 */
	private String configPath;

	/**
	 * The location of the configuration file as a File object (for management support)
	 */
	private File configFile;

	/**
	 * True if management protocol is supported
	 */
	private boolean managementAllowed = true;

	/**
	 * Interpret a url with respect to the configuration base.
	 * <P>
	 * If the url is not null or empty, determine 
	 * if it's a web resource (starting with "/"), 
	 * or relative to the configuration file, and 
	 * return an absolute URL for it.
	 *
	 * @param url the url to be fixed up
	 */
	private String fixUrl(String url) {
		URL res;
		if (url == null || url.length() == 0)
			return null;
		try {
			if (url.charAt(0) == '/') {
				res = servletContext.getResource(url);
				return res == null ? null : res.toString();
			}
		} catch (MalformedURLException e) {}
		try {
			if (configBase != null)
				return (new URL(configBase, url)).toString();
		} catch (MalformedURLException e) {}
		return DOM.fixUrl(url);
	}

	/**
	 * Initialize the servlet: locate and load the configuration file.
	 */
	public void init() throws ServletException {
		DebugSystem.configure();
		servletContext = getServletConfig().getServletContext();
		managementAllowed = getInitParameter("noadmin") == null;
		configPath = fixUrl(getInitParameter("config"));
		if (configPath == null)
			throw new ServletException("No configuration file supplied");
		try {
			URL url = new URL(configPath);
			if (url.getProtocol().equals("file"))
				configFile = new File(url.getPath());
		} catch (MalformedURLException e) {}
		try {
			configBase = new URL(configPath);
		} catch (MalformedURLException e) {}
		configure();
		debug.info("ServletDispatcher initialized");
	}

	/**
	 * Load the configuration. This code is used when the servlet 
	 * is loaded, and also for the reconfiguration command.
	 */
	private synchronized void configure() throws ServletException {
		Element root;
		Map toBeDeleted;
		// A copy of the map is made and entries still present in the configuration 
		// are removed from it; after the loop, the remaining entries
		// are removed from the map.
		try {
			root = DOM.loadDocument(configPath, true).getDocumentElement();
		} catch (Exception e) {
			throw new ServletException("Error parsing '"+configPath+"':  " + e.getMessage());
		}
		if (root == null || !root.getTagName().equals("dispatcher")) {
			throw new ServletException("dispatcher element not found in " + configPath);
		}
		toBeDeleted = new HashMap();
		toBeDeleted.putAll(urlMapping);
		for (Element elem = DOM.getFirstChildElement(root); elem != null; elem = DOM.getNextSiblingElement(elem)) {
			String name = elem.getTagName();
			if (!name.equals("adaptor"))
				throw new ServletException("Invalid element in configuration: " + name);
			String gaClassName = elem.getAttribute("class").trim();
			String url = elem.getAttribute("url").trim();
			String sd = fixUrl(elem.getAttribute("sd").trim());
			String headersUrl = fixUrl(elem.getAttribute("headers").trim());
			String serializersUrl = fixUrl(elem.getAttribute("serializers").trim());
			String defaultBody = elem.getAttribute("bodyClass").trim();
			GenericAdaptor ga;
			if (!url.startsWith("/"))
				url = "/" + url;
			if (urlMapping.get(url) != null) {
				toBeDeleted.remove(url);
				continue;
			}
			if (sd == null) {
				debug.error("Service description file not found for '"+url+"'");
				continue;
			}
			try {
				if (gaClassName.equals(""))
					ga = new GenericAdaptorImpl();
				else
					ga = (GenericAdaptor) Class.forName(gaClassName).newInstance();
				JavaSerializationRepository sr = new JavaSerializationRepository();
				if (serializersUrl != null)
					sr.load(serializersUrl);
				HeaderProcessorRepository h = new HeaderProcessorRepository(headersUrl);
				Class bodyClass = null;
				if (defaultBody != null && defaultBody.length() != 0)
					bodyClass = Class.forName(defaultBody);
				Service svc = Service.getInstance(sd, sr);
				ga.configure(svc, elem, h, sr, bodyClass);
				urlMapping.put(url, ga);
				debug.info("Bound service to '"+url+"'");
			} catch (JavaSerializationException e) {
				debug.error("Error binding adaptor to '"+url+"': " + e.getMessage());
			} catch (ServiceParsingException e) {
				debug.error("Error binding adaptor to '"+url+"': " + e.getMessage());
			} catch (AdaptorException e) {
				debug.error("Error binding adaptor to '"+url+"': " + e.getMessage());
			} catch (ClassNotFoundException e) {
				debug.error("Error binding adaptor to '"+url+"': " + e.getMessage());
			} catch (InstantiationException e) {
				debug.error("Instantiation error for '"+url+"'", e);
			} catch (IllegalAccessException e) {
				debug.error("Error binding adaptor to '"+url+"': " + e.getMessage());
			}
		}

		// remove services no longer configured (if any)
		Iterator it = toBeDeleted.keySet().iterator();
		while (it.hasNext()) {
			String url = (String) it.next();
			urlMapping.remove(url);
			debug.info("Removed service at '" + url + "'");
		}

	}

	/**
	 * Deploy a service, using DeploymentTool. This method 
	 * is executed when a multipart/form-data POST request 
	 * with the query "action=deploy" is received. 
	 * 
	 * @param req the servlet request
	 * @param resp the servlet response
	 * @param contentType the full Content-type field
	 */
	private synchronized void deployService(HttpServletRequest req, HttpServletResponse resp, String contentType)
			throws ServletException {
		debug.info("Deploying service(s)");
		UserOutputWriter wrt = new UserOutputWriter(resp);
		ServletInputStream inputStream;
		try {
			inputStream = req.getInputStream();
		} catch (IOException e) {
			wrt.error("Cannot read/write from/to client: " + e.getMessage());
			wrt.stop();
			return;
		}
		String baseDirS = fixUrl("/");
		File baseDir = null;
		try {
			URL url = new URL(baseDirS);
			if (url.getProtocol().equals("file"))
				baseDir = new File(url.getPath());
		} catch (MalformedURLException e) {}
		if (configFile == null || baseDir == null) {
			wrt.error("Config file cannot be accessed");
		} else {
			try {
				List warnings = new ArrayList();
				URL url = null;
				try {
					url = new URL(req.getScheme() + "://" + req.getServerName() + ':' + req.getServerPort() + req.getContextPath() + req.getServletPath() + '/');
				} catch (MalformedURLException e) {}
				DeploymentTool.deployFromMIME(inputStream, contentType, configFile, baseDir, url, warnings);
				configure();
				wrt.success();
				if (warnings.size() != 0) {
					for (int i = 0; i < warnings.size(); i++)
						wrt.println("<message>" + warnings.get(i) + "</message>");
				}
			} catch (DeploymentException e) {
				wrt.error(e.getMessage());
			}
		}
		wrt.stop();
	}

	/**
	 * Undeploy a service, using DeploymentTool.
	 * 
	 * @param what       what shall be undeployed (a URL or SD path)
	 * @param withUrl    true for what being a URL, false for it being an SD file
	 */
	private synchronized String undeployService(String what, boolean withUrl) {
		List lines;
		if (configFile == null)
			return "Config file cannot be accessed";
		debug.info("Undeploying service '" + what + "'");
		try {
			lines = DeploymentTool.readTextFile(configFile);
			if (withUrl)
				DeploymentTool.removeServiceByURL(lines, what);
			else
				DeploymentTool.removeServiceBySD(lines, what);
			DeploymentTool.writeTextFile(configFile, lines);
			configure();
			return null;
		} catch (ServletException e) {
			return "Reconfiguration failed: " + e.getMessage();
		} catch (IOException e) {
			return "Error reading/writing config file: " + e.getMessage();
		} catch (DeploymentException e) {
			return e.getMessage();
		}
	}

	/**
	 * Send an XML response listing the URL keys of the services 
	 * configured for the servlet.
	 * 
	 * @param wrt the response writer
	 * @param reqUri the request url (query string will be deleted)
	 */
	private synchronized void listServices(UserOutputWriter wrt, String reqUri) {
		int i = reqUri.indexOf('?');
		if (i != -1)
			reqUri = reqUri.substring(0, i);
		Iterator it = urlMapping.keySet().iterator();
		wrt.setContentType(UserOutputWriter.RESPONSE_XML);
		try {
			wrt.start(); // an empty list is an answer too
		} catch (IOException e) {}
		while (it.hasNext()) {
			String url = (String) it.next();
			wrt.println("<service url=\""+url+"\"/>");
		}
	}

	/**
	 * Show the current configuration file.
	 * 
	 * @param wrt the response writer
	 */
	private synchronized void showConfigFile(UserOutputWriter wrt) {
		if (configFile == null) {
			wrt.println("Config file cannot be accessed");
		} else {
			try {
				List lines = DeploymentTool.readTextFile(configFile);
				for (int i = 0; i < lines.size(); i++)
					wrt.println((String) lines.get(i));
			} catch (IOException e) {
				wrt.println("Cannot read config file: " + e.getMessage());
			}
		}
	}

	/**
	 *
	 * Return the servlet information associated with this servlet
	 *
	 * @return String the information as a string
	 */
	public String getServletInfo() {
		return "ServletDispatcher routes SOAP messages to generic adaptors";
	}

	/**
	 *
	 * GET requests carry management actions in the query string; 
	 * otherwise an error message is returned.
	 *
	 * @param req the servlet request object
	 * @param resp the servlet response object
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		UserOutputWriter wrt = new UserOutputWriter(resp);
		String query = req.getQueryString();
		if (query != null && managementAllowed) {
			Map queryMap = HttpUtils.parseQueryString(query);
			String[] action = (String[]) queryMap.get("action");
			if (action != null && action.length == 1) {
				if (action[0].equals("reconfig")) {
					debug.info("Reloading configuration...");
					try {
						configure();
						wrt.success();
					} catch (ServletException e) {
						wrt.error(e.getMessage());
					}
				} else if (action[0].equals("undeploy")) {
					String[] what;
					String str;
					what = (String[]) queryMap.get("url");
					if (what != null && what.length == 1 && what[0].length() != 0) {
						str = undeployService(what[0], true);
						if (str == null)
							wrt.success();
						else
							wrt.error(str);
					} else {
						what = (String[]) queryMap.get("sd");
						if (what != null && what.length == 1 && what[0].length() != 0) {
							str = undeployService(what[0], false);
							if (str == null)
								wrt.success();
							else
								wrt.error(str);
						} else
							wrt.error("Don't know what to undeploy");
					}
				} else if (action[0].equals("list")) {
					listServices(wrt, req.getRequestURI());
				} else if (action[0].equals("showConfig")) {
					wrt.setContentType(UserOutputWriter.XML);
					showConfigFile(wrt);
				} else if (action[0].equals("showRoot")) {
					// show the part of the URLs that corresponds to this servlet: 
					// can be needed by clients to add the operation URL
					wrt.setContentType(UserOutputWriter.RESPONSE_XML);
					wrt.println(
						"<docRoot url=\"" 
						+ req.getScheme() + "://" + req.getServerName() + ':' + req.getServerPort()
						+ req.getContextPath()
						+ "\"/>");
				}
			}
			if (wrt.used() == false)
				wrt.error("Unknown action");
		}
		if (wrt.used() == false)
			wrt.println("This servlet can handles POSTed SOAP messages, GET is not supported");
		wrt.stop();
	}

	/**
	 *<p>
	 * POST messages passed to this servlet are checked for having
	 * the right MIME header. The request is then passed 
	 * to the generic adaptor by invoking its 
	 * handleRequest method. Result is passed
	 * back as the response of the servlet request.
	 * </p>
	 * <p>
	 * This method is also used to handle deployment requests 
	 * (query string "action=deploy" with multipart/form-data content).
	 * </p>
	 *
	 * @param req the servlet request object
	 * @param resp the servlet response object
	 * @exception ServletException triggered by a servlet specific problem
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		debug.debug("Received POST request");
		CallContext.reset();
		Map context = CallContext.get();
		context.put("Server.Location_URI", HttpUtils.getRequestURL(req).toString());
		String ct, ctl, sa;
		ct = req.getContentType();
		ctl = ct == null ? null : ct.toLowerCase();
		sa = req.getHeader("SOAPAction");
		int cl = req.getContentLength();
		try {
			if (sa == null || ct == null || 
			   !(ctl.startsWith("text/xml") || ctl.startsWith("multipart/related"))) {
			    // check if this is a management request ...
			    String query = req.getQueryString();
				if (query == null || !managementAllowed || 
				   !query.equals("action=deploy") || ct == null || !ctl.startsWith("multipart/form-data")) {
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
						"SOAP dispatcher: incorrect ContentType "+
						"(text/xml or multipart/related expected) "+
						"or SOAPAction missing.");
				} else {
					deployService(req, resp, ct);
				}
			} else {
				try {
					String url, requestUrl;
					GenericAdaptor ga;
					url = req.getPathInfo();
					debug.debug("URL-key='"+url+"' SOAPAction='"+sa+"'");
					ga = (GenericAdaptor) urlMapping.get(url);
					if (ga == null) {
						ga = (GenericAdaptor) urlMapping.get("");
						if (ga == null)
							throw new AdaptorException("No service bound for URL '" + url + "'");
					}
					requestUrl = HttpUtils.getRequestURL(req).toString();
					ga.setAddress(requestUrl);
					InputStream is;
					// try twice to get the stream
					try {
						debug.debug("Opening input stream...");
						is = req.getInputStream();
					} catch (IOException e) {
						debug.debug("First attempt to get input stream failed: " + e.getMessage());
						is = req.getInputStream();
					}
					if (ctl.startsWith("multipart/related"))
						is = handleMime(is, ct);
					debug.debug("GA found, dispatching...");
					StringBuffer respMsg = new StringBuffer();
					if (!ga.handleRequest(is, cl, sa, respMsg))
						resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					else
						resp.setStatus(HttpServletResponse.SC_OK);
					debug.debug("Returned from GA for URL-key '" + url + "'");
					if (context.containsKey(MIMESupport.CONTEXT_STREAM)) {
						resp.setContentType(MIMESupport.SOAP_MULTIPART_TYPE);
						OutputStream out = resp.getOutputStream();
						String stringResp = respMsg.toString();
						try {
							MIMESupport.writeMIME(out, stringResp.getBytes("UTF-8"), "text/xml", context);
						} catch (MIMEException e) {
							throw new ServletException("MIME Multipart sending: " + e.getMessage());
						}
						out.flush();
					} else {
						resp.setContentType("text/xml");
						Writer wrt = resp.getWriter();
						wrt.write(respMsg.toString());
						wrt.flush();
					}
				} catch (AdaptorException e) {
					debug.debug("Dispatch error: "+e.getMessage());
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
								"SOAP dispatcher: " + e.getMessage());
				}
			}
		} catch (IOException e) {
			// catch here any IO exception leaking from requests
			try {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
						"IOException when handling request: " + e.getMessage());
			} catch (IOException ignored) {}
		}
		debug.debug("Servlet exiting");
	}

	/**
	 * Handle MIME transport of a request.
	 * 
	 */
	private InputStream handleMime(InputStream in, String contentType) throws ServletException {
		MIMESupport mime;
		String type, start;
		try {
			mime = new MIMESupport(in, contentType);
		} catch (MIMEException e) {
			throw new ServletException("Multipart exception: " + e.getMessage());
		}
		type = mime.getRootType();
		start = mime.getStartID();
		if (type == null || !type.startsWith("text/xml"))
			throw new ServletException("Multipart root not of expected type text/xml");
		/* Create the stream  */
		Map context = CallContext.get();
		InputStream is;
		try {
			is = mime.getStream(context);
		} catch (MIMEException e) {
			throw new ServletException(e.getMessage());
		}
		String content_id = (String) context.get(MIMESupport.CONTEXT_CONTENT_ID);
		String content_type = (String) context.get(MIMESupport.CONTEXT_CONTENT_TYPE);
		if (start != null && !start.equals(content_id))
			throw new ServletException("Unsupported MIME Multipart/Related: the root part is not the first one");
		if (content_type == null || !content_type.startsWith("text/xml"))
			throw new ServletException("Root part of MIME Multipart/Related is not text/xml");
		return is;
	}

	/**
	 * This class wraps a servlet response as a Writer, 
	 * adding an optional header and footer depending on 
	 * the content type.
	 * <P>
	 * <strong>NB: the response obtained when used() returns false is 
	 * invalid: at least the content type must be set</strong>.
	 */
	private static class UserOutputWriter extends Writer {
		private static final String lineSeparator = System.getProperty("line.separator", "\n");
		private static final String htmlHeader = "<html><head><title>IdooXoap Servlet Dispatcher</title></head><body>\n<h2>IdooXoap Servlet Dispatcher</h2>";
		private static final String htmlFooter = "</body></html>";

		private static final String responseHeader = "<response>";
		private static final String responseFooter = "</response>";

		/**
		 * Plain HTML output
		 */
		public static final int HTML = 0;

		/**
		 * Plain text output
		 */
		public static final int PLAIN = 1;

		/**
		 * Plain XML output
		 */
		public static final int XML = 2;

		/**
		 * Output using <response> ... </response> tags
		 */
		public static final int RESPONSE_XML = 3;

		/**
		 * The servlet response 
		 */
		private HttpServletResponse response;

		/**
		 * The writer for the servlet response
		 */
		private Writer writer;

		private boolean headerWritten;
		private boolean footerWritten;

		/**
		 * Strings used as header/footer
		 */
		private String header, footer;

		/**
		 * New UserOutputWriter for HttpServletResponse.
		 */
		public UserOutputWriter(HttpServletResponse resp) {
			response = resp;
			footerWritten = false;
			headerWritten = false;
		}

		/**
		 * Get the writer and write the header. It is harmless to 
		 * call start more than once, since the header is only 
		 * written once.
		 */
		private void start() throws IOException {
			if (writer == null) {
				writer = response.getWriter();
			}
			if (headerWritten == false && header != null) {
				writer.write(header);
			}
			headerWritten = true;
		}

		/**
		 * Set the content type of the HttpServletResponse the 
		 * UserOutputWriter is created from, and the header and 
		 * footer to be written.
		 * Content-type can be set without setting used() to true.
		 */
		public void setContentType(String ctype, String header, String footer) {
			response.setContentType(ctype);
			this.header = header;
			this.footer = footer;
		}

		/**
		 * Convenience version
		 */
		public void setContentType(int ctype) {
			switch (ctype) {
				case HTML:
					setContentType("text/html", htmlHeader, htmlFooter);
					break;
				case PLAIN:
					setContentType("text/plain", null, null);
					break;
				case XML:
					setContentType("text/xml", null, null);
					break;
				case RESPONSE_XML:
					setContentType("text/xml", responseHeader, responseFooter);
					break;
			}
		}

		/**
		 * This method should be used to check if a response 
		 * has been sent. This implementation returns true if
		 * the writer of the HttpServletResponse has been obtained, 
		 * false otherwise.
		 * 
		 * @return true if the response has been used
		 */
		public boolean used() {
			if (writer != null) {
				return true;
			}
			return false;
		}

		/**
		 * Close the writer, outputting the footer if needed.
		 * <P>
		 * This method also automatically writes the header, 
		 * causing the Writer to be used() 
		 * even if we never used it! This means that used() 
		 * can only be used *before* calling close().
		 */
		public void close() throws IOException {
			start();
		    if (footerWritten == false && footer != null) {
		    	write(footer);
		    }
		    writer.close();
		}

		/**
		 * Close the writer without throwing exceptions.
		 */
		public void stop() {
			try {
				close();
			} catch (IOException e) {}
		}

		public void flush() throws IOException {
			start();
			writer.flush();
		}

		public void write(char cbuf[], int off, int len)
			throws IOException {
				start();
			    writer.write(cbuf, off, len);
		}
	
		public void write(String str, int off, int len)
			throws IOException {
				start();
			    writer.write(str, off, len);
		}

	 	/**
		 * This method is provided for simplicity of use. 
		 * It writes the string passed followed by a 
		 * line separator, ignoring I/O errors.
		 *
		 * @param s the string to be written
		 */
		public void println(String s) {
			try {
				start();
				writer.write(s);
				writer.write(lineSeparator);
			} catch (IOException e) {}
		}

		/**
		 * Write a successful action response
		 */
		public void success() {
			setContentType(RESPONSE_XML);
			println("<action success=\"true\"/>");
		}
	
		/**
		 * Write an error action response
		 */
		public void error(String msg) {
			setContentType(RESPONSE_XML);
			println("<action success=\"false\">" + msg + "</action>");
		}

	}

}
