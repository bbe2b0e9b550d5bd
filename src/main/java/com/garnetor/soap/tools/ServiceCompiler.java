package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.dom.DOM;
import com.garnetor.soap.CrunchedSchema;
import com.garnetor.soap.HeaderProcessorRepository;
import com.garnetor.soap.JavaDeserializer;
import com.garnetor.soap.JavaSerializationRepository;
import com.garnetor.soap.Method;
import com.garnetor.soap.QualifiedValue;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.SOAPStubMapper;
import com.garnetor.soap.Service;
import com.garnetor.soap.ServiceParsingException;
import com.garnetor.soap.Struct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 *  The SOA service compiler. Compiles the control data structure
 *  created from SOA description to Java source files.
 */
public class ServiceCompiler
{
  private static Category debug =
    Category.getInstance("SOAP.Compiler");

  /** Which shall be generated: stubs only. */
  public static final int STUBS     = 1;

  /** Which shall be generated: skeletons only. */
  public static final int SKELETONS = 2;

  /** Which shall be generated: both stubs and skeletons. */
  public static final int BOTH      = STUBS | SKELETONS;

  /** Property which, when set, influences the SOAPSender to be used. */
  public static final String SOAP_SENDER_IMPL_PROPERTY =
    "com.garnetor.soap.sender";

  /** A map from Java wrapper classes to their primitive type names. */
  static final Map primitiveTypes = new HashMap();
  /**
   * The three maps must agree: every value here is a key of primitiveClasses and
   * primitiveDefaults, which stub generation relies on when boxing parameters and reading
   * primitive return values.
   */
  static
  {
    primitiveTypes.put(Boolean.class, "boolean");
    primitiveTypes.put(Byte.class, "byte");
    primitiveTypes.put(Character.class, "char");
    primitiveTypes.put(Double.class, "double");
    primitiveTypes.put(Float.class, "float");
    primitiveTypes.put(Integer.class, "int");
    primitiveTypes.put(Long.class, "long");
    primitiveTypes.put(Short.class, "short");
  }

  /** A map from primitive type names to their Java wrapper class names. */
  static final Map primitiveClasses = new HashMap();
  static
  {
    primitiveClasses.put("boolean", "java.lang.Boolean");
    primitiveClasses.put("byte", "java.lang.Byte");
    primitiveClasses.put("char", "java.lang.Character");
    primitiveClasses.put("double", "java.lang.Double");
    primitiveClasses.put("float", "java.lang.Float");
    primitiveClasses.put("int", "java.lang.Integer");
    primitiveClasses.put("long", "java.lang.Long");
    primitiveClasses.put("short", "java.lang.Short");
  }

  /** A map from primitive type names to their easy default values. */
  static final Map primitiveDefaults = new HashMap();
  static
  {
    primitiveDefaults.put("boolean", "false");
    primitiveDefaults.put("byte", "0");
    // Emitted as a literal, and 0 is a valid char value.
    primitiveDefaults.put("char", "0");
    primitiveDefaults.put("double", "0");
    primitiveDefaults.put("float", "0");
    primitiveDefaults.put("int", "0");
    primitiveDefaults.put("long", "0");
    primitiveDefaults.put("short", "0");
  }

  /** A mapper that works while maintaing the SOAP type names. */
  private class Mapper extends SOAPStubMapper
  {
    /** From qualified names of helper structures to their class names. */
    private Map soapToJava = new HashMap();

    /** From names of helper structures to their QualifiedValues. */
    private Map helperClasses = new HashMap();

    /** List of names of the helper structures. */
    private List helperClassNames = new ArrayList();

    /** <i>i</i> for generating <tt>Struct</tt><i>i</i>. */
    private int typeCounter = 0;

    /**
     *  Constructor which takes a mapping to start with.
     *  This map can be supplied by the user or read from the config
     *  file. However the user-defined mappings cannot be called
     *  <tt>StructSomething</tt>.
     *
     *  @param soapToJava             user-supplied mapping
     */
    Mapper(final Map soapToJava)
    {
      // The user map is copied, so names assigned during compilation never reach the caller's map.
      if (soapToJava != null) this.soapToJava.putAll(soapToJava);
    }

    /**
     *  Return a Java type name corresponding to the named type.
     *  This can return a basic Java type, an array definition
     *  or an object class name.
     *
     *  @param qv                     the type to dismantle.
     *  @param canPrimit              whether it is possible to return
     *                               a primitive name
     */
    String mapToTypeName (final QualifiedValue qv, final boolean canPrimit)
      throws CompilationException
    {
      String result = null;
      ServiceCompiler.debug.debug("Mapping type " + qv);
      if (qv == null) {
        result = "void";
      } else switch (qv.getKind()) {
        case QualifiedValue.KND_ARRAY: {
          QualifiedValue comp = qv.getComponent();
          StringBuffer compName =
            new StringBuffer (mapToTypeName(comp, canPrimit));
          // One "[]" per dimension: a component of "int" with two dimensions gives "int[][]".
          for (int i=0; i<qv.getDimensionCount(); i++) compName.append("[]");
          result = compName.toString();
          break;
        }
        case QualifiedValue.KND_PRIMIT:
        case QualifiedValue.KND_CUSTOM: { // values with a Java class of their own
          Class clazz = qv.primitiveType(canPrimit);
          if (clazz == null) throw new CompilationException
            ("Serializing to unknown class (null)");
          // Non-nullable values use the primitive name when the class is a wrapper; nullable ones
          // keep the class so they can hold null.
          if (! qv.isNullable()) result = (String) primitiveTypes.get(clazz);
          if (result == null) result = getClassName(clazz);
          break;
        }
        case QualifiedValue.KND_STRUCT: { // structure, mapped to a helper class
          String typeName = qv.getType();
          String typeURI = qv.getTypeURI();
          // The lookup key has the form "typeURI:typeName", the same form as the qnames read by
          // loadSoapToJavaMapping, so a user mapping for "urn:x:Point" is found here. A null part
          // appears as "null" in the key.
          String typeID = typeURI + ":" +typeName;
          result = (String) soapToJava.get(typeID);
          if (result == null) {
            // A generated StructN name is used when the type has no name or its name is already a
            // key of helperClasses.
            if (typeName == null || helperClasses.containsKey(typeName)) {
              result = "Struct" + (typeCounter++);
            } else {
              result = mapName(typeName);
            }
            // Recorded before any helper class is printed, so later references to the same type
            // reuse the name instead of creating another class.
            soapToJava.put(typeID, result);
            helperClasses.put(result, qv);
            helperClassNames.add(result);
          }
          break;
        }
        case QualifiedValue.KND_IREF:
          result = "java.lang.Object";
          break;
      }
      ServiceCompiler.debug.debug("-> " + result);
      return result;
    }

