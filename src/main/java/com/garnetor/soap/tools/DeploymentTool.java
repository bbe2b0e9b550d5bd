package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.dom.DOM;
import com.garnetor.mime.MIMEException;
import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.JavaSerializationRepository;
import com.garnetor.soap.Method;
import com.garnetor.soap.Service;
import com.garnetor.soap.ServiceParsingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Category;

/**
 * Command line SOAP deployment tool.
 */
public class DeploymentTool {

  private static Category debug = Category.getInstance("SOAP.Deploy");

  /**
   * An operation of 0 means none has been chosen yet.
   */
  final static int DEPLOY = 1;
  final static int UNDEPLOY = 2;
  /**
   * One shared reader, so input it has buffered ahead is not lost between prompts.
   */
  static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

  /**
   * Prints error message and exits with error code 1.
   */
  static void error(String s) {
    // Never returns, and callers rely on that; for example, service is not null past the WSDL
    // check.
    System.err.println("Error: "+s);
    System.exit(1);
  }

  /**
   * Prompts user and returns user input.
   */
  static String promptUser(String s) {
    try {
      System.out.print(s);
      // End of input, a blank line and read errors all come back as null, meaning no answer.
      s=stdin.readLine();
      if(s==null) return null;
      s=s.trim();
      if(s.length()==0) return null;
      return s;
    }
    catch(IOException ex) {
      // treated as no input
    }
    return null;
  }

  /**
   * Saves file from input stream to specified destination.
   * Parent directories are automatically created if necessary.
   *
   * @param data Input stream to read.
   * @param toFile Where to save the file.
   * @throws IOException on I/O errors
   */
  static void saveFile(InputStream data, File toFile)
                                        throws IOException {
    saveFileContent(data, toFile);
  }

  /**
   * Resolves a relative name against a base directory and makes sure the
   * result lies within that directory.
   */
  private static File resolveInside(File baseDir, String name)
                                        throws IOException {
    // Both paths are made canonical, so ".." segments and symbolic links are resolved before the
    // prefix test. For example, base /srv/app with name "../app2/x" gives /srv/app2/x, which is
    // rejected.
    File base = baseDir.getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    String prefix = base.getPath();
    // The trailing separator stops a sibling such as /srv/app2 from passing as inside /srv/app. A
    // name that resolves to the base directory itself fails too.
    if (!prefix.endsWith(File.separator))
      prefix = prefix + File.separator;
    if (!target.getPath().startsWith(prefix))
      throw new IOException("File '" + name + "' lies outside of " + baseDir);
    return target;
  }

  private static void saveFileContent(InputStream data, File toFile)
                                        throws IOException {
    debug.debug("Saving file to "+toFile);
    // Missing parent directories are created first.
    toFile.getParentFile().mkdirs();
    byte buf[] = new byte[4096];
    OutputStream out = new FileOutputStream(toFile);
    int len;
    try {
      while( (len=data.read(buf)) != -1)
        out.write(buf,0,len);
    } finally {
      out.close();
    }
  }

  /**
   * Unpacks ZIP or SAR file representing  single service or library
   * of services, name of service file to merge in return.
   *
   * @param data Input stream with ZIP archive.
   * @param baseDir Where to unpack the archive.
   * @param fileToReturn File to return.
   * @param protect Filenames that should not be overwritten.
   * @param warnings Any warnings for the user.
   *
   * @return Returns content of archive's service file.
   * @throws IOException on I/O errors
   */
  static List saveZip(InputStream data, File baseDir, String fileToReturn,
      Map protect, List warnings)
      throws IOException {
    List list = null;
    ZipInputStream zip = new ZipInputStream(data);
    ZipEntry entry = zip.getNextEntry();
    // An empty stream, or one that is not a ZIP, yields no first entry. The method returns null
    // when fileToReturn is null or absent from the archive.
    if(entry==null)
      throw new IOException("No file or the file is not an archive.");
    for(;entry!=null;entry=zip.getNextEntry()) {
      String name = entry.getName();
      // Directory entries create nothing; saveFileContent makes the parent directories of each
      // file.
      if (!entry.isDirectory()) {
        // Both separator styles are mapped, so archives from any platform unpack to the same
        // paths. This includes ArchiveConfigurator entries, which are named with File.separator.
        name = name.replace('\\', File.separatorChar);
        name = name.replace('/', File.separatorChar);
        int lastSeparator = name.lastIndexOf(File.separatorChar);
        String fileName = name.substring(lastSeparator + 1);

        // The wanted file is checked before the protect list, so it is read even though deploySar
        // also lists its name as protected. Entry names are compared after separator mapping, so
        // fileToReturn must be built with File.separator.
        if(fileToReturn!=null && name.equals(fileToReturn))
          list = readTextFile(zip);
        else if (protect.containsKey(fileName)) {
          warnings.add("File '" + name + "' is protected, not written");
          while (zip.read() != -1);
        } else
          saveFile(zip, resolveInside(baseDir, name));
      }
      zip.closeEntry();
    }
    while(data.read()!=-1);
    return list;
  }