    private String getClassName(final Class clazz)
    {
      if (clazz.isArray()) {
        // Class.getName gives descriptors such as "[I" for arrays, so arrays are rebuilt from
        // their components: int[][] yields "int[][]".
        return getClassName(clazz.getComponentType()) + "[]";
      } else {
        return clazz.getName();
      }
    }

    /** Primitive names are only allowed for arrays. */
    String mapToTypeName(final QualifiedValue qv)
      throws CompilationException
    {
      // The flag is true only for array kinds and is passed on to the component.
      return mapToTypeName(qv, qv != null && qv.getKind() == QualifiedValue.KND_ARRAY);
    }

    /** Map all type names in the array to Java type names using default recipe. */
    String[] mapToTypeName (final QualifiedValue[] qvs)
      throws CompilationException
    {
      int len = qvs.length;
      String[] tns = new String[len];
      for (int i=0; i<len; i++) tns[i] = mapToTypeName(qvs[i]);
      return tns;
    }

    /**
     *  Receive the identifier of the given value.
     *  If <tt>params</tt> is set (true), the name has the underscore
     *  prepended (<tt>_paramName</tt>) to distinguish it from a member name.
     */
    String mapToIdentifier(final QualifiedValue qv, final boolean param)
    {
      // Parameter names are only prefixed, not run through mapName: "x" becomes "_x". Member names
      // go through the outer compiler's current mapper.
      if (param) return '_' + qv.getName();
      else return ServiceCompiler.this.mapper.mapName(qv.getName());
    }

    /** Map all identifiers using {@link #mapToIdentifier}. */
    String[] mapToIdentifier (final QualifiedValue[] qvs, final boolean param)
    {
      int len = qvs.length;
      String[] ids = new String[len];
      for (int i=0; i<len; i++) ids[i] = mapToIdentifier(qvs[i], param);
      return ids;
    }

    /** Prints all helper classes into the given package. */
    void printHelperClasses(final String packageName) throws CompilationException
    {
      // The size is re-read on every pass because printing a helper class maps its member types,
      // which can register further helper classes; those are appended to the list and printed by
      // this same loop.
      for (int i=0; i<helperClassNames.size(); i++) {
        String name = (String) helperClassNames.get(i);
        printHelperClass(packageName, name,
                         (QualifiedValue) helperClasses.get(name));
      }
    }

    /**
     *  Prints the given helper class into the given package.
     *  Prints a class containing all fields of the QualifiedValue as members.
     */
    void printHelperClass(final String packageName, final String className,
                          final QualifiedValue qv)
      throws CompilationException
    {
      ServiceCompiler.debug.debug("Printing helper class " + packageName +
                                  "." + className + " -> QV " + qv);
      PrintStream out = openSourceFile(packageName, className);
      Struct struct = (Struct) qv.createEmpty();
      printSourceFileHeader(out, packageName);
      out.println("public class " + className + " {");
      QualifiedValue[] members = struct.getMembers();
      for (int i = 0; i<members.length; i++) {
        out.println ("    public "+
                     mapToTypeName (members[i])+
                     " "+mapToIdentifier (members[i], false)+
                     ";");
      }
      out.println("}");
      out.close();
    }
  }

  /** The filename where the service was read from - or null. */
  private String servicePath = null;

  /** Have we been asked to be verbose when printing? */
  private boolean verbose;

  /** Overwritting files is not allowed. */
  private boolean safe;

  /** The SOAP service we are compiling. */
  private Service service;

  /** The class used to hold info about the service name mapping. */
  private Mapper mapper;

  /** Where to put the generated files. */
  private String destinationDir;

  /** Processing the headers according to this repository. */
  private HeaderProcessorRepository headerRepository;

  /** Mapping of QNames to Java names */
  private Map preparedMapping;

  /** Java serialization repository which tells the stubs what to do. */
  private JavaSerializationRepository sr;

  /** Constructor used by the other constructors. */
  public ServiceCompiler(
    final Service service,
    final boolean verbose, final boolean safe,
    final HeaderProcessorRepository headerRepo,
    final String destDir, final Map mapping,
    JavaSerializationRepository sr,
    final String defaultBody)
    throws ServiceParsingException
  {
    this.service = service;
    this.verbose = verbose;
    this.safe = safe;
    // Null arguments are replaced by defaults here, so the rest of the class never checks these
    // fields for null.
    if (headerRepo == null) headerRepository = new HeaderProcessorRepository();
    else headerRepository = headerRepo;
    destinationDir = destDir;
    if (mapping == null) this.preparedMapping = new HashMap();
    else this.preparedMapping = mapping;
    if (sr == null) this.sr = new JavaSerializationRepository();
    else this.sr = sr;
    // The body name is written into stubs as name+".class", so it must be a fully qualified class
    // name.
    if (defaultBody == null)
      this.defaultBody = SOAPMessage.defaultBodyConstruct.getName();
    else
      this.defaultBody = defaultBody;
  }

  /**
   *  Create new service compiler with the given info.
   *
   *  @param  servicePath           path to the file containing the SOA service
   *                                description
   *  @param  verbose               be verbose when printing source files
   *  @param  safe                  refuse to overwrite existing destination files
   *  @param  repoPath              path to the file containing the header
   *                                repository to use - or null
   *  @param  sr                    Java serialization repository
   *  @param  destDir               put the generated files into this directory
   *  @param  mapping               a prepared mapping of qnames to class names
   *  @param  defaultBody           the default body construct to use
   */
  public ServiceCompiler(
    final String servicePath,
    final boolean verbose, final boolean safe,
    final String repoPath, final JavaSerializationRepository sr,
    final String destDir, final Map mapping,
    final String defaultBody)
    throws ServiceParsingException
  {
    // repoPath is a String here, so this delegates to the constructor that also loads the header
    // repository. The service is read afterwards with this.sr, which has already been defaulted
    // when sr is null.
    this(null, verbose, safe, repoPath, destDir, mapping, sr, defaultBody);
    service = Service.getInstance(servicePath, this.sr);
    this.servicePath = servicePath;
  }