  /**
   * Unpacks SAR archive and merges its service file into servlet config file.
   *
   * @param stream The SAR file to deploy.
   * @param rootDir Root server directory.
   * @param configFile Servlet config file.
   * @param contextUrl Server address of the context root.
   * @param warnings Any warnings for the user.
   *
   * @throws DeploymentException If SAR is broken or something other goes wrong.
   * @throws IOException in I/O errors
   */
  static void deploySar(InputStream stream, File rootDir, File configFile,
          URL contextUrl, List warnings)
          throws DeploymentException, IOException {
    List ddLines;

    debug.debug("Receiving SAR file, unpacking...");
    // Only the keys matter; the values stay null.
    Map protect = new HashMap();
    protect.put("ServletDispatcher.conf", null);
    protect.put("IdooXoap.jar", null);
    protect.put("web.xml", null);
    ddLines = saveZip(stream, rootDir,
      "WEB-INF"+File.separator+"etc"+File.separator+"ServletDispatcher.conf",
      protect, warnings);

    // Without a config file in the SAR, the files are unpacked but no service is registered.
    if (ddLines != null) {
      rewriteServiceFiles(ddLines, contextUrl, rootDir, warnings);

      List lines = readTextFile(configFile);
      mergeService(lines, ddLines, false);

      writeTextFile(configFile, lines);
    }
  }

  /**
   * Reads lines from a text file.
   */
  public static List readTextFile(File file)
      throws IOException {
    FileInputStream fis = new FileInputStream(file);
    List list = readTextFile(fis);
    fis.close();
    return list;
  }

  /**
   * Reads lines from a text file.
   */
  public static List readTextFile(InputStream input)
      throws IOException {
    List lines = new ArrayList();
    // Uses the platform default charset, and the stream is not closed here.
    BufferedReader in = new BufferedReader(new InputStreamReader(input));
    String line;

    while( (line=in.readLine() ) != null) {
      lines.add(line);
    }
    return lines;
  }

  /**
   * Writes a text file.
   */
  public static void writeTextFile(File file, List lines)
      throws IOException {
    FileOutputStream fos = new FileOutputStream(file);
    writeTextFile(fos, lines);
    fos.close();
  }