  /**
   *  Create new service compiler with the given info.
   *
   *  @param  service               the parsed soa service
   *  @param  verbose               be verbose when printing source files
   *  @param  safe                  refuse to overwrite existing destination files
   *  @param  repoPath              path to the file containing the header
   *                                repository to use - or null
   *  @param  sr                    Java serialization repository
   *  @param  destDir               put the generated files into this directory
   *  @param  mapping               a prepared mapping of qnames to class names
   *  @param  defaultBody           the default body construct to use
   */
  public ServiceCompiler(
     final Service service,
     final boolean verbose, final boolean safe,
     final String repoPath, final String destDir, final Map mapping,
     final JavaSerializationRepository sr,
     final String defaultBody)
    throws ServiceParsingException
  {
    // The cast selects the base constructor; with a bare null the call would also match this
    // constructor and be ambiguous.
    this(service, verbose, safe, (HeaderProcessorRepository) null, destDir,
      mapping, sr, defaultBody);
    try {
      // Any load failure becomes a ServiceParsingException carrying the cause's class and message;
      // the cause itself is not chained.
      if (repoPath != null)
        headerRepository = new HeaderProcessorRepository
          (DOM.loadDocument(repoPath, true).getDocumentElement());
    } catch (Exception e) {
      throw new ServiceParsingException
        ("Error reading header processor repository: "+e.getClass()+
         ": "+e.getMessage());
    }
  }

  /**
   *  Read the serialization mapping config from the given URI
   *  and load the mapping to a new map which is returned.
   *
   *  @return a map from QNames to class names
   */
  public static Map loadSoapToJavaMapping(final String uri)
    throws CompilationException
  {
    // Errors from the Element variant pass through unchanged; only load and parse errors are
    // wrapped.
    try {
      return loadSoapToJavaMapping(DOM.loadDocument(uri, false)
        .getDocumentElement());
    } catch (CompilationException e) {
      throw e;
    } catch (Exception e) {
      throw new CompilationException
        ("Error reading mapping", e);
    }
  }

  /**
   *  Read the serialization mapping from the given configuration element.
   *  Basically reads all of the elements called <tt>mapping</tt> from
   *  the given element and fills in the result map with the data it finds.
   *
   *  @return a map from QNames to class names
   */
  public static Map loadSoapToJavaMapping(final Element config)
    throws CompilationException
  {
    // A null config yields null, which the Mapper treats as no mappings. A blank qname or class
    // text is rejected, and a repeated qname keeps the last class.
    if (config == null) return null;
    Map map = new HashMap();
    for (Element e = DOM.getMatchingChild(config, "mapping"); e != null;
         e = DOM.getMatchingSibling(e, "mapping", null)) {
      String qname = e.getAttribute("qname").trim();
      String clazz = DOM.getElementText(e).trim();
      if (qname.length() == 0 || clazz.length() == 0) {
        throw new CompilationException
          ("qname or class name not specified in mapping config");
      }
      map.put(qname, clazz);
    }
    return map;
  }

  /**
   *  Compile the port with the given name and step out the source files
   *  to the given directory.
   *
   *  @param  portName              compile only this port
   *  @param  packageName           the package to add to all newly created
   *                                files and classes
   *  @param  className             for the given portName we create the
   *                                class className
   *                                (name of helper structure classes always
   *                                remain the same)
   */
  public void compile (final String portName, final String packageName,
          final String className)
    throws CompilationException
  {
    compile(portName, packageName, className, BOTH);
  }

  /**
   *  Compile the port with the given name and step out the source files
   *  to the given directory.
   *
   *  @param  portName              compile only this port
   *  @param  packageName           the package to add to all newly created
   *                                files and classes
   *  @param  className             for the given portName we create the
   *                                class className
   *                                (name of helper structure classes always
   *                                remain the same)
   *  @param  what                  what classes to generate
   */
  public void compile (final String portName, final String packageName,
          final String className, final int what)
    throws CompilationException
  {
    boolean doneSomething = false;
    // A fresh Mapper per call, so helper classes and the Struct counter start over each time
    // compile runs.
    mapper = new Mapper(preparedMapping);

    String[] ports = service.getPorts ();

    // All stub class names are gathered before any stub is printed because each stub's static
    // initializer names every other stub class. The names are mapped with mapName, as in the
    // printing loop below.
    Set stubClasses = new HashSet();
    if ((what & STUBS) != 0) {
      // gather names of all stub classes that are going to be printed
      for (int i=0; i<ports.length; i++)
      {
        String port = ports[i];
        if (portName == null || portName.equals(port)) {
          String clname =
            (portName == null ? port : (className == null ? portName : className));
          stubClasses.add(mapper.mapName(clname));
        }
      }
    }

    for (int i=0; i<ports.length; i++)
    {
      String port = ports[i];
      if (portName == null || portName.equals(port)) {
        String clname =
          (portName == null ? port : (className == null ? portName : className));
        clname = mapper.mapName(clname);
        if ((what & STUBS) != 0)
          printStubClass(port, clname, packageName, stubClasses);
        if ((what & SKELETONS) != 0)
          printSkeletonClass(port, clname+"Impl", packageName);
        doneSomething = true;
      }
    }

    // Helper classes are printed last because the stub and skeleton printing above is what
    // registers them.
    mapper.printHelperClasses (packageName);

    if (! doneSomething) {
      if (portName == null)
        System.err.println ("Warning: no port was processed.");
      else
        System.err.println ("Warning: no such port: "+portName);
    }
  }

  /**
   *  List the internal schema instead of compiling.
   *  This is useful mainly for debugging.
   */
  private void listSchema (final String portName)
  {
    String[] ports = service.getPorts ();
    for (int i=0; i<ports.length; i++)
    {
      String port = ports[i];
      if (portName == null || portName.equals(port)) {
        String[] methods = service.getPortMethods (port);
        for (int j=0; j<methods.length; j++)
        {
          // Entries have the form "name:soapAction" and are split at the first colon, so the
          // action may contain colons but the name cannot; an entry without a colon makes
          // substring throw. "get:urn:a#get" gives "get" and "urn:a#get".
          int idx = methods[j].indexOf(":");
          String methodName = methods[j].substring(0, idx);
          String soapAction = methods[j].substring(idx+1);
          for (int k=0; k<75; k++) System.out.print ('-');
          System.out.println ();
          System.out.println ();
          System.out.println ("PORT='"+ports[i]+
                "' METHOD='"+methodName+
                "' ACTION='"+soapAction+"'");
          Method method = service.getMethod (port, methodName, soapAction);
          String[] addresses = method.getAddresses ();
          for (int k=0; k<addresses.length; k++)
            System.out.println ("ADDRESS='"+addresses[k]+"'");
          System.out.println (method.getMethodSchema ());
          System.out.println ();
        }
      }
    }
  }

  /**
   *  Open the source file of the given name to create our class in.
   *  This is a handy method which uses the verbose, safe and destinationDir
   *  parameters which are set at construction time to handle file creation.
   */
  protected PrintStream openSourceFile (final String packageName,
          final String className)
    throws CompilationException
  {
    try {
      String path = className+".java";
      // For package "a.b", class "Foo" and destination "out" the path is out/a/b/Foo.java, using
      // the platform separator.
      if (packageName != null)
        path = packageName.replace ('.', File.separatorChar)+
            File.separator+path;
      if (destinationDir != null)
        path = destinationDir+File.separator+path;
      File file = new File(path);
      // In safe mode an existing file stops compilation; otherwise it is overwritten, with a
      // warning only when verbose.
      if (file.exists()) {
        if (safe) throw new CompilationException
          ("File "+path+" already exists!");
        else if (verbose) System.err.println
             ("Warning: file "+path+" already exists!");
      }
      if (verbose) System.err.println ("Creating file "+path);
      if (file.getParentFile() != null) file.getParentFile().mkdirs();
      return new PrintStream (new FileOutputStream (path));
  } catch (Exception e) {
      // This also catches the "already exists" exception thrown above, so it reaches the caller
      // rewrapped with a "File creation problem" message.
      throw new CompilationException
        ("File creation problem for "+(packageName == null ?
          "" : packageName)+"."+className+": "+e.getMessage());
    }
  }

  /** Print a standard warning that we've created this file. */
  private void printSourceFileHeader (final PrintStream out,
            final String packageName)
  {
    out.println("/* Generated by Service Compiler */");
    if (servicePath != null)
      out.println("/* from file "+servicePath+" */");
    out.println();
    if (packageName != null) {
      out.println("package "+packageName+";");
      out.println();
    }
  }

  /**
   *  Return a parameter list of given types and identifiers.
   *  The method also takes note of what the direction is and so a portion
   *  of code is copied here for building method parameter lists with fixed
   *  names.
   */
  private String buildParameterList (final String[] types,
             final String[] names, final QualifiedValue[] qvs)
  {
    StringBuffer sb = new StringBuffer ();
    // types and names, and qvs when given, must have the same length and order.
    for (int i=0; i<types.length; i++) {
      if (i != 0) sb.append (", ");
      // out and in/out parameters pass the value back through a Wrapper
      if (qvs != null &&
             (qvs[i].getDirection() == QualifiedValue.DIR_OUT ||
              qvs[i].getDirection() == QualifiedValue.DIR_BOTH)) {
        sb.append ("Wrapper /* for ");
        sb.append (types[i]);
        sb.append (" */ ");
      } else {
        sb.append (types[i]);
        sb.append (' ');
      }
      sb.append (names[i]);
    }
    return sb.toString ();
  }

  /**
    *  Print the skeleton class for the given port from this service to the
    *  given directory.
    *
    *  @param port the port name
    *  @param classname name of the class to print
    *  @param packageName the package name to add to the created class
    */
  private void printSkeletonClass(final String port,
            final String classname, final String packageName)
    throws CompilationException
  {
    debug.debug("Printing skeleton class " + packageName + "." + classname +
                " for port " + port);

    PrintStream out = openSourceFile (packageName, classname);

    printSourceFileHeader (out, packageName);

    // imports
    out.println("import com.garnetor.soap.ia.ReflectionReferencedInterface;");
    out.println("import com.garnetor.soap.Unregisterer;");
    out.println();
    out.println("/**");
    out.println(" * Implementation skeleton for the port "+port);
    out.println(" */");
    out.println("public abstract class "+classname+" implements ReflectionReferencedInterface {");
    out.println("    /**");
    out.println("     * When this object knows it is not going to be used any more");
    out.println("     * it should call unregisterer.unregister(this);");
    out.println("     */");
    out.println("    protected Unregisterer unregisterer = null;");
    out.println();
    out.println("    /**");
    out.println("     * Assign new unregisterer to this implementation.");
    out.println("     */");
    out.println("    public void setUnregisterer(Unregisterer un) {");
    out.println("        unregisterer = un;");
    out.println("    }");

    String[] methods = service.getPortMethods (port);
    for (int i=0; i<methods.length; i++)
    {
      String methodString = methods[i];
      int idx = methodString.indexOf(':');
      String methodName = methodString.substring(0, idx);
      String soapAction = methodString.substring(idx+1);

      Method method = service.getMethod(port, methodName, soapAction);

      QualifiedValue[] params = method.getParams ();
      QualifiedValue retval = method.getReturnValue ();

      String[] paramTypes = mapper.mapToTypeName (params);
      String[] paramNames = mapper.mapToIdentifier (params, true);
      String retvalType = mapper.mapToTypeName (retval);

      // Passing null for the values keeps plain parameter types, so skeleton methods never take a
      // Wrapper.
      String parameters = buildParameterList (paramTypes, paramNames, null);

      debug.debug(" - printing method "+methodName);
      out.println();
      out.println ("    /**");
      out.println ("     *  Method "+methodName+
                   " (with SOAPAction: '"+soapAction+"')");
      out.println ("     */");
      out.println ("    public abstract "+retvalType+" "+methodName+
                   " ("+parameters+
                   ");");
    }
  out.println("}");
  out.close();
  }