  /**
   * Writes a text file.
   */
  public static void writeTextFile(OutputStream output, List lines)
      throws IOException {
    // Lines end with the platform line separator. The writer is flushed but not closed, since the
    // caller owns the stream.
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));
    for (int i=0; i<lines.size(); i++) {
      out.write( (String)lines.get(i) );
      out.newLine();
    }
    out.flush();
  }

  /**
   * Finds exact string URL in servlet config file and removes the service
   * found between adaptor tags.
   *
   * @param servletConfLines Contents of servlet config file, parsed as lines.
   * @param url Service URL to remove e.g. /my/test/Service/ or: http://.../...
   *
   * @throws DeploymentException When the adaptor is not found.
   */
  public static void removeServiceByURL(List servletConfLines, String url)
                                          throws DeploymentException {
    // The match covers the whole quoted url attribute on the adaptor's opening line.
    removeService(servletConfLines, "url=\""+url+"\"", false);
  }

  /**
   * Finds exact string in servlet config file and removes the service found
   * between adaptor tags.
   *
   * @param servletConfLines Contents of servlet config file, parsed as lines.
   * @param sd Service file URL, case-sensitive, e.g. /service.wsdl or:
   *          file:///services/mine.wsdl
   *
   * @throws DeploymentException When the adaptor is not found.
   */
  public static void removeServiceBySD(List servletConfLines, String sd)
                                          throws DeploymentException {
    // The closing quote ties the match to the end of an attribute value.
    removeService(servletConfLines, sd+'"', true);
  }

  private static void removeService(List servletConfLines,
                                    String toCheck, boolean serviceFile)
                                   throws DeploymentException {
    int start = -1, i, j;
    String s;

    for(i=0;i<servletConfLines.size();i++) {
      s = ((String)servletConfLines.get(i)).trim();
      // Once a start is found, lines are only scanned for the closing tag.
      if(start!=-1) {
        if(s.startsWith("</adaptor>")) {
          // remove lines from start to i
          for(i=i-start+1;i>0;i--) {
            debug.debug("Removing line: "+servletConfLines.get(start));
            servletConfLines.remove(start);
          }
          return;
        }
      }
      else if(s.startsWith("<adaptor ")) {

        if(!serviceFile) {
          // the url attribute is expected on the same line as the adaptor tag
          if (s.indexOf(toCheck) != -1)
            start=i;
        }
        else {
          // there may be 'sd=' strings in attributes like 'filesd=' etc
          // so we have to do some check anyway
          if( ((j=s.indexOf(toCheck))!=-1)
              && ((j=s.lastIndexOf('"', j-1))!=-1)
              && s.startsWith("sd=\"", j-3) )
            start=i;
        }
      }
    }
    // and if not found, cannot remove
    throw new DeploymentException("Service is not deployed, "+
                                  "so cannot be removed");
  }

  /**
   * Merges adaptor(s) from one list into the list specified.
   * In fact it is like taking all the text between <adaptor...>...</adaptor>
   * tags, including the tags. An adaptor starts at the line containing
   * '<adaptor' and ends at the line containing '</adaptor>'.
   *
   * @param servletConfLines Contents of servlet config file, parsed as lines.
   * @param secondLines From where to take the adaptor
   * @param ignore Don't throw exceptions on detected syntax errors
   */
  public static void mergeService(List servletConfLines, List secondLines,
      boolean ignore)
      throws DeploymentException {
    int serviceStart = -1;
    String s;

    for(int i=0;i<secondLines.size();i++) {
      s = (String)secondLines.get(i);
      // With ignore set, a nested <adaptor keeps the first start, so the merged block runs from
      // the outer opening line to the first </adaptor>. A </adaptor> with no open adaptor is
      // passed over.
      if(s.indexOf("<adaptor")!=-1) {
        if(serviceStart == -1)
          serviceStart = i;
        else if(!ignore)
          throw new DeploymentException("Error on line "+i
                                      + ": adaptor contained in other adaptor!");
      }
      else if(s.indexOf("</adaptor>")!=-1) {
        if(serviceStart != -1) {
          try {
            // end is exclusive, so i+1 includes the closing line.
            addService(servletConfLines, secondLines, serviceStart, i+1);
          }
          catch(DeploymentException ex) {
            if(!ignore) throw ex;
          }
          serviceStart = -1;
        }
      }
    } // for

    if(serviceStart != -1 && !ignore)
      throw new DeploymentException("Error at end: last adaptor not terminated");
  }

  /**
   * Adds an <adaptor> to servlet config file (takes it as array of lines).
   *
   * @param servletConfLines Contents of servlet config file, parsed as lines.
   * @param ddLines Lines corresponding to new servlet config file entry.
   *
   * @throws DeploymentException If the URL specified by the dd is already
   *          deployed in the servlet config file.
   */
  public static void addService(List servletConfLines, List ddLines)
      throws DeploymentException
  {
    addService(servletConfLines, ddLines, 0, ddLines.size());
  }

  /**
   * Adds an <adaptor> to servlet config file (takes it as array of lines).
   *
   * @param servletConfLines Contents of servlet config file, parsed as lines.
   * @param ddLines Lines corresponding to new servlet config file entry.
   *
   * @throws DeploymentException If the URL specified by the dd is already
   *          deployed in the servlet config file.
   */
  public static void addService(List servletConfLines, List ddLines,
                                int start, int end)
                               throws DeploymentException {
    //the url attribute may not be on the first line - we must find it
    String url=null,s;

    for(int i=start;i<end;i++) {
      s = (String)ddLines.get(i);
      int j = s.indexOf("url=\"");
      if(j==-1) continue;
      int k = s.indexOf('"', j+5);
      // k is -1 when the value has no closing quote, so that line is skipped.
      if(j>=k) continue;
      // The stored text keeps the url=" prefix and the closing quote, so the duplicate check below
      // matches the whole attribute. For example, url="/a/" is not found in a line holding
      // url="/a/b/".
      url = s.substring(j, k+1);
      break;
    }
    if(url == null)
      throw new DeploymentException("'url' attribute not found in adaptor");

    int j = 0;
    // Only lines up to the first </dispatcher> are checked for duplicates, and the new lines go in
    // right before it. Without such a line j stays 0 and the adaptor lands at the very top.
    for(int i=0;i<servletConfLines.size();i++) {
      s = (String)servletConfLines.get(i);
      if(s.indexOf(url)!=-1)
        throw new DeploymentException("Service already deployed");
      if(s.indexOf("</dispatcher>")!=-1){
        j=i;
        break;
      }
    }

    // j++ keeps the inserted lines in their original order.
    for(int i=start;i<end;i++)
      // lines are inserted as they are, including their indentation
      servletConfLines.add(j++, ddLines.get(i));
  }

  /**
   * Checks whether the WSDL file addresses match the server location. If not
   * <code>warnings</code> will tell about that fact.
   *
   * @param ddLines Deployment descriptor lines.
   * @param contextUrl Full URL of this context root.
   * @param rootDir Full path of context root on server.
   * @param warnings Any messages for the user will go here (or unchanged).
   */
  public static void rewriteServiceFiles(List ddLines, URL contextUrl,
      File rootDir, List warnings) {
    // This only compares addresses and adds warnings; ddLines and the service files are never
    // changed.
    debug.debug("Called rewriting of service file addresses - CHECK ONLY VERSION!");
    for (int i=0; i<ddLines.size(); i++) {
      String s = (String)ddLines.get(i);
      int j = s.indexOf("url=\"");
      if (j == -1) continue;
      int k = s.indexOf('"', j+5);
      if (k == -1) continue;
      String url = s.substring(j+5, k);
      if (url.startsWith("/")) url = url.substring(1);
      try {
        url = new URL(contextUrl, url).toString();
      }
      catch(MalformedURLException ex) {
        // ignored, the URL is used as it is
      }
      // The sd attribute must be on the same line as url; a line holding only one of them is
      // skipped.
      j = s.indexOf("sd=\"");
      if (j == -1) continue;
      k = s.indexOf('"', j+4);
      if (k == -1) continue;
      String sd = s.substring(j+4, k);
      // A leading slash is taken relative to rootDir, a file: URL uses its path, and text that is
      // not a URL is taken relative to WEB-INF/etc. Other protocols only produce a warning.
      if (sd.startsWith("/"))
        sd = rootDir.toString()+sd;
      else {
        try {
          URL u = new URL(sd);
          if (!u.getProtocol().equals("file")) {
            warnings.add("Cannot check file '"+u+"' for correct addresses");
            continue;
          }
          sd = u.getPath();
        }
        catch(MalformedURLException mue) {
          sd = rootDir.toString()+File.separator+"WEB-INF"+File.separator+
                                 "etc"+File.separator+sd;
        }
      }
      sd = DOM.fixUrl(sd);
      debug.debug("URL should be '"+url+"' SD='"+sd+"'");
      // check the addresses of each method
      try {
        Service service = Service.getInstance(sd);
        String ports[] = service.getPorts();
        for (j=0; j<ports.length; j++) {
          String methods[] = service.getPortMethods(ports[j]);
          for (k=0; k<methods.length; k++) {
            // Method names come as "x:y" and are split at the first colon.
            Method method = service.getMethod(ports[j],
                                              methods[k].substring(0, methods[k].indexOf(':')),
                                              methods[k].substring(methods[k].indexOf(':') + 1) );
            String addrs[] = method.getAddresses();
            int l;
            for (l=0; l<addrs.length; l++) {
              debug.debug("Checking '"+ports[j]+"' - '"+methods[k]+"' -> '"+addrs[l]+"'");
              // A method passes when any one of its addresses equals the resolved URL as an exact
              // string.
              if(addrs[l].equals(url)) break;
            }
            if (l<addrs.length) continue;
            debug.debug("Check failed");
            warnings.add("Addresses specified for method '"+method.getName()
                  +"' in port '"+ports[j]+"' does not match deployment address");
          }
        }
      }
      catch(ServiceParsingException spe) {
        warnings.add("Cannot load service file '"+sd+"'");
      }
    }
  }

  /**
   * Deploys one or more services specified in MIME stream.
   *
   * @param in Input stream with MIME
   * @param contentType Content type of the stream
   * @param warnings List for warnings for the user.
   * @throws DeploymentException If something goes wrong with deployment.
   */
  public static void deployFromMIME(InputStream in, String contentType,
                                    File configFile, File rootDir, URL contextUrl,
                                    List warnings)
                                   throws DeploymentException {
    try {
      MIMESupport mime = new MIMESupport(in, contentType);
      Map context = new HashMap();
      InputStream mimeStream = mime.getStream(context);
      String disp, formfield, filename;
      int i, j;
      // Lines from all dd parts are collected and merged once after every part has been processed.
      List ddLines = new ArrayList();
      boolean wasAction = false;

      while(mimeStream!=null) {
        if( (disp=(String)context.get(MIMESupport.CONTEXT_CONTENT_DISPOSITION)) == null
             || (i=disp.indexOf("name=\""))==-1)
          throw new DeploymentException("Name not found in Content-Disposition "+
                                        "header of MIME");

        // Without a closing quote, the value runs to the end of the header minus its last
        // character.
        if((j=disp.indexOf('"', i+6))==-1) j=disp.length()-1;
        formfield=disp.substring(i+6, j);

        if((i=disp.indexOf("filename=\""))!=-1) {
          if((j=disp.indexOf('"', i+10))==-1) j=disp.length()-1;
          filename=disp.substring(i+10,j);
        }
        else filename=null;

        if(formfield.equals("zipfile")) {
          debug.debug("Receiving ZIP file, unpacking...");
          saveZip(mimeStream, rootDir, null, new HashMap(), warnings);
          wasAction = true;
        }
        else if(formfield.equals("sarfile")) {
          deploySar(mimeStream, rootDir, configFile, contextUrl, warnings);
          wasAction = true;
        }
        else if(formfield.equals("file")) {
          debug.debug("Receiving single file...");
          if(filename==null)
            throw new DeploymentException("Filename not found in Content-Disposition "+
                                          "header of MIME");
          saveFile(mimeStream, resolveInside(rootDir, filename));
          wasAction = true;
        }
        else if(formfield.equals("dd")) {
          debug.debug("Receiving deployment descriptor...");

          BufferedReader rd = new BufferedReader(new InputStreamReader(mimeStream));
          String s;
          while((s=rd.readLine())!=null)
            ddLines.add(s);

          wasAction = true;
        }
        else
          throw new DeploymentException("Unexpected parameter: "+formfield);

        // Each part's stream is consumed before the next one is taken from the context.
        mimeStream = (InputStream)context.get(MIMESupport.CONTEXT_STREAM);
      }

      // Reached with no action only when the body held no parts, since unknown fields throw above.
      if(!wasAction)
        throw new DeploymentException("No know parameter. I don't know what I"+
                                      " should do");

      if(ddLines.size()>0) {
        // check the deployed service file for wrong addresses
        rewriteServiceFiles(ddLines, contextUrl, rootDir, warnings);

        List lines = readTextFile(configFile);
        mergeService(lines, ddLines, false);
        writeTextFile(configFile, lines);
      }
    }
    catch(MIMEException ex) {
      throw new DeploymentException("Multipart exception: "+ex.getMessage());
    }
    catch(IOException ex) {
      debug.debug("Deployment error", ex);
      throw new DeploymentException("Error reading/writing file(s): "+
                                    ex.getMessage());
    }
  }

  /**
   * Create URL based on file passed. If file separator is not '/',
   * the several steps needed to re-make the correct url.
   *
   * @param file File to convert.
   * @return URL Corresponding URL.
   */
  public static String makeUrl(File file) {
    if (!File.separator.equals("/")) {
      StringBuffer url = new StringBuffer();
      StringTokenizer tokenizer = new StringTokenizer(file.toString(),
          File.separator, true);
      while (tokenizer.hasMoreTokens()) {
        String s = tokenizer.nextToken();
        if (s.length() == 1 && s.charAt(0) == File.separatorChar)
          url.append('/');
        else
          url.append(s);
      }
      return url.toString();
    } else
      return file.toString();
  }

  /**
   * Prints usage and exits with specified exit code.
   */
  static void help(int errCode) {
    System.out.println("Usage:");
    System.out.println("    java com.garnetor.soap.tools.DeploymentTool [common-opts] cmd [cmd-opts]");
    System.out.println();
    System.out.println("Common options:");
    System.out.println("    -h    --help      - this message");
    System.out.println("    -d X  --dir X     - path to directory on server where services are stored");
    System.out.println("    -a    --noask     - don't ask anything");
    System.out.println();
    System.out.println("Usage when deploying service:");
    System.out.println("    deploy|add [opts] service-file [port=class]... [to-copy]...");
    System.out.println();
    System.out.println("Options:");
    System.out.println("    -e X  --header X  - header processor config file");
    System.out.println("    -S X  --serializers X  - serializers config file");
    System.out.println("    -c    --nocopy    - don't copy files");
    System.out.println("    -u X  --url X     - register under this URL part (none=take from service file)");
    System.out.println("    -o X  --output X  - build service deployment file instead of direct deployment");
    System.out.println("    -p X  --package X - suppose impls come from this package, guess class names");
    System.out.println("    -s X  --subdir X  - directory under WEB-INF/etc where to put service file");
    System.out.println("       port=class     - port 'port' is implemented by class 'class'");
    System.out.println("       to-copy        - class, package or JAR file - will be copied to server");
    System.out.println();
    System.out.println("Usage when removing service:");
    System.out.println("    undeploy|remove url|service-file");

    System.exit(errCode);
  }

  public static void main(String args[]) {
    // Declared outside the try so the catch can report args[i-1], the option whose value ran past
    // the end.
    int i = 0; // 'i' may not be local to the try/catch
    List copyList = new ArrayList();
    Map portMapping = new HashMap();
    String serverDir = null;
    String headerConf = null;
    String serialConf = null;
    String serverUrl = null;
    String serviceFile = null;
    String subdir = null;
    String outputFile = null;
    String autoPackage = null;
    boolean copy = true;
    boolean ask = true;

    DebugSystem.configure();

    int operation = 0;

    try {
      for (i=0; i<args.length; i++) {
        if (args[i].equals("-h") || args[i].equals("--help"))
          help(0);
        else if (args[i].equals("-d") || args[i].equals("--dir"))
          serverDir = args[++i];
        else if (args[i].equals("-e") || args[i].equals("--header"))
          headerConf = args[++i];
        else if (args[i].equals("-S") || args[i].equals("--serializers"))
          serialConf = args[++i];
        else if (args[i].equals("-c") || args[i].equals("--nocopy"))
          copy = false;
        else if (args[i].equals("-a") || args[i].equals("--noask"))
          ask = false;
        else if (args[i].equals("-p") || args[i].equals("--package"))
          autoPackage = args[++i];
        else if (args[i].equals("-u") || args[i].equals("--url"))
          serverUrl = args[++i];
        else if (args[i].equals("-s") || args[i].equals("--subdir"))
          subdir = args[++i];
        else if (args[i].equals("-o") || args[i].equals("--output"))
          outputFile = args[++i];
        else {
          // The first word that is not an option picks the operation, and unknown words before it
          // are ignored. Options may also follow the command.
          if (operation == 0) {
            if (args[i].equals("deploy") || args[i].equals("add"))
              operation = DEPLOY;
            else if (args[i].equals("undeploy") || args[i].equals("remove"))
              operation = UNDEPLOY;
          }
          else if (operation == DEPLOY) {
            if (serviceFile == null) serviceFile = args[i];
            else {
              int j;
              // port=class both maps the port and queues the class for copying.
              if ( (j=args[i].indexOf('=')) != -1) {
                portMapping.put(args[i].substring(0, j),
                                args[i].substring(j+1));
                copyList.add(args[i].substring(j+1));
              }
              else
                copyList.add(args[i]);
            }
          }
          else if (serverUrl == null)
            serverUrl = args[i];
          else
            error("Unknown parameter: "+args[i]);
        }
      }
    }
    catch(ArrayIndexOutOfBoundsException ex) {
      error("Value not specified to '"+args[i-1]+"'");
    }

    if(operation==0) {
      System.out.println("Operation not specified");
      help(1);
    }

    Configurator configurator = null;

    try {
      // --dir wins over --output when both are given.
      if (serverDir != null)
        configurator = new DirectConfigurator(serverDir);
      else if(outputFile != null)
        configurator = new ArchiveConfigurator(outputFile);
      else
        error("Don't know how to (un)deploy - supply --dir or --output");
    }
    catch(Exception ex) {
      error(ex.getMessage());
    }

    if(operation == DEPLOY) {

      if(serviceFile == null)
        error("WSDL file not specified");

      Service service = null;
      try {
        debug.debug("deploying service: "+serviceFile);
        service = Service.getInstance(new File(serviceFile).toURL()
          .toExternalForm(), new JavaSerializationRepository());
      }
      catch(Exception ex) {
        error("Error reading WSDL file: "+ex.getMessage());
      }

      String ports[] = service.getPorts();

      if (serverUrl == null) {
        try {
          // The URL comes from the first address of the first method of the first port, and only
          // its path is kept. serverUrl is set inside the constructor call so the error below
          // shows the raw address.
          String methodName = service.getPortMethods(ports[0])[0];
          i = methodName.indexOf(':');
          URL url = new URL(serverUrl = service.getMethod(
                            ports[0], methodName.substring(0, i),
                            methodName.substring(i+1)).getAddresses()[0]);
          serverUrl = url.getPath();
          System.err.println("Warning: using deployment URL path from "+
            "service file.");
          System.err.println("You'd better use --url switch to be relative to "+
                                "target server's IdooXoap.");
        }
        catch(MalformedURLException ex) {
          error("Unparseable URL: "+serverUrl);
        }
        catch(NullPointerException | ArrayIndexOutOfBoundsException ex) {
          // A null or a missing port, method or address is reported as an undeterminable URL.
          error("Unable to determine URL from WSDL");
        }
      }
      else {
        // we'll use URL w/o host (i.e. the web server context must be
        // same as IdooXoap context)
        try {
          // An absolute URL is cut to its path; a relative one throws and stays as given.
          serverUrl = new URL(serverUrl).getPath();
        }
        catch(MalformedURLException ex) {
          // ignore, it is relative
        }
      }

      debug.debug("Server URL is "+serverUrl);

      // The package name is queued itself, and the copy loop resolves it to the class files of
      // that package directory.
      if(autoPackage!=null)
        copyList.add(autoPackage);

      for(i=0;i<ports.length;i++) {
        String s = (String)portMapping.get(ports[i]);
        if(s!=null) continue;

        // Guessed names follow package.PortImpl and are not checked here.
        if(autoPackage!=null)
          portMapping.put(ports[i], autoPackage+'.'+ports[i]+"Impl");
        else if(ask) {
          s=promptUser("Enter class implementing port "+
                                     ports[i]+": ");
          // A port left without a class, by a blank answer or --noask, gets no service element
          // below.
          if(s!=null) {
            portMapping.put(ports[i], s);
            copyList.add(s);
          }
        }
      }

      List classPath = new ArrayList();
      StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"),
        File.pathSeparator);
      while(st.hasMoreTokens()) {
        File f = new File(st.nextToken());
        // Only directories on the class path are searched; JAR contents are not.
        if (f.exists() && f.isDirectory()) classPath.add(f);
      }

      File targetServiceFile;
      // Only the file name of each source is kept, optionally placed under subdir.
      if(subdir==null) targetServiceFile=new File( (new File(serviceFile)).getName() );
      else targetServiceFile=new File(new File(subdir),
                                      (new File(serviceFile)).getName() );

      File targetHeaderConf = null;
      if(headerConf!=null) {
        if(subdir==null) targetHeaderConf=new File( (new File(headerConf)).getName() );
        else targetHeaderConf=new File(new File(subdir),
          (new File(headerConf)).getName() );
      }

      File targetSerialConf = null;
      if(serialConf!=null) {
        if(subdir==null) targetSerialConf=new File( (new File(serialConf)).getName() );
        else targetSerialConf=new File(new File(subdir),
          (new File(serialConf)).getName() );
      }

      if(copy) try {
        String etcdir="WEB-INF"+File.separator+"etc"+File.separator;
        String libdir="WEB-INF"+File.separator+"lib"+File.separator;
        String servicesdir="services"+File.separator;
        String classesdir="WEB-INF"+File.separator+"classes"+File.separator;

        configurator.copyFile(new File(serviceFile),
                              servicesdir+targetServiceFile.toString());

        if(targetHeaderConf!=null)
          configurator.copyFile(new File(headerConf), etcdir+targetHeaderConf);

        if(targetSerialConf!=null)
          configurator.copyFile(new File(serialConf), etcdir+targetSerialConf);

        for(i=0;i<copyList.size();i++) {
          String s = (String)copyList.get(i);
          debug.debug("Should copy "+s);
          File f = new File(s);
          // A name that is not an existing file is treated as a dotted class or package name. For
          // example, a.b.C becomes a/b/C, tried first as a directory, then as a/b/C.class. The
          // first class path entry that has it wins.
          if(!f.exists()) {
            s = s.replace('.', File.separatorChar);
            boolean ok=false;
            for(int j=0;j<classPath.size();j++) {
              f = new File((File)classPath.get(j), s);
              debug.debug("Looking in "+classPath.get(j));
              if ( (f.exists()) && (f.isDirectory()) ) {
                ok=true;
                String fs[] = f.list();
                // Only .class files directly in the directory are copied; subdirectories are not.
                for (int k=0; k<fs.length; k++) {
                  File f1 = new File(f, fs[k]);
                  if (!f1.isDirectory() && fs[k].endsWith(".class"))
                    configurator.copyFile(f1, classesdir+s+File.separator+fs[k]);
                }
                break;
              }
              f = new File((File)classPath.get(j), s+".class");
              if (f.exists() && !f.isDirectory()) {
                ok=true;
                configurator.copyFile(f, classesdir+s+".class");
                break;
              }
            }
            if(!ok)
              error("Can't copy "+s+", not found");
          }
          else {
            // Existing files go by extension: JARs go to WEB-INF/lib, and everything else except
            // .class goes to services.
            if(s.endsWith(".jar"))
              configurator.copyFile(f, libdir+f.getName());
            else if(s.endsWith(".class"))
              error("Currently can't copy class files with full path: "+f);
            else
              configurator.copyFile(f, servicesdir+f.getName());
          }
        }
      }
      catch(IOException ex) {
        error("Error copying file: "+ex.getMessage());
      }

      List ddLines = new ArrayList();

      // The url attribute has to sit on the adaptor line itself, because removeServiceByURL only
      // looks there. The sd path matches where the service file was copied.
      ddLines.add("    <adaptor url=\""+serverUrl
                 +"\" sd=\"/services/"
                 +makeUrl(targetServiceFile)+"\""
                 +(targetHeaderConf!=null?
                     " headers=\""+makeUrl(targetHeaderConf)+"\"":"")
                 +(targetSerialConf!=null?
                     " serializers=\""+makeUrl(targetSerialConf)+"\"":"")
                 +">");

      for(i=0;i<ports.length;i++) {
        String s = (String)portMapping.get(ports[i]);
        if(s==null) continue;
        ddLines.add("        <service portName=\""+ports[i]+"\" IA=\"com.garnetor.soap.ia.Reflection\">"
                  +s+"</service>");
      }

      ddLines.add("    </adaptor>");

      try {
        configurator.deploy(ddLines);
        System.out.println("Done");
      }
      catch(DeploymentException ex) {
        error(ex.getMessage());
      }
    }

    else if(operation == UNDEPLOY) {
      if (serverUrl == null)
        error("Don't know what to undeploy");
      try {
        configurator.undeploy(serverUrl);
        System.out.println("Service removed");
      }
      catch(DeploymentException ex) {
        error(ex.getMessage());
      }
    }
  }

  private static abstract class Configurator {
    abstract void undeploy(String what) throws DeploymentException;
    abstract void deploy(List dd) throws DeploymentException;
    abstract void copyFile(File from, String to) throws IOException;
  }

  private static class DirectConfigurator extends Configurator {
    private File serverDir;
    private File servletConf;

    DirectConfigurator(String serverDir) throws DeploymentException {
      this.serverDir = new File(serverDir);
      servletConf = new File(serverDir,
                  "WEB-INF"+File.separator+"etc"+File.separator+
                  "ServletDispatcher.conf");
      // Checked at construction, so a wrong --dir is reported before any file is copied.
      if(!servletConf.exists())
        throw new DeploymentException("Servlet config file "+servletConf+
                                      " does not exist");
    }

    void undeploy(String what) throws DeploymentException {
      List servletConfLines = null;

      try {
        servletConfLines = readTextFile(servletConf);
        if(!what.startsWith("/")) removeServiceBySD(servletConfLines, what);
        else try {
          removeServiceByURL(servletConfLines, what);
        } catch(DeploymentException ex) {
          // a service file as the config records it starts with a slash too
          removeServiceBySD(servletConfLines, what);
        }
        DeploymentTool.writeTextFile(servletConf, servletConfLines);
      }
      catch(IOException ex) {
        throw new DeploymentException("Error accessing config file: "+
                                      ex.getMessage());
      }
    }

    void deploy(List dd) throws DeploymentException {
      try {
        List servletConfLines = readTextFile(servletConf);
        mergeService(servletConfLines, dd, false);
        writeTextFile(servletConf, servletConfLines);
      }
      catch(IOException ex) {
        throw new DeploymentException("Config file read/write error: "+
                                      ex.getMessage());
      }
    }

    void copyFile(File from, String to) throws IOException {
      debug.debug("Copying "+from+" to "+to);
      InputStream in = new FileInputStream(from);
      saveFile(in, new File(serverDir, to));
      in.close();
    }
  }

  private static class ArchiveConfigurator extends Configurator {
    private ZipOutputStream zip;
    private byte buf[] = new byte[4096];

    ArchiveConfigurator(String archiveFile) throws IOException {
      zip = new ZipOutputStream(new FileOutputStream(archiveFile));
    }

    void undeploy(String what) throws DeploymentException {
      throw new DeploymentException("Undeploy is not supported by archives!");
    }

    void deploy(List dd) throws DeploymentException {
      try {
        debug.debug("Storing deployment descriptor to ZIP");
        // This is the path deploySar passes as fileToReturn, so on deployment this entry is merged
        // rather than unpacked.
        zip.putNextEntry(new ZipEntry(
                  "WEB-INF"+File.separator+"etc"+File.separator+
                  "ServletDispatcher.conf"));
        // The entry forms a complete config file; mergeService later takes only the adaptor blocks
        // from it.
        PrintWriter wrt = new PrintWriter(zip);
        wrt.println("<dispatcher>");
        for(int i=0;i<dd.size();i++)
          wrt.println((String)dd.get(i));
        wrt.println("</dispatcher>");
        wrt.flush();
        zip.closeEntry();
        // Closing the archive here means deploy must be the last call. main copies all files
        // before it.
        zip.close();
      }
      catch(IOException ex) {
        throw new DeploymentException(ex.getMessage());
      }
    }

    void copyFile(File from, String to) throws IOException {
      debug.debug("Storing "+from+" to ZIP as "+to);
      zip.putNextEntry(new ZipEntry(to));
      InputStream in = new FileInputStream(from);
      int len;
      while( (len=in.read(buf))!=-1 )
        zip.write(buf, 0, len);
      in.close();
      zip.closeEntry();
    }
  }

}