  /**
   *  Print the given port from this service to the given directory.
   *
   *  @param port                   the port name
   *  @param classname              name of the class to print
   *  @param packageName            the package name to add to the created class
   *  @param stubClasses            set of all stub classes that will be printed
   *                                including the one printed by this method.
   */
  private void printStubClass (final String port, final String classname,
     final String packageName, final Set stubClasses)
    throws CompilationException
  {
    debug.debug("Printing stub class "+packageName+"."+classname+
        " for port "+port);
    PrintStream out = openSourceFile (packageName, classname);
    String interfaceID = '"'+service.getInterfaceID (port)+'"';
    String[] methods = service.getPortMethods (port);

    printSourceFileHeader (out, packageName);

    // imports
    out.println("import com.garnetor.soap.*;");
    out.println("import java.io.*;");
    out.println("import java.util.*;");
    out.println("import java.net.MalformedURLException;");
    out.println("import org.xml.sax.SAXException;");

    // find all headers and import their services
    Map procMap = new HashMap();
    // procMap is used as a set, so each processor class is imported only once; a null key, meaning
    // no processor, is skipped at the import step.
    for (int i=0; i<methods.length; i++)
    {
      int idx = methods[i].indexOf(":");
      String methodName = methods[i].substring(0, idx);
      String soapAction = methods[i].substring(idx+1);
      Method method = service.getMethod(port, methodName, soapAction);
      String[] headers = method.getRequestHeaders();
      // Header arrays hold pairs, the name at j and the second value at j+1, so their length must
      // be even.
      for (int j=0; j<headers.length; j+=2) {
        procMap.put(headerRepository.getProcessor(
                  headers[j], headers[j+1], port, methodName),
                  null);
      }
      headers = method.getResponseHeaders();
      for (int j=0; j<headers.length; j+=2) {
        procMap.put(headerRepository.getProcessor(
                  headers[j], headers[j+1], port, methodName),
                  null);
      }
    }
    // do the import
    Iterator it = procMap.keySet().iterator();
    while (it.hasNext()) {
      String proc = (String) it.next();
      if (proc != null) out.println("import "+proc+";");
    }

    out.println();
    out.println ("/**");
    out.println (" *  Stub for the port "+port);
    out.println (" *  @see com.garnetor.soap.SOAPStub");
    out.println (" */");
    out.println ("public class "+classname+" extends SOAPStub {");
    out.println();
    out.println ("    /**");
    out.println ("     * @return an ID of the interface that this stub communicates with.");
    out.println ("     */");
    out.println ("    public String getID () {");
    out.println ("        return "+interfaceID+";");
    out.println ("    }");

    for (int i=0; i<methods.length; i++)
      printStubMethod (out, port, methods[i]);

    out.println ();
    // Each stub gets its own repository, filled in its static initializer from the one used at
    // compile time. The serializers are recreated with new X() from their compile-time class
    // names, so they need a public no-argument constructor and must be on the stub's classpath.
    out.println ("    private static final JavaSerializationRepository _sr = ");
    out.println ("          new JavaSerializationRepository();");
    out.println ();
    out.println ("    /**");
    out.println ("     * Registers this class with the static childrenRegistry so that");
    out.println ("     * everything knows this stub is here.");
    out.println ("     */");
    out.println ("    static {");
    out.println ("        registerStub("+interfaceID+", "+classname+".class);");
    // registering custom serializers from config
    String[] sers = sr.getSerializedQNames();
    for (int i=0; i<sers.length; i++) {
      String serQName = sers[i];
      out.println ("        _sr.addSerializer("+
                   CompilerUtils.quoteString (serQName)+", new "+
                   sr.getSerializer (serQName).getClass().getName()+
                   "());");
    }
    sers = sr.getDeserializedQNames();
    for (int i=0; i<sers.length; i++) {
      String serQName = sers[i];
      out.println ("        _sr.addDeserializer("+
                   CompilerUtils.quoteString (serQName)+", new "+
                   sr.getDeserializer (serQName).getClass().getName()+
                   "());");
    }
    sers = sr.getSerializedExceptionQNames();
    for (int i=0; i<sers.length; i++) {
      String serQName = sers[i];
      out.println ("        _sr.addExceptionSerializer("+
                   CompilerUtils.quoteString (serQName)+", new "+
                   sr.getExceptionSerializer(serQName).getClass().getName()+
                   "());");
    }
    sers = sr.getDeserializedExceptionQNames();
    for (int i=0; i<sers.length; i++) {
      String serQName = sers[i];
      out.println ("        _sr.addExceptionDeserializer("+
                   CompilerUtils.quoteString (serQName)+", new "+
                   sr.getExceptionDeserializer(serQName).getClass().getName()+
                   "());");
    }

    // initializing the other stub classes so that the user doesn't have to
    if (stubClasses.size() > 1) {
      out.println();
      out.println("        // this loads the fellow stub classes so that the user needn't");
      out.println("        // do that herself in order to use remote interface references");
      out.println("        Class fellowStub;");
      // HashSet order is unspecified, so these lines may come out in any order.
      it = stubClasses.iterator();
      while (it.hasNext()) {
        String stubClassName = (String) it.next();
        if (! stubClassName.equals(classname)) {
          out.println("        fellowStub = "+stubClassName+".class;");
        }
      }
      out.println("        fellowStub = null;");
    }

    out.println ("    }");
    out.println ("}");
    out.close ();
  }

  /**
   *  Print the method for the port to the given stream.
   *  The stream is expected to be a part of a class construct.
   */
  private void printStubMethod (final PrintStream out, final String port,
      final String methodString)
    throws CompilationException
  {
    int idx = methodString.indexOf(":");
    String methodName = methodString.substring(0, idx);
    String soapAction = methodString.substring(idx+1);

    debug.debug(" - printing method "+methodName+" SOAPAction="+soapAction);

    Method method = service.getMethod(port, methodName, soapAction);
    CrunchedSchema schema = method.getMethodSchema();

    String addressesName = "_addresses_"+methodName;
    String crunchedSchemaName = "_crunchedSchema_"+methodName;

    QualifiedValue[] params = method.getParams ();
    QualifiedValue retval = method.getReturnValue ();

    String[] paramTypes = mapper.mapToTypeName (params);
    String[] paramNames = mapper.mapToIdentifier (params, true);
    String retvalType = mapper.mapToTypeName (retval);

    String parameters = buildParameterList (paramTypes, paramNames, params);

    boolean catchHeader = false;

    out.println ();
    out.println ("    /**");
    out.println ("     *  Available addresses for the method {@link #"+
           methodName+"}.");
    out.println ("     *  @see com.garnetor.soap.SOAPStub");
    out.println ("     */");
    out.println ("    public static final String[] "+addressesName+" =");
    // The addresses are fixed at compile time; the generated stub uses them only while
    // useBuiltinAddresses is true.
    out.println ("        (new String[]"+
           CompilerUtils.serializeStringArray (method.getAddresses ())+
           ");");
    out.println();
    out.println ("    private static CrunchedSchema "+crunchedSchemaName+
           " = null;");
    out.println ();
    out.println ("    /**");
    out.println ("     *  Method "+methodName+
           " (with SOAPAction: '"+soapAction+"')");
    out.println ("     *  @see com.garnetor.soap.SOAPStub");
    out.println ("     */");
    out.println ("    public "+retvalType+" "+methodName+
                 " ("+parameters+") ");
    out.print   ("            throws SOAPStubException");

    // add exceptions for the faults from the CrunchedSchema that
    // can be deserialized to Java
    Iterator it = schema.getFaults().iterator();
    // A fault's key is "namespace:name", and a null namespace gives ":name"; namespace "urn:e"
    // with name "Bad" gives "urn:e:Bad". Faults without an exception deserializer are left out of
    // the throws clause, and one that deserializes to a non-Throwable stops compilation.
    while (it.hasNext()) {
      CrunchedSchema.Member fault = (CrunchedSchema.Member) it.next();
      String qname = fault.namespace == null ? "" : fault.namespace;
      qname = qname+":"+fault.name;
      JavaDeserializer deser = sr.getExceptionDeserializer(qname);
      if (deser == null) {
        if (verbose) System.err.println("Warning: fault "+qname+
                 " doesn't have a deserializer");
        continue;
      }
      Class clazz = deser.deserializeToType(qname);
      if (!Throwable.class.isAssignableFrom(clazz))
        throw new CompilationException("fault deserialized into "+
          "something else than a Throwable: "+clazz);
      out.print(",\n            "+clazz.getName());
    }

    out.println (" {");

    // Paired with _restoreCallContext in the catch that closes the generated method.
    out.println ("        _switchCallContext();");
    out.println ("        try {");
    out.println ("        // Create Method object");
    out.println ("        Method method;");
    out.println ("        try {");
    out.println (CompilerUtils.serializeJava("method", method,
            addressesName, crunchedSchemaName,
            "            ", ",_sr"));
    out.println ("        } catch (Exception e) {");
    out.println ("            throw new SOAPStubException(\"Creating Method: \" + e.getMessage());");
    out.println ("        }");
    out.println ();

    // The generated stub maps with a plain SOAPStubMapper, not with this compiler's Mapper.
    out.println ("        JavaMapper mapper = new SOAPStubMapper();");

    if (params.length > 0) {
      out.println ();
      out.println ("        // Marshalling the parameters");
      out.println ("        QualifiedValue[] params = method.getParams();");
      out.println ("        Map refMap = new HashMap();");
      // With only output parameters nothing is marshalled, and javac rejects a catch of
      // AdaptorException around an empty try, so the try is left out.
      boolean sends = false;
      for (int i=0; i<params.length; i++)
        if (params[i].getDirection () == QualifiedValue.DIR_IN || params[i].getDirection () == QualifiedValue.DIR_BOTH) sends = true;
      if (sends) out.println ("        try {");
      for (int i=0; i<params.length; i++) {
        // in and in/out parameters carry a value to the server
        if (params[i].getDirection () == QualifiedValue.DIR_IN ||
            params[i].getDirection () == QualifiedValue.DIR_BOTH) {
          // In/out parameters arrive in a Wrapper and pass its val. In parameters of
          // primitive type are boxed first, so int _x is sent as new java.lang.Integer(_x).
          if (params[i].getDirection () == QualifiedValue.DIR_BOTH) {
            out.println ("            params["+i+"].toSoap("+
                   paramNames[i]+".val, mapper, refMap, null);");
          } else {
            // unwrap variable if it is primitive type
            String pc = (String) primitiveClasses.get (paramTypes[i]);
            if (pc == null) {
               out.println ("            params["+i+"].toSoap("+
                      paramNames[i]+", mapper, refMap, null);");
            } else {
              out.println ("            params["+i+"].toSoap(new "+
                     pc+"("+paramNames[i]+
                     "), mapper, refMap, null);");
            }
          }
        }
      }
      if (sends) {
        out.println ("        } catch (AdaptorException e) {");
        out.println ("            throw new SOAPStubException(\"Marshalling: \" + e.getMessage());");
        out.println ("        }");
      }
    }

    out.println ();
    out.println ("        try {");
    out.println ("            SOAPMessage message=method.getMessage ("+defaultBody+".class);");

    String[] headers = method.getRequestHeaders ();
    if (headers.length != 0) {
      out.println ();
      out.println ("            // Process headers");
      for (int i=0; i<headers.length; i+=2) {
        String processor = headerRepository.getProcessor (
          headers[i], headers[i+1], port, methodName);
        if (processor != null)
          out.println ("            "+processor+".processOutgoing (message,"+
            CompilerUtils.quoteString (headers[i])+", "+
            ((headers[i+1] == null)?"null":(CompilerUtils.quoteString (headers[i+1])))+
            ",this);");
        // only a processor call written into the try throws HeaderProcessingException
        catchHeader |= processor != null;
      }
      out.println ();
    }

    out.println ("            // Make string from message to send it");
    out.println ("            StringWriter os = new StringWriter();");
    out.println ("            message.toStream (os);");
    out.println ("            String request=os.toString ();");
    out.println ("            os=null;");
    // The generated failover walks the built-in addresses after a send fails. addrCount stays -1
    // when the stub has an explicit address, so the first failure moves to index 0; without one it
    // is raised to 0 here and index 0 is tried first. With an explicit address and two built-in
    // ones, the tries are explicit, [0], [1], then SOAPStubNoAddressException; without an explicit
    // address they are [0], [1], then the exception.
    out.println ("            int addrCount = -1;");
    out.println ("            String firstAddr = address;");
    out.println ("            if (address == null) {");
    out.println ("                addrCount++;");
    out.println ("                if (!useBuiltinAddresses || "+addressesName+".length < 1)");
    out.println ("                    throw new SOAPStubNoAddressException(\"No address to connect to.\");");
    out.println ("                firstAddr = "+addressesName+"[0];");
    out.println ("            }");
    // The sender class comes from the compiler's own system property at generation time and is
    // written into the stub as a literal, so setting the property when the stub runs has no
    // effect.
    String senderImpl = System.getProperty(SOAP_SENDER_IMPL_PROPERTY);
    // use the default HTTP implementation by default
    if (senderImpl == null) senderImpl = "com.garnetor.http.SOAPClientHelper";
    out.println ("            SOAPSender server = new "+senderImpl+"();");
    out.println ("            server.setAddress(firstAddr);");
    out.println ("            InputStream result = null;");
    out.println ();
    out.println ("            boolean good;");
    out.println ("            String exceptionMessage = \"\";");
    out.println ();
    out.println ("            // The real http sending and receiving");
    out.println ("            do {");
    out.println ("                good = true;");
    out.println ("                try {");
    // In the generated stub a non-null soapAction at run time overrides the SOAPAction compiled in
    // here.
    out.println ("                    result = server.send(request, (soapAction != null ? soapAction : "+
         CompilerUtils.quoteString(soapAction)+"));");
    out.println ("                } catch (SOAPServerErrorException e) {");
    out.println ("                    good = false;");
    out.println ("                    if (useBuiltinAddresses && (++addrCount)<"+addressesName+".length) ");
    out.println ("                        server.setAddress("+addressesName+"[addrCount]);");
    out.println ("                    else");
    out.println ("                        throw new SOAPStubNoAddressException(\"All addresses failed: \" + e.getMessage());");
    out.println ("                }");
    out.println ("            } while (!good);");
    out.println ();
    // One-way methods never read the response, so there is no parsing and no response header
    // processing.
    if (!method.isOneway()) {
      out.println ("            message=SOAPMessage.parse (result,"+defaultBody+".class);");

      headers = method.getResponseHeaders ();
      if (headers.length != 0)
      {
        out.println ();
        out.println ("            // Process headers");
        for (int i=0; i<headers.length; i+=2)
      {
        String processor = headerRepository.getProcessor (
          headers[i], headers[i+1], port, methodName);
        if (processor != null)
            out.println ("            "+processor+".processIncoming (message,message.getHeaderMember ("+
              CompilerUtils.quoteString (headers[i])+
              ", "+
              ((headers[i+1] == null)?"null":(CompilerUtils.quoteString (headers[i+1])))+
              "),"+
              CompilerUtils.quoteString (headers[i])+
              ", "+
              ((headers[i+1] == null)?"null":(CompilerUtils.quoteString (headers[i+1])))+
              ",this);");
      }
      out.println ();
      }

      // Two-way methods always emit checkHeaders, so they need the header catch even without
      // declared headers.
      catchHeader = true;
      out.println ("            message.checkHeaders ();");
      out.println ("            method.parseMessage(message,true);");
      // Emitted only for two-way methods, the only case in which the response is parsed.
      out.println ("        } catch (DemarshallException e) {");
      out.println ("            throw new SOAPStubException(\"Demarshalling the response: \" + e.getMessage());");
    }

    // The catch clauses of the sending try are emitted only for calls actually generated in its
    // body; keep them in step with the code above.
    if (catchHeader) {
      out.println ("        } catch (HeaderProcessingException e) {");
      out.println ("            throw new SOAPStubException(\"Internal Header Processing Exception: \" + e.getMessage());");
    }

    out.println ("        } catch (NoValueException e) {");
    out.println ("            throw new SOAPStubException(\"Internal No Value Exception: \" + e.getMessage());");
    out.println ("        } catch (MessageBuildException e) {");
    out.println ("            throw new SOAPStubException(\"Internal DOM Exception: \" + e.getMessage());");
    out.println ("        } catch (MalformedURLException e) {");
    out.println ("            throw new SOAPStubException(\"Malformed URL: \" + e.getMessage());");
    out.println ("        } catch (IOException e) {");
    out.println ("            throw new SOAPStubException(\"Internal IO Exception (shouldn't ever happen): \" + ");
    out.println ("                    e.getMessage());");
    out.println ("        }");
    out.println();

    if (!method.isOneway()) {
      // setResponse switches the Method to its response side, so parameters, types and names are
      // fetched and mapped again. This must come after all request-side code has been emitted, and
      // the mapping here can still register new helper classes.
      method.setResponse();
      params = method.getParams ();
      paramTypes = mapper.mapToTypeName (params);
      paramNames = mapper.mapToIdentifier (params, true);

      // Here we handle all the processing of returned values.
      out.println ("        // Handling faults");
      out.println ("        if (method.isFault()) {");
      out.println ("            Throwable faultException = method.getFaultException();");
      // a deserialized exception is not a SOAPStubException, so the closing catch doesn't restore
      out.println ("            _restoreCallContext();");
      out.println ("            if (faultException != null) {");
      // Uses the same filter as the throws clause, so every type rethrown here was declared on the
      // method.
      it = schema.getFaults().iterator();
      while (it.hasNext()) {
        CrunchedSchema.Member fault = (CrunchedSchema.Member) it.next();
        String qname = fault.namespace == null ? "" : fault.namespace;
        qname = qname+":"+fault.name;
        JavaDeserializer deser = sr.getExceptionDeserializer(qname);
        if (deser == null) continue; // don't handle them well here anyway
        Class clazz = deser.deserializeToType(qname);
        out.println("                if (faultException instanceof "+clazz.getName()+")");
        // fillInStackTrace resets the trace to the stub's throw point and returns Throwable, hence
        // the cast back to the declared type.
        out.println("                    throw ("+clazz.getName()+") faultException.fillInStackTrace();");
      }
      out.println("                if (faultException instanceof SOAPApplicationException)");
      out.println("                    throw (SOAPApplicationException) faultException.fillInStackTrace();");
      out.println("            }");
      out.println();
      out.println("            SOAPMessage fault = method.getFault();");
      out.println("            throw new SOAPStubFaultException(fault);");
      out.println("        }");

      // The demarshalling block is skipped when there are no parameters or when the only one is
      // the return value.
      if (params.length > 0 &&
         (params[0].getDirection () != QualifiedValue.DIR_RETURN || params.length > 1)) {
        out.println ();
        out.println ("        // Demarshalling the parameters");
        out.println ("        params = method.getParams();");
        out.println();
        out.println ("        try {");
        for (int i=0; i<params.length; i++) {
          // in/out and out parameters bring a value back through the Wrapper
          if (params[i].getDirection () == QualifiedValue.DIR_BOTH ||
              params[i].getDirection () == QualifiedValue.DIR_OUT) {
            out.println ("            "+paramNames[i]+
                   ".val = params["+i+"].toJava("+
                   paramTypes[i]+".class, mapper);");
          }
        }
        out.println ("        } catch (AdaptorException e) {");
        out.println ("            throw new SOAPStubException(\"Demarshalling: \" + e.getMessage());");
        out.println ("        }");
      }

      if (retval != null) {
        // A return type counts as primitive when it is a key of primitiveDefaults. For "int" the
        // stub reads a java.lang.Integer, calls intValue() and falls back to 0 when the value is
        // null.
        boolean primit = primitiveDefaults.containsKey(retvalType);

        out.println ();
        out.println ("        // Demarshalling the return value");
        if (primit) {
          // Left unassigned: the generated try either assigns it or throws, which satisfies Java's
          // definite assignment.
          out.println ("        "+retvalType+" result;");
        } else {
          out.println ("        "+retvalType+" result = null;");
        }
        out.println ();
        out.println ("        QualifiedValue retval = method.getReturnValue();");
        out.println ();
        out.println ("        try {");
        if (primit) {
          String pc = (String) primitiveClasses.get(retvalType);

          out.println ("            "+pc+
                 " resultObj = ("+pc+")"+
                 "retval.toJava("+pc+
                 ".class, mapper);");
          out.println ("            if (resultObj != null) result = resultObj."+
                 retvalType+"Value();");
          out.println ("            else result = "+
                 primitiveDefaults.get (retvalType)+";");
        } else {
          out.println ("            result = ("+retvalType+")"+
                 "retval.toJava("+retvalType+
                 ".class, mapper);");
        }
        out.println ("        } catch (AdaptorException e) {");
        out.println ("            throw new SOAPStubException(\"Demarshalling: \" + e.getMessage());");
        out.println ("        }");
        out.println ();
        out.println ("        _restoreCallContext();");
        out.println ("        return result;");
      }
    }
    // void and one-way methods restore the caller's call context on return as well
    if (retval == null) out.println ("        _restoreCallContext();");

    // Closes the outer try opened after _switchCallContext. Every failure the stub wraps as
    // SOAPStubException passes through here, so the call context is restored before it is
    // rethrown.
    out.println("        } catch (SOAPStubException e) {");
    out.println("            _restoreCallContext();");
    out.println("            throw e;");
    out.println("        }");
    out.println ("    }");
  }

  /** The default body construct to use */
  private String defaultBody;

  /** Print full usage info and quit. */
  private static void helpAndExit(final int exitCode)
  {
    System.err.println ("Usage: ServiceCompiler [OPTIONS] serviceFile"+
              " [portName [className]]");
    System.err.println ("   serviceFile - the path to the service description file to compile");
    System.err.println ("   portName    - the name of the port in this serviceFile to compile");
    System.err.println ("   className   - the name of the resulting class");
    System.err.println ("                 (this doesn't affect helper structure classes)");
    System.err.println ("Options:");
    System.err.println ("   -h   or --help          - show this screen");
    System.err.println ("   -c X or --config X      - configuration file listing header processors");
    System.err.println ("   -S X or --serializers X - configuration file listing custom serializers");
    System.err.println ("   -m X or --mapping X     - configuration file listing custom mappings");
    System.err.println ("   -s   or --nostubs       - don't generate client stub classes");
    System.err.println ("   -i   or --noimpls       - don't generate implementation classes");
    System.err.println ("   -v   or --verbose       - be verbose");
    System.err.println ("   -u   or --unsafe        - can overwrite existing files");
    System.err.println ("   -p X or --package X     - place all created classes into package X");
    System.err.println ("   -b X or --body X        - default body construct class for SOAP messages");
    System.err.println ("   -d X or --dir X         - where to put generated files");
    System.err.println ("   -l   or --list          - (debug) list internal schema instead of compiling");
    System.err.println ("Properties:");
    System.err.println ("   "+SOAP_SENDER_IMPL_PROPERTY+
                 "   - implementation of SOAPSender, default HTTP");
    System.err.println ("Anything other will be taken for a normal parameter.");
    System.err.println ();
    System.exit (exitCode);
  }

  /**
    *  The compiler main entry point.
    */
  public static void main(String args[])
  {
    // configure debugging
    DebugSystem.configure();
    boolean verbose = false;
    // Overwriting is refused unless -u is given.
    boolean safe = true;
    boolean list = false;
    // -s and -i clear bits of this mask; with both given no stub or skeleton is written, although
    // matching ports still count as processed.
    int what = BOTH;
    String serviceUrl = null;
    String packageName = null;
    String className = null;
    String portName = null;
    String repoPath = null;
    String serializers = null;
    String destDir = null;
    String mappingUri = null;
    String defaultBodyClass = null;

    try {
      int i = 0;
      // Options that take a value match only when one follows; a trailing "-p" or similar falls
      // through and is taken as the next positional argument. Positional arguments fill
      // serviceFile, then portName, then className.
      for (; i<args.length; i++)
      if (args[i].equals("-v") || args[i].equals("--verbose"))
        verbose = true;
      else if (args[i].equals("-u") || args[i].equals("--unsafe"))
        safe = false;
      else if (args[i].equals("-l") || args[i].equals("--list"))
        list = true;
      else if (args[i].equals("-s") || args[i].equals("--nostubs"))
        what &= ~STUBS;
      else if (args[i].equals("-i") || args[i].equals("--noimpls"))
        what &= ~SKELETONS;
      else if (args[i].equals("-h") || args[i].equals("--help"))
        helpAndExit(0);
      else if ((args[i].equals("-p") || args[i].equals("--package"))
               && i < args.length-1)
        packageName = args[++i];
      else if ((args[i].equals("-d") || args[i].equals("--dir"))
               && i < args.length-1)
        destDir = args[++i];
      else if ((args[i].equals("-S") || args[i].equals("--serializers"))
               && i < args.length-1)
        serializers = args[++i];
      else if ((args[i].equals("-m") || args[i].equals("--mapping"))
               && i < args.length-1)
        mappingUri = args[++i];
      else if ((args[i].equals("-c") || args[i].equals("--config"))
               && i < args.length-1)
        repoPath = args[++i];
      else if ((args[i].equals("-b") || args[i].equals("--body"))
               && i < args.length-1)
        defaultBodyClass = args[++i];
      else if (serviceUrl == null)
        serviceUrl = args[i];
      else if (portName == null)
        portName = args[i];
      else if (className == null)
        className = args[i];
      else {
        System.out.println ("Too many arguments!");
        helpAndExit(-1);
      }

      if (serviceUrl == null) helpAndExit(-1);

      // and create the corresponding Java serialization repository
      JavaSerializationRepository sr = null;
      // Without -S, sr stays null and the constructor supplies a default repository.
      if (serializers != null) {
        sr = new JavaSerializationRepository();
        sr.load(serializers);
      }
      Map mapping = null;
      if (mappingUri != null)
        mapping = loadSoapToJavaMapping(mappingUri);

      ServiceCompiler compiler = new ServiceCompiler (serviceUrl, verbose, safe,
          repoPath, sr, destDir, mapping, defaultBodyClass);
      // List mode reads only portName; the package, class name and -s/-i are ignored.
      if (list) compiler.listSchema (portName);
      else compiler.compile (portName, packageName,
           className, what);
    } catch (Exception e) {
      e.printStackTrace ();
      System.err.println ("Fault "+e.getClass()+
              ": "+e.getMessage());
      // Any failure ends the process with status -1 after the stack trace is printed.
      System.exit (-1);
    }
  }
}
