/*
 * Reads an SCL service description and writes C++ source for it. For each selected port it writes
 * a client stub class and an implementation skeleton named after the port with an Impl suffix. It
 * then writes one shared structures file and an implementation adaptor that parses incoming SOAP
 * requests and dispatches them to the skeletons. compile fixes the order. Stub and skeleton
 * generation call handleValueType, which records each structure type in structures, interStructs
 * and interStructNames. Only after the port loop does printInterStructs emit declarations and
 * marshalling code for everything collected, and printIA then reuses the C++ names already
 * recorded. main parses the command line and runs one compile.
 */
package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.soap.JavaMapper;
import com.garnetor.soap.Method;
import com.garnetor.soap.NoValueException;
import com.garnetor.soap.QualifiedValue;
import com.garnetor.soap.Service;
import com.garnetor.soap.ServiceParsingException;
import com.garnetor.soap.Struct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Compiler from an SCL Service to C++ classes.
 */
public class SCLCompilerC {

    private static Category debug = Category.getInstance("SOAP.Compiler");

    /**
     * The parsed service description; every generator asks it for ports, the "name:action" method
     * strings, Method objects and interface IDs.
     */
    private Service scl;
    /**
     * Kept only so printFileHeading can name the source file in every generated file.
     */
    private String sclPath;
    /**
     * Maps a generated C++ struct name to the QualifiedValue first seen for that type; its struct
     * value, or an empty instance, supplies the member list when the structures file is written.
     */
    private Map interStructs = new HashMap();
    /**
     * Struct names in the order handleValueType discovered them; printInterStructs walks this list
     * by index, so entries added while it runs are still visited.
     */
    private Vector interStructNames = new Vector();
    /**
     * Holds two keys per structure type, "type:typeURI" and the bare type name, both mapped to the
     * C++ name; the bare-name key lets handleValueType notice a second type with the same local
     * name but another URI.
     */
    private Map structures = new HashMap();
    /**
     * Counts how often each method name has been seen in the current port, so printMethod can give
     * overloaded methods distinct _addresses_ array names.
     */
    private Map methodNames = new HashMap();
    private Map addresses = new HashMap();
    /**
     * Used by handleValueType to turn SCL type names into C++ struct names and by handleMemberName
     * for struct member names.
     */
    private JavaMapper mapper = new CMapper();
    /**
     * verbose and safe are read only by openFilePrintStream: safe refuses to overwrite existing
     * files, verbose prints creation messages and overwrite warnings.
     */
    private boolean verbose = false;
    private boolean safe = true;

    /**
     * C++ type for interface references in stub code; the one-argument handleValueType uses it, so
     * stub method signatures take and return SCL_Stub pointers.
     */
    private final static String INTERREF_C_TYPE = "SCL_Stub*";
    /**
     * C++ type for interface references in skeletons, the adaptor and struct members, where a
     * reference may be a stub or an implementation object and the generated code checks getKind to
     * tell them apart.
     */
    private final static String GENERAL_INTERREF_C_TYPE = "SOAP_ReferencedInterface*";

    /**
     * Creates a new SCLCompilerC, prepared to compile an SCL file.
     * 
     * @param path the path to the SCL file to compile
     * @param verbosity whether to print all messages possible (even warnings)
     * @param safety whether this compiler can overwrite existing files
     * @exception ServiceParsingException, if something goes wrong
     */
    public SCLCompilerC(String path, boolean verbosity, boolean safety)
        throws ServiceParsingException {

        // Service.getInstance parses the file here, so a bad SCL file fails at construction with
        // ServiceParsingException before any output file is opened.
        scl = Service.getInstance(path);
        sclPath = path;
        verbose = verbosity;
        safe = safety;

    }

    /**
     * Compiles a specified port of the SCL file into a C++ class.
     *
     * @param portName the name of the port to compile - if null,
     *        will try to compile all the ports in the SCL file
     * @param className the name of the resulting class - if null,
     *        will use the port name instead
     * @exception CompilationException, if something goes wrong
     */
    public void compile(String portName, String className)
        throws CompilationException {

        // Structure collection and naming span the whole compile call, so a type keeps one C++
        // name in every port; the per-port maps are cleared separately in the loop.
        interStructs.clear();
        interStructNames.clear();
        structures.clear();

        boolean doneSomething = false;
        String fileName;
        String port;

        // Without a class name every output file shares the prefix "scl"; for example
        // compile(null, null) on ports A and B writes scl.h/.cpp with stub classes A and B, AImpl
        // and BImpl files, sclStructs.h/.cpp and sclIA.h/.cpp.
        fileName = className == null ? "scl" : className;

        // Prepare the files
        PrintStream outh =
            openFilePrintStream(fileName + ".h");
        // Both stub files are opened before any port is processed; in safe mode an existing file
        // stops the whole compile with a CompilationException before anything is written.
        PrintStream outcpp =
            openFilePrintStream(fileName + ".cpp");
        printFileHeading(outh);
        printFileHeading(outcpp);
        outh.println();
        // The guard macro is the upper-cased file prefix with dots turned into underscores, so
        // "my.stub" gives MY_STUB_HEADER_GUARD_.
        outh.println("#ifndef " +
                     fileName.toUpperCase().replace('.', '_') +
                     "_HEADER_GUARD_");
        outh.println("#define " +
                     fileName.toUpperCase().replace('.', '_') +
                     "_HEADER_GUARD_");
        outh.println();
        // The stub header includes the structures header, which does not exist yet:
        // printInterStructs writes it after the port loop, once every structure type has been
        // collected.
        outh.println("#include \"" + fileName + "Structs.h\"");
        outh.println("#include <soap/SOAP_base.h>");
        outh.println("#include <soap/SCL_all.h>");
        outh.println("#include <soap/HTTP_SOAPClientHelper.h>");
        outh.println("#include <dom/DOMString.hpp>");
        outh.println("#include <sax/SAXException.hpp>");
        outcpp.println();
        outcpp.println("#include \"" + fileName + ".h\"");
        outcpp.println("#include <strstream>");

        // Every port is compared against the filter; with a null filter all ports are compiled
        // into the same .h/.cpp pair.
        String ports[] = scl.getPorts();
        for (int i=0; i<ports.length; i++) {
            if (portName == null ||
                portName.equals(ports[i])) {

                // Cleared per port: overload counters are scoped to one stub class.
                methodNames.clear();
                addresses.clear();

                port = ports[i];
                // className is overwritten with the port name whenever all ports are compiled or
                // no class name was given, so each stub class keeps a distinct name; compile("P",
                // "Foo") gives class Foo, compile("P", null) gives class P in scl.h.
                if (portName == null || className == null)
                    className = port;

                printPortClass(outh, outcpp, port, className);
                // The skeleton is always named after the port plus "Impl", independent of
                // className, and includes the shared structures header.
                printImplClass(port, port + "Impl", fileName + "Structs.h");
                doneSomething = true;
            }
        }

        // Closes the guard opened above only after every port class has been written into the
        // header.
        outh.println("#endif");
        outh.close();
        outcpp.close();

        // Must follow the port loop, because the stub and skeleton generators are what fill
        // interStructs and interStructNames.
        printInterStructs(fileName + "Structs");
        // The adaptor files share the stub prefix, and the same port filter decides which ports'
        // methods the adaptor dispatches.
        printIA(fileName, fileName, portName);

        // All files have already been written at this point; a non-matching port only produces a
        // warning, not an exception.
        if (!doneSomething) {
            if (portName == null) {
                System.err.println("Warning: no port was processed.");
            } else {
                System.err.println("Warning: no such port: " + portName);
            }
        }
    }

    /**
     * Writes classnameIA.h/.cpp: an adaptor with one invoke_N function per method of every compiled
     * port, and a handleRequest that dispatches a parsed request to them. handleRequest returns 1
     * when a method ran and 0 otherwise; an adaptor error leaves its message in out.
     */
    private void printIA(String classname, String stubFileName, String portFilter)
        throws CompilationException {
    
        // Prepare the files
        PrintStream outh =
            openFilePrintStream(classname + "IA.h");
        // As with the stubs, safe mode aborts here if either adaptor file already exists.
        PrintStream outcpp =
            openFilePrintStream(classname + "IA.cpp");
        printFileHeading(outh);
        printFileHeading(outcpp);
        outh.println();
        // The _IA_ suffix keeps this guard apart from the stub header guard that uses the same
        // prefix.
        outh.println("#ifndef " +
                     classname.toUpperCase().replace('.', '_') +
                     "_IA_HEADER_GUARD_");
        outh.println("#define " +
                     classname.toUpperCase().replace('.', '_') +
                     "_IA_HEADER_GUARD_");
        outh.println("#include <soap/SOAP_ImplementationAdaptor.h>");
        outh.println("#include <soap/SOAP_Method.h>");
        outh.println("#include <soap/SCL.h>");
        outh.println("#include <dom/DOMString.hpp>");
        outcpp.println();
        outcpp.println("#include \"" + classname + "IA.h\"");
        outcpp.println("#include \"" + classname + "Structs.h\"");
        outcpp.println("#include \"" + stubFileName + ".h\"");
        String port;
        // Only the compiled ports have an implementation skeleton and structures to use.
        String ports[] = portFilter == null ? scl.getPorts() :
            scl.hasPort(portFilter) ? new String[] { portFilter } : new String[0];
        // One include per dispatched port, because each invoke_N function creates and calls that
        // port's Impl class.
        for (int i=0; i<ports.length; i++) {
            port = ports[i];
            outcpp.println("#include \"" + port + "Impl.h\"");
        }
        outcpp.println("#include <parsers/DOMParser.hpp>");
        outcpp.println("#include <framework/MemBufInputSource.hpp>");
        outcpp.println("#include <soap/SOAP_Primitive.h>");
        outcpp.println("#include <soap/SOAP_Struct.h>");
        outcpp.println("#include <soap/SCL_Stub.h>");
        outcpp.println("#include <soap/SOAP_Exception.h>");
        outcpp.println("#include <soap/SCL_MethodInfo.h>");
        outcpp.println("#include <soap/SCL_HelperStruct.h>");
        outcpp.println("#include <strstream>");


        // ******************************
        // Header
        outh.println();
        outh.println("class " + classname + "IA : public SOAP_ImplementationAdaptor {");

        // ******************************
        // Public section
        outh.println();
        outh.println("public:");

        // ******************************
        // Constructor
        outh.println("    " + classname + "IA();");
        outcpp.println();
        outcpp.println(classname + "IA::" + classname + "IA() {");
        outcpp.println("}");


        // ******************************
        // Stub invocation
        String portName;
        String methodName;
        String methodAction;
        Method method;
        int methodCount = 0;
        // Maps "name:action" to the number of its invoke_N function; numbering runs on across
        // ports, so a port A with two methods and a port B with one give invoke_1, invoke_2 and
        // invoke_3.
        Map methodIDs = new HashMap();
        for (int i=0; i<ports.length; i++) {
            portName = ports[i];
            String methods[] = scl.getPortMethods(portName);
            for (int j=0; j<methods.length; j++) {
                methodCount++;

                // Method strings are "name:action" split at the first colon, so any further colons
                // stay in the action: "get:urn:x" yields name "get" and action "urn:x".
                methodName = methods[j].substring(0, methods[j].indexOf(':'));
                methodAction = methods[j].substring(methods[j].indexOf(':') + 1);
                method = scl.getMethod(portName, methodName, methodAction);

                // The dispatch chains below look the invoke number up again by the same
                // "name:action" key built from the Method object.
                methodIDs.put(method.getName() + ":" + method.getSOAPAction(),
                              new Integer(methodCount));

                // Print the invocation
                outcpp.println();
                // Declaration goes into the class body in the header, definition into the .cpp;
                // printMethodIA writes the body between them.
                outh.println("    DOMString invoke_" + methodCount + "(SOAP_Message &msg, DOMString &soapAction);");
                outcpp.println("DOMString " + classname + "IA::invoke_" + methodCount + "(SOAP_Message &msg, DOMString &soapAction) {");
                printMethodIA(outcpp, portName + "Impl", method);
                outcpp.println("}");
            }
        }

        // ******************************
        // Handle request
        outh.println("};");

        
        outh.println("#endif");

        outcpp.println();
        // The generated handleRequest parses the request, picks an invoke function from the first
        // body element's name and the SOAP action, and returns 1 when one ran.
        outcpp.println("int " + classname + "IA::handleRequest(DOMString request, DOMString soapAction, DOMString &out) {");
        outcpp.println("    soapAction = stripQuotes(soapAction);");
        // The parser is static, so it is shared by all calls and reset at the end of each request.
        outcpp.println("    static DOMParser parser;");
        outcpp.println("    parser.setDoNamespaces(1);");
        outcpp.println("    XMLByte *tmp = (XMLByte*)request.transcode();");
        outcpp.println();
        // The request text is transcoded to bytes and parsed from a memory buffer; the transcoded
        // buffer is deleted afterwards on non-WIN32 builds only.
        outcpp.println("    MemBufInputSource is(tmp, strlen((char*)tmp), DOMString(\"response\").rawBuffer());");
        outcpp.println("    parser.parse(is);");
        outcpp.println("    #ifndef WIN32");
        outcpp.println("    delete tmp; tmp = 0;");
        outcpp.println("    #endif");
        outcpp.println();
        outcpp.println("    DOM_Document msg = parser.getDocument();");
        outcpp.println();
        outcpp.println("    SOAP_Message soapMsg(msg);");
        // Only the first element of the SOAP body is examined; its name identifies the method
        // being called.
        outcpp.println("    SOAP_Construct first = soapMsg.getBodyConstruct().getFirstConstruct();");
        outcpp.println();
        outcpp.println("    DOMString msgName = first.getName();");
        outcpp.println("    int retval = 0;");
        outcpp.println();
        outcpp.println("    try {");
        String methods[];
        // First chain: a method matches only when both its name and SOAP action equal the
        // request's, so overloads that share a name but differ by action are told apart.
        for (int i=0; i<ports.length; i++) {
            portName = ports[i];
            methods = scl.getPortMethods(portName);
            for (int j=0; j<methods.length; j++) {
                methodName = methods[j].substring(0, methods[j].indexOf(':'));
                methodAction = methods[j].substring(methods[j].indexOf(':') + 1);
                method = scl.getMethod(portName, methodName, methodAction);

                outcpp.println("        if (msgName.equals(" + CompilerUtils.quoteString(method.getName()) + ") &&");
                outcpp.println("            soapAction.equals(" + CompilerUtils.quoteString(method.getSOAPAction()) + ")) {");
                outcpp.println("            out = invoke_" + methodIDs.get(method.getName() + ":" + method.getSOAPAction()) + "(soapMsg, soapAction);");
                outcpp.println("            retval = 1;");
                // Each branch ends with a dangling "else", so the two chains and the final "retval
                // = 0;" form one if/else-if sequence and the first match wins.
                outcpp.println("        } else");

            }
        }
        // Fallback chain matching on name alone; with methods foo/"a" and foo/"b", a request foo
        // with action "c" misses the first chain and runs the invoke function of the first listed
        // foo.
        for (int i=0; i<ports.length; i++) {
            portName = ports[i];
            methods = scl.getPortMethods(portName);
            for (int j=0; j<methods.length; j++) {
                methodName = methods[j].substring(0, methods[j].indexOf(':'));
                methodAction = methods[j].substring(methods[j].indexOf(':') + 1);
                method = scl.getMethod(portName, methodName, methodAction);

                outcpp.println("        if (msgName.equals(" + CompilerUtils.quoteString(method.getName()) + ")) {");
                outcpp.println("            out = invoke_" + methodIDs.get(method.getName() + ":" + method.getSOAPAction()) + "(soapMsg, soapAction);");
                outcpp.println("            retval = 1;");
                outcpp.println("        } else");

            }
        }
        // Terminates the last dangling else; when there are no methods at all, it is the only
        // statement inside the try block.
        outcpp.println("            retval = 0;");
        // Adaptor errors from the invoke functions hand their message back through out while still
        // returning 0; any other exception just returns 0.
        outcpp.println("    } catch (SOAP_AdaptorException &e) {");
        outcpp.println("        out = e.getMessage();");
        outcpp.println("        retval = 0;");
        outcpp.println("    } catch (...) { retval = 0; };");
        outcpp.println();
        outcpp.println("    parser.reset();");
        outcpp.println("    return retval;");
        outcpp.println("}");

        outh.close();
        outcpp.close();
    }

    private void printMethodIA(PrintStream outcpp, String implClassName, Method method)
        throws CompilationException {

        // Created once per invoke function, on its first call; used whenever getInstance for the
        // request's SOAP action returns no instance.
        outcpp.println("    static " + implClassName + " *defaultInstance = new " + implClassName + "();");

        QualifiedValue params[] = method.getParams();
        QualifiedValue retval = method.getReturnValue();

        int i;

        // Return value type
        String retvalType = getPrimitiveTypeName(retval);
        if (retvalType == null) {
            retvalType = handleValueType(retval, GENERAL_INTERREF_C_TYPE);
        }
        if (!retvalType.equals("void") &&
            retval.isNullable() &&
            retval.getKind() != QualifiedValue.KND_IREF)
            retvalType += "*";

        // Building the addresses array
        outcpp.println();
        // The address array and vector are static; the flag makes the copy into the vector run
        // only on the first call of this invoke function.
        outcpp.println("    static DOMString methodInfoAddressesArray[] = " + CompilerUtils.serializeStringArray(method.getAddresses()) + ";");
        outcpp.println("    static DOMStringVector methodInfoAddresses;");
        outcpp.println("    static int methodInfoAddressesInited = 0;");
        outcpp.println("    if (!methodInfoAddressesInited) {");
        outcpp.println("        for (unsigned int i=0; i<(sizeof(methodInfoAddressesArray)/sizeof(methodInfoAddressesArray[0])); i++) {");
        outcpp.println("            methodInfoAddresses.push_back(methodInfoAddressesArray[i]);");
        outcpp.println("        };");
        outcpp.println("        methodInfoAddressesInited = 1;");
        outcpp.println("    };");

        // Building the methodInfo object
        outcpp.println("    static SCL_MethodInfo methodInfo(" + CompilerUtils.serializeC(method, "            ") + ");");
        outcpp.println();
        // Parsing errors are rethrown as SOAP_AdaptorException, which handleRequest catches and
        // turns into its out message.
        outcpp.println("    SOAP_Method *method = new SOAP_Method(methodInfo);");
        outcpp.println("    try {");
        outcpp.println("        method->parseMessage(msg);");
        outcpp.println("    } catch (SOAP_Exception &e) {");
        outcpp.println("        throw SOAP_AdaptorException(e.getMessage());");
        outcpp.println("    } catch (...) {");
        outcpp.println("        throw SOAP_AdaptorException(\"Unexpected exception caught during parsing message!\");");
        outcpp.println("    }");
        outcpp.println();
        outcpp.println("    // the parameters");
        // The result variable is initialised to 0 when it is nullable or out, so cleanup can tell
        // an unset pointer from a real object.
        if (!retvalType.equals("void")) {
            outcpp.print("    " + retvalType + " result");
            if (isOut(retval) ||
                retval.isNullable()) {
                outcpp.print(" = 0");
            }
            outcpp.println(";");
        }
        // Out or nullable non-reference parameters become pointers initialised to 0; others are
        // plain locals, e.g. out int x gives "int* _x = 0;" and an in struct S s gives "S _s;".
        // Reference types are already pointers.
        for (i=0; i<params.length; i++) {
            String typeName = getPrimitiveTypeName(params[i]);
            if (typeName == null) {
                typeName = handleValueType(params[i], GENERAL_INTERREF_C_TYPE);
            }

            outcpp.print("    " + typeName);
            if (params[i].getKind() != QualifiedValue.KND_IREF)
                outcpp.print((isOut(params[i]) ||
                              params[i].isNullable() ? "* " : " "));
            outcpp.print(handleParamName(params[i]));
            if (isOut(params[i]) ||
                params[i].isNullable())
                outcpp.print(" = 0");
            outcpp.println(";");
        }

        // Saving the list of parameters in order to delete it later
        QualifiedValue paramsToDelete[] = params;

        // Demarshalling
        if (params.length > 0) {
            outcpp.println();
            outcpp.println("    // demarshalling the parameters");
            outcpp.println("    SOAP_QualifiedValueArray *params = new SOAP_QualifiedValueArray(method->getParams());");
            outcpp.println();

            for (i=0; i<params.length; i++) {
                // For each structure parameter a _tmpN pointer is declared; it receives the
                // userData of the SOAP value to detect a value already turned into an object.
                if (!isPrimitive(paramsToDelete[i]) &&
                    paramsToDelete[i].getKind() != QualifiedValue.KND_IREF) {

                    outcpp.println("    " + handleValueType(params[i], GENERAL_INTERREF_C_TYPE) + (isOut(paramsToDelete[i]) || paramsToDelete[i].isNullable() ? "*" : "") + " *_tmp" + i + " = 0;");
                }
            }

            outcpp.println("    try {");
            for (i=0; i<params.length; i++) {
                // In and in/out parameters arrive with the request; in/out and out parameters go
                // back with the response.
                if (params[i].getDirection() == QualifiedValue.DIR_IN ||
                    params[i].getDirection() == QualifiedValue.DIR_BOTH) {
                    if (isPrimitive(params[i])) {
                        // Primitives are read through the typed accessor named after the C++ type,
                        // e.g. intValue(); pointer forms get a newly allocated copy instead of a
                        // plain value.
                        outcpp.println("        " +
                                       handleParamName(params[i]) +
                                       " = " +
                                       (isOut(params[i]) || params[i].isNullable() ? "new " + getPrimitiveTypeName(params[i]) : "") +
                                       "(((const SOAP_Primitive&)(*params)[" +
                                       i +
                                       "].getValue())." +
                                       getPrimitiveTypeName(params[i]) +
                                       "Value());");
                    } else if (params[i].getKind() == QualifiedValue.KND_IREF) {
                        // Interface references are rebuilt by
                        // SOAP_ReferencedInterface::interrefFromSoap from the request value.
                        outcpp.println("        " +
                                       handleParamName(params[i]) +
                                       " = SOAP_ReferencedInterface::interrefFromSoap((*params)[" +
                                       i +
                                       "]);");
                    } else {
                        // The SOAP value's userData holds the address of the first local built
                        // from it; a later parameter referring to the same value copies that
                        // object, so shared request values map to one object.
                        outcpp.println("        _tmp" + i + " = ((" + handleValueType(params[i], GENERAL_INTERREF_C_TYPE) + (params[i].isNullable() || isOut(params[i]) ? "*" : "") + "*)(*params)[" + i + "].getUserData());");
                        outcpp.println("        if (_tmp" + i + " == 0) {");
                        // The local's address is recorded before construction, so a nested
                        // reference back to this value finds it through userData.
                        outcpp.println("            (*params)[" + i + "].setUserData(&" + handleParamName(params[i]) + ");");
                        outcpp.println("            " + handleParamName(params[i]) + " = " + (isOut(params[i]) || params[i].isNullable() ? "new " : "") + handleValueType(params[i], GENERAL_INTERREF_C_TYPE) + "((*params)[" + i  + "]);");
                        outcpp.println("        } else");
                        outcpp.println("            " + handleParamName(params[i]) + " = *_tmp" + i + ";");
                    }
                }
            }
            outcpp.println("    } catch (SOAP_Exception &e) {");
            outcpp.println("        throw SOAP_AdaptorException(e.getMessage());");
            outcpp.println("    } catch (...) {");
            outcpp.println("        throw SOAP_AdaptorException(\"Unexpected exception caught during demarshalling!\");");
            outcpp.println("    }");
            // Only the demarshalling array is freed; the objects built from it are owned by the
            // locals and released through victims at the end.
            outcpp.println("    delete params; params = 0;");
        }
        outcpp.println();
        outcpp.println("    // the real invocation");
        outcpp.println("    try {");
        // getInstance, inherited from the adaptor base class, picks an implementation for the SOAP
        // action; otherwise the static default instance is used.
        outcpp.println("        " + implClassName + " *instance = (" + implClassName + "*)getInstance(soapAction);");
        outcpp.println("        if (instance == 0) instance = defaultInstance;");
        outcpp.println();
        if (!retvalType.equals("void")) {
            // Arguments are passed in declaration order, matching the signature printImplClass
            // writes for the same method.
            outcpp.print("        result = instance->" + method.getName() + "(");
        } else {
            outcpp.print("        instance->" + method.getName() + "(");
        }
        for (i=0; i<params.length; i++) {
            outcpp.print(handleParamName(params[i]));
            if (i<(params.length - 1))
                outcpp.print(", ");
        }
        outcpp.println(");");
        outcpp.println("    } catch (SOAP_Exception &e) {");
        outcpp.println("        throw SOAP_AdaptorException(e.getMessage());");
        outcpp.println("    } catch (...) {");
        outcpp.println("        throw SOAP_AdaptorException(\"Unexpected exception caught during invocation!\");");
        outcpp.println("    }");

        // Marshalling the response

        outcpp.println();
        outcpp.println("    DOMString response;");

        // One-way methods build no response, so the generated function returns an empty DOMString.
        if (!method.isOneway()) {
            // The Java Method is switched to its response and getParams is read again, so the
            // indices written below match the response message built in C++ after its own
            // setResponse.
            method.setResponse();
            params = method.getParams();
            outcpp.println("    delete method; method = new SOAP_Method(methodInfo);");
            outcpp.println("    method->setResponse();");

            // This is here in order to make sure that the marshalling
            // is done just once for every object.
            outcpp.println();
            outcpp.println("    // this is for making sure we're marshalling every object only one");
            // One map is shared by every toSoap call for parameters and return value, so an object
            // reachable twice is marshalled once and later uses reuse the same SOAP_Struct.
            outcpp.println("    VoidToSOAPValueHashMap ref;");

            // Finds the first out or in/out parameter; i is kept so the marshalling loop starts
            // there, and when none exists no array is allocated at all.
            for (i=0; i<params.length; i++) {
                if (params[i].getDirection() == QualifiedValue.DIR_BOTH ||
                    params[i].getDirection() == QualifiedValue.DIR_OUT) {
                    break;
                }
            }
            if (i < params.length) {
                outcpp.println();
                outcpp.println("    // marshalling the parameters");
                outcpp.println("    params = new SOAP_QualifiedValueArray(method->getParams());");
                outcpp.println();

                outcpp.println("    try {");
                for (; i<params.length; i++) {
                    if (params[i].getDirection() == QualifiedValue.DIR_BOTH ||
                        params[i].getDirection() == QualifiedValue.DIR_OUT) {
                        if (isPrimitive(params[i])) {
                            // Out primitives are pointers in the adaptor, hence the dereference
                            // when wrapping them in SOAP_Primitive.
                            outcpp.println("        (*params)[" +
                                           i +
                                           "].setValue(SOAP_Primitive(*" +
                                           handleParamName(params[i]) +
                                           "));");
                        } else {
                            if (params[i].getKind() == QualifiedValue.KND_IREF) {
                                // Interface references pass this, the adaptor, into
                                // interrefToSoap.
                                outcpp.println("        interrefToSoap(" +
                                               handleParamName(params[i]) +
                                               ", (*params)[" +
                                               i +
                                               "], this);");
                            } else {
                                outcpp.println("        " +
                                               handleParamName(params[i]) +
                                               "->toSoap((*params)[" +
                                               i +
                                               "], ref);");
                            }
                        }
                    }
                }
                outcpp.println("    } catch (SOAP_Exception &e) {");
                outcpp.println("        throw SOAP_AdaptorException(e.getMessage());");
                outcpp.println("    } catch (...) {");
                outcpp.println("        throw SOAP_AdaptorException(\"Unexpected exception caught during marshalling!\");");
                outcpp.println("    }");
                outcpp.println("    delete params; params = 0;");
            }


            if (!retvalType.equals("void")) {
                outcpp.println();
                outcpp.println("    // marshalling the return value");
                outcpp.println("    SOAP_QualifiedValue retval = method->getReturnValue();");
                outcpp.println();

                outcpp.println("    try {");
                // The return value is written by kind: primitive, interface reference, nullable
                // structure or plain structure; a null nullable result becomes an empty value.
                if (isPrimitive(retval)) {
                    if (retval.isNullable()) {
                        outcpp.println("        if (result != 0)");
                        outcpp.println("            retval.setValue(SOAP_Primitive(*result));");
                        outcpp.println("        else");
                        outcpp.println("            retval.setValue(SOAP_Value());");
                    } else {
                        outcpp.println("        retval.setValue(SOAP_Primitive(result));");
                    }
                } else if (retval.getKind() == QualifiedValue.KND_IREF) {
                    outcpp.println("        SOAP_ReferencedInterface::interrefToSoap(result, retval, this);");
                } else if (retval.isNullable()) {
                    outcpp.println("        if (result != 0)");
                    outcpp.println("            result->toSoap(retval, ref);");
                    outcpp.println("        else");
                    outcpp.println("            retval.setValue(0);");
                } else {
                    outcpp.println("        result.toSoap(retval, ref);");
                }
                outcpp.println("    } catch (SOAP_Exception &e) {");
                outcpp.println("        throw SOAP_AdaptorException(e.getMessage());");
                outcpp.println("    } catch (...) {");
                outcpp.println("        throw SOAP_AdaptorException(\"Unexpected exception caught during marshalling retval!\");");
                outcpp.println("    }");
            }

            outcpp.println();
            // Releases the SOAP_Struct objects that generated toSoap functions allocated and
            // recorded in ref.
            outcpp.println("    for (VoidToSOAPValueHashMap::iterator it = ref.begin(); it!=ref.end(); it++)");
            outcpp.println("        delete it->second;");

            outcpp.println();
            // The response message is written to a string stream and copied into the returned
            // DOMString; the stream buffer is then deleted.
            outcpp.println("    ostrstream os;");
            outcpp.println("    method->toStream(os);");
            outcpp.println("    char *tmp = os.str();");
            outcpp.println("    response = tmp;");
            outcpp.println("    delete tmp; tmp = 0;");
        }

        // Runs for one-way methods as well, freeing the SOAP_Method allocated before parsing.
        outcpp.println("    delete method; method = 0;");

        // ******************************
        // Deleting the objects
        outcpp.println();
        // victims collects every object this call owns, so each is deleted exactly once even when
        // several parameters share it. insert(...).second is true only on the first insertion, so
        // putMembersInSet recurses into an object once, which also stops on cyclic structures.
        // Interface references are deleted only when they are stubs; implementation objects are
        // left alone. Non-out, non-nullable structures are locals: only their members are added.
        outcpp.println("    AddrSet victims;");
        for (i=0; i<paramsToDelete.length; i++) {
            if (!isPrimitive(paramsToDelete[i])) {
                if (paramsToDelete[i].getKind() == QualifiedValue.KND_IREF) {
                    outcpp.println("    if (" + handleParamName(paramsToDelete[i]) + " != 0 &&");
                    outcpp.println("        " + handleParamName(paramsToDelete[i]) + "->getKind() == SOAP_ReferencedInterface::Stub)");
                    outcpp.println("        victims.insert(" + handleParamName(paramsToDelete[i]) + ");");
                } else if (isOut(paramsToDelete[i]) ||
                    paramsToDelete[i].isNullable()) {
                    outcpp.println("    if (" + handleParamName(paramsToDelete[i]) + " != 0 &&");
                    outcpp.println("        victims.insert(" + handleParamName(paramsToDelete[i]) + ").second)");
                    outcpp.println("        " + handleParamName(paramsToDelete[i]) + "->putMembersInSet(victims);");
                } else {
                    outcpp.println("    " + handleParamName(paramsToDelete[i]) + ".putMembersInSet(victims);");
                }
            }
        }

        // A nullable structure result is added with its members, and a result reference only when
        // it is a stub; non-nullable structure results are locals and are not added here.
        if (!method.isOneway()) {
            if (!retvalType.equals("void") &&
                !isPrimitive(retval)) {
                if (retval.getKind() == QualifiedValue.KND_IREF) {
                    outcpp.println("    if (result != 0 &&");
                    outcpp.println("        result->getKind() == result->Stub)");
                    outcpp.println("        victims.insert(result);");
                } else if (retval.isNullable()) {
                    outcpp.println("    if (result != 0 &&");
                    outcpp.println("        victims.insert(result).second)");
                    outcpp.println("        result->putMembersInSet(victims);");
                }
            }
        }

        outcpp.println();
        // Every collected address is deleted once, because victims is a set.
        outcpp.println("    for (AddrSet::iterator it2 = victims.begin(); it2 != victims.end(); it2++)");
        outcpp.println("        delete *it2;");

        outcpp.println("    return response;");
    }

    /**
     * Writes the implementation skeleton for one port: a class with empty constructor, destructor
     * and method bodies to be filled in by hand.
     */
    private void printImplClass(String port, String classname, String structuresHeader)
        throws CompilationException {

        // Prepare the files
        PrintStream outh =
            openFilePrintStream(classname + ".h");
        PrintStream outcpp =
            openFilePrintStream(classname + ".cpp");
        printFileHeading(outh);
        printFileHeading(outcpp);
        outh.println();
        outh.println("#ifndef " +
                     classname.toUpperCase().replace('.', '_') +
                     "_HEADER_GUARD_");
        outh.println("#define " +
                     classname.toUpperCase().replace('.', '_') +
                     "_HEADER_GUARD_");
        outh.println();
        outh.println("#include \"" + structuresHeader + "\"");
        outh.println("#include <soap/SOAP_ReferencedInterface.h>");
        outcpp.println();
        outcpp.println("#include \"" + classname + ".h\"");

        // ******************************
        // Header
        outh.println();
        outh.println("/**");
        outh.println(" *  Implementation skeleton for the SCL Port " +
                     port);
        outh.println(" */");
        // Deriving from SOAP_ReferencedInterface with kind Implementation makes the adaptor's
        // cleanup skip these objects; only Stub references are deleted.
        outh.println("class " + classname + " : public SOAP_ReferencedInterface {");
        outh.println("    public:");
        outh.println("    " + classname + "();");
        outh.println("    virtual ~" + classname + "();");
        
        // ******************************
        // Getting ID
        outh.println();
        outh.println("    Kind getKind() const { return Implementation; };");

        String interfaceID = "\"" + scl.getInterfaceID(port) + "\"";
        // getID returns the port's interface ID, the same value the stub class for this port
        // returns.
        outh.println("    DOMString getID() const { return " + interfaceID + "; };");

        // ******************************
        // Construction and destruction
        outcpp.println();
        outcpp.println(classname + "::" + classname + "() {;");
        outcpp.println("    // put the construction code here - this can be left empty");
        outcpp.println("}");
        outcpp.println(classname + "::~" + classname + "() {;");
        outcpp.println("    // put the destruction code here - this can be left empty");
        outcpp.println("}");

        outh.println();
        outh.println("    /**");
        outh.println("     * WARNING: When this object knows it is not ");
        outh.println("     * going to be used any more it should call");
        outh.println("     * unregisterer->unregister(this);");
        outh.println("     */");

        // ******************************
        // Implementation
        String methodName;
        String methodAction;
        String methodString;
        Method method;
        String methods[] = scl.getPortMethods(port);
        for (int j=0; j<methods.length; j++) {

            methodString = methods[j];

            methodName = methodString.substring(0, methodString.indexOf(":"));
            methodAction = methodString.substring(methodString.indexOf(":") + 1);
            method = scl.getMethod(port, methodName, methodAction);

            // ******************************
            // Method
            String params = "";
            int i;

            // Prepare the declaration
            outh.println();
            outh.println("    /**");
            outh.println("     *  Method " +
                         methodName +
                         " (with SOAPAction: >" +
                         methodAction +
                         "<)");
            outh.println("     */");

            QualifiedValue[] methodParams = method.getParams();
            QualifiedValue retval = method.getReturnValue();

            // Return value
            String retvalType = getPrimitiveTypeName(retval);
            if (retvalType == null) {
                retvalType = handleValueType(retval, GENERAL_INTERREF_C_TYPE);
            }
            if (!retvalType.equals("void") &&
                retval.isNullable() &&
                retval.getKind() != QualifiedValue.KND_IREF)
                retvalType += "*";

            // Getting the params
            for (i=0; i<methodParams.length; i++) {
                String typeName = getPrimitiveTypeName(methodParams[i]);
                if (typeName == null) {
                    typeName = handleValueType(methodParams[i], GENERAL_INTERREF_C_TYPE);
                }

                // Plain in primitives are passed by value and everything else by reference, unless
                // out or nullable makes it a pointer; interface reference types are used as-is.
                // Example: int _a, int* _b, S& _s, S* _t, SOAP_ReferencedInterface* _r.
                String modifier = (isPrimitive(methodParams[i]) &&
                                   !isOut(methodParams[i]) &&
                                   !methodParams[i].isNullable() ? " " : "& ");
                params += typeName;
                if (methodParams[i].getKind() != QualifiedValue.KND_IREF)
                    params += (isOut(methodParams[i]) ||
                               methodParams[i].isNullable() ? "* " : modifier);
                params += handleParamName(methodParams[i]);
                if (i<(methodParams.length - 1))
                    params += ", ";
            }

            // Declaration
            outh.println("    " +
                         retvalType +
                         " " +
                         methodName +
                         " (" +
                         params + ");");

            // ******************************
            // Implementation
            outcpp.println();
            // The definition reuses the declaration's parameter text, giving each method an empty
            // body marked for the implementation.
            outcpp.println(retvalType + " " + classname + "::" + methodName + " (" + params + ") {");
            outcpp.println("    // put the implementation here");
            outcpp.println("}");
        }

        // ******************************
        // Closing
        outh.println();
        outh.println("};");
        outh.println("#endif");
        outh.close();
        outcpp.close();
    }

    private void printPortClass(PrintStream outh,
                                PrintStream outcpp,
                                String port,
                                String classname)
        throws CompilationException {

        // The stub class is written in three parts: prologue, one block per method, and an
        // epilogue that registers the class.
        printPortClassBeginning(outh, port, classname);

        // ******************************
        // Methods
        String methods[] = scl.getPortMethods(port);
        for (int j=0; j<methods.length; j++) {
            printMethod(outh, outcpp, port, methods[j], classname);
        }
        
        printPortClassEnding(outh, port, classname);
    }

    private void printPortClassBeginning(PrintStream out, String portName, String className) {

        out.println();
        out.println("/**");
        out.println(" *  Stub for the SCL Port " + portName);
        out.println(" *  @see SCL_Stub");
        out.println(" */");
        out.println("class " + className + " : public SCL_Stub {");
        out.println("    public:");

        // ******************************
        // Getting ID
        out.println();

        // The interface ID is embedded as a string literal so getID returns it without consulting
        // the SCL file at run time.
        String interfaceID = "\"" + scl.getInterfaceID(portName) + "\"";
        out.println("    /**");
        out.println("     * @return an ID of the interface that this stub communicates with.");
        out.println("     */");
        out.println("    DOMString getID () const {");
        out.println("        return " + interfaceID + ";");
        out.println("    }");

        // ******************************
        // getInstance method
        out.println();
        out.println("    /**");
        out.println("     * @return a new instance of this class.");
        out.println("     */");
        // Acts as a factory: the registered prototype creates new stubs of this class bound to a
        // given address and SOAP action.
        out.println("    SCL_Stub *getInstance (DOMString address, DOMString action) const {");
        out.println("        SCL_Stub *retval = new " + className + "();");
        out.println("        retval->setAddress(address);");
        out.println("        retval->setSOAPAction(action);");
        out.println("        return retval;");
        out.println("    }");
        
    }

    private void printPortClassEnding(PrintStream out, String portName, String className) {

        out.println();
        out.println("};");

        out.println();
        out.println("// This registers the stub above with the stub registry");
        out.println("// so that it can be returned as an interface reference.");
        // A static initializer registers a prototype instance under the interface ID at program
        // start-up, so interface references with that ID can be turned into this stub.
        out.println("static SCL_Stub_Initializer _register_" + className + "(\"" + scl.getInterfaceID(portName) + "\", new " + className + "());");
    }

    private PrintStream openFilePrintStream(String fileName)
        throws CompilationException {

        try {
            File src = new File(fileName);
            // In safe mode an existing file is an error; in unsafe mode it is overwritten, with a
            // warning only when verbose.
            if (src.exists()) {
                if (safe) {
                    throw new CompilationException("File " + fileName + " already exists!");
                } else {
                    if (verbose) 
                        System.err.println("Warning: file " + fileName + " already exists!");
                }
            }

            if (verbose)
                System.out.println("Creating file " + fileName);
            return new PrintStream(new FileOutputStream(fileName));
        } catch (Exception e) {
            // Every exception is wrapped, including the one thrown above, so an existing file in
            // safe mode reports "File creation problem for x.h: File x.h already exists!".
            throw new CompilationException("File creation problem for " + fileName + ": " + e.getMessage());
        }

    }

    private void printFileHeading(PrintStream out) {
        // Every generated file starts with these two comment lines naming the SCL source path.
        out.println("/* Generated by SCL Compiler */");
        out.println("/* from file " + sclPath + " */");
    }

    private void printMethod(PrintStream outh,
                             PrintStream outcpp,
                             String portName,
                             String methodString,
                             String classname)
        throws CompilationException {

        int i;
        String methodName = methodString.substring(0, methodString.indexOf(":"));
        String methodAction = methodString.substring(methodString.indexOf(":") + 1);
        Method method = scl.getMethod(portName, methodName, methodAction);


        // Handling method name overload and multiple addresses
        String extendedMethodName;
        // The first occurrence keeps its name, later ones get a counter: three methods named foo
        // give _addresses_foo, _addresses_foo_1 and _addresses_foo_2. Only these array names are
        // suffixed; the methods rely on C++ overloading.
        if (methodNames.containsKey(methodName)) {
            int cnt = ((Integer)methodNames.get(methodName)).intValue();
            extendedMethodName = methodName + "_" + cnt++;
            methodNames.put(methodName, new Integer(cnt));
        } else {
            extendedMethodName = methodName;
            methodNames.put(methodName, new Integer(1));
        }

        // ******************************
        // Addresses
        outh.println();

        // Header
        outh.println();
        outh.println("    /**");
        outh.println("     *  Available addresses for the following method.");
        outh.println("     *  @see SCL_Stub");
        outh.println("     */");
        // Each method gets a static address array plus a _length companion holding the count of
        // addresses.
        String addressesName = "_addresses_" + extendedMethodName;

        outcpp.println();
        outh.println("    static DOMString " + addressesName + "[];");
        outcpp.println("DOMString " + classname + "::" + addressesName + "[] = ");
        outcpp.println("    " + CompilerUtils.serializeStringArray(method.getAddresses()) + ";");

        outh.println("    static int " + addressesName + "_length;");
        outcpp.println("int " + classname + "::" + addressesName + "_length = " + (method.getAddresses().length) + ";");


        // ******************************
        // Method
        String params = "";

        // Prepare the declaration
        outh.println("    /**");
        outh.println("     *  Method " +
                     methodName +
                     " (with SOAPAction: >" +
                     methodAction +
                     "<)");
        outh.println("     *  @see SCL_Stub");
        outh.println("     */");

        QualifiedValue[] methodParams = method.getParams();
        QualifiedValue retval = method.getReturnValue();

        // Return value
        String retvalType = getPrimitiveTypeName(retval);
        if (retvalType == null) {
            // The one-argument form maps interface references to SCL_Stub*, unlike the skeleton
            // and adaptor, which use the general reference type.
            retvalType = handleValueType(retval);
        }
        if (!retvalType.equals("void") &&
            retval.isNullable() &&
            retval.getKind() != QualifiedValue.KND_IREF)
            retvalType += "*";

        // Getting the params
        for (i=0; i<methodParams.length; i++) {
            String typeName = getPrimitiveTypeName(methodParams[i]);
            if (typeName == null) {
                typeName = handleValueType(methodParams[i]);
            }

            // Same rules as the skeleton: in primitives by value, out or nullable by pointer,
            // other types by reference.
            String modifier = (isPrimitive(methodParams[i]) &&
                               !isOut(methodParams[i])&&
                               !methodParams[i].isNullable() ? " " : "& ");
            params += typeName;
            if (methodParams[i].getKind() != QualifiedValue.KND_IREF)
                params += (isOut(methodParams[i]) ||
                           methodParams[i].isNullable() ? "* " : modifier);
            params += handleParamName(methodParams[i]);
            if (i<(methodParams.length - 1))
                params += ", ";
        }

        // Declaration
        outh.println("    " +
                     retvalType +
                     " " +
                     methodName +
                     " (" +
                     params + ");");

        // ******************************
        // Implementation
        outcpp.println();
        outcpp.println(retvalType + " " + classname + "::" + methodName + " (" + params + ") {");

        // Creating the SOAP_Method object
        outcpp.println();
        outcpp.println("    static DOMString methodInfoAddressesArray[] = " + CompilerUtils.serializeStringArray(method.getAddresses()) + ";");
        outcpp.println("    static DOMStringVector methodInfoAddresses;");
        outcpp.println("    static int methodInfoAddressesInited = 0;");
        outcpp.println("    if (!methodInfoAddressesInited) {");
        outcpp.println("        for (unsigned int i=0; i<(sizeof(methodInfoAddressesArray)/sizeof(methodInfoAddressesArray[0])); i++) {");
        outcpp.println("            methodInfoAddresses.push_back(methodInfoAddressesArray[i]);");
        outcpp.println("        };");
        outcpp.println("        methodInfoAddressesInited = 1;");
        outcpp.println("    };");
        outcpp.println();
        // The SOAP_Method is a local object here, so the stub never deletes it, unlike the
        // adaptor.
        outcpp.println("    SOAP_Method method(" + CompilerUtils.serializeC(method, "            ") + ");");
        

        // Marshalling
        if (methodParams.length > 0) {
            
            outcpp.println();
            outcpp.println("    // marshalling the parameters");
            outcpp.println("    VoidToSOAPValueHashMap ref;");
            outcpp.println("    SOAP_QualifiedValueArray *params = new SOAP_QualifiedValueArray(method.getParams());");
            outcpp.println();
            
            outcpp.println("    try {");
            for (i=0; i<methodParams.length; i++) {
                // Only in and in/out parameters are written into the request; pure out parameters
                // are filled from the response.
                if (methodParams[i].getDirection() == QualifiedValue.DIR_IN ||
                    methodParams[i].getDirection() == QualifiedValue.DIR_BOTH) {
                    if (isPrimitive(methodParams[i])) {
                        // Pointer-typed primitives, out or nullable, are dereferenced before
                        // wrapping.
                        outcpp.println("        (*params)[" +
                                       i +
                                       "].setValue(SOAP_Primitive(" +
                                       (isOut(methodParams[i]) ||
                                        methodParams[i].isNullable() ? "*" : "") +
                                       handleParamName(methodParams[i]) +
                                       "));");
                    } else {
                        // Unlike the adaptor, the stub calls interrefToSoap without passing an
                        // owner.
                        if (methodParams[i].getKind() == QualifiedValue.KND_IREF) {
                            outcpp.println("        interrefToSoap(" +
                                           handleParamName(methodParams[i]) +
                                           ", (*params)[" +
                                           i +
                                           "]);");
                        } else if (methodParams[i].isNullable() ||
                            isOut(methodParams[i])) {
                            outcpp.println("        " +
                                           handleParamName(methodParams[i]) +
                                           "->toSoap((*params)[" +
                                           i +
                                           "], ref);");
                        } else {
                            outcpp.println("        " +
                                           handleParamName(methodParams[i]) +
                                           ".toSoap((*params)[" +
                                           i +
                                           "], ref);");
                        }
                    }
                }
            }
            // Any exception during marshalling becomes an SCL_StubException with a generic
            // message.
            outcpp.println("    } catch (...) {");
            outcpp.println("        throw SCL_StubException(\"Unexpected exception caught!\");");
            outcpp.println("    }");
            outcpp.println("    delete params; params = 0;");
        }
        
        // HTTP sending and receiving
        outcpp.println();
        outcpp.println("    // the real http sending and receiving");
        outcpp.println("    try {");

        // addrCount starts at -1 so an explicitly set _stub_address is tried first; without one,
        // index 0 of the built-in list is used, and an error is thrown if built-ins are disabled
        // or empty.
        outcpp.println("        int addrCount = -1;");

        outcpp.println("        DOMString firstAddr = _stub_address;");
        outcpp.println("        if (_stub_address == 0) {");
        outcpp.println("            addrCount++;");
        outcpp.println("            if (!useBuiltinAddresses || ");
        outcpp.println("                (sizeof(methodInfoAddressesArray)/sizeof(methodInfoAddressesArray[0])) < 1)");
        outcpp.println("                throw SCL_StubNoAddressException(\"No address to connect to.\");");
        outcpp.println("            firstAddr = methodInfoAddresses[0];");
        outcpp.println("        }");

        outcpp.println("        HTTP_SOAPClientHelper server(firstAddr);");
        outcpp.println("        ostrstream os;");
        outcpp.println("        method.toStream(os);");
        outcpp.println("        char *tmp = os.str();");
        outcpp.println("        DOMString request = tmp;");
        outcpp.println("        delete tmp; tmp = 0;");
        outcpp.println("        DOMString result;");
        
        outcpp.println();
        outcpp.println("        bool good;");
        outcpp.println("        DOMString exceptionMessage = \"\";");
        // On a server error the next built-in address is tried; with _stub_address set and two
        // built-ins the order is stub address, [0], [1], then "All addresses failed."; without one
        // it is [0], [1], then the error.
        outcpp.println("        do {");
        outcpp.println("            good = true;");
        outcpp.println("            try {");
        // A SOAP action set on the stub overrides the action from the SCL file.
        outcpp.println("                result = server.send(request, (_stub_soapAction != 0 ? _stub_soapAction : " + CompilerUtils.quoteString(methodAction) + "));");
        outcpp.println("            } catch (HTTP_SOAPServerErrorException &e) {");
        outcpp.println("                good = false;");
        outcpp.println("                if (useBuiltinAddresses && ");
        outcpp.println("                    (unsigned(++addrCount))<(sizeof(methodInfoAddressesArray)/sizeof(methodInfoAddressesArray[0]))) ");
        outcpp.println("                    server.setAddress(methodInfoAddressesArray[addrCount]);");
        outcpp.println("                else");
        outcpp.println("                    throw SCL_StubNoAddressException(\"All addresses failed.\");");
        outcpp.println("            }");
        outcpp.println("        } while (!good);");

        
        // Demarshalling
        outcpp.println();
        // For one-way methods the response is neither parsed nor checked, so the SAX and
        // demarshalling catch clauses are written only for two-way methods.
        if (!method.isOneway()) {
            outcpp.println("        method.setResponse();");
            outcpp.println("        method.parseResponse(result);");
            outcpp.println("    } catch (SAXException &e) {");
            outcpp.println("        throw SCL_StubException(DOMString(\"Parsing the response: \") + e.getMessage());");
            outcpp.println("    } catch (SOAP_DemarshallException &e) {");
            outcpp.println("        throw SCL_StubException(\"Demarshalling the response: \" + e.getMessage());");
        }
        outcpp.println("    } catch (SOAP_NoValueException &e) {");
        outcpp.println("        throw SCL_StubException(\"Internal No Value Exception: \" + e.getMessage());");
        outcpp.println("    } catch (MalformedURLException &e) {");
        outcpp.println("        throw SCL_StubException(DOMString(\"Malformed URL: \") + e.getMessage());");
        outcpp.println("    } catch (...) {");
        outcpp.println("        throw SCL_StubException(\"Unexpected exception caught!\");");
        outcpp.println("    }");
        outcpp.println();

        if (!method.isOneway()) {

            // The Java Method is switched to its response so the parameter list below describes
            // what the server sends back.
            method.setResponse();
            methodParams = method.getParams();
            // Handling faults
            outcpp.println();
            outcpp.println("    // handling faults");
            // A fault reply becomes an SCL_StubFaultException before any out value or result is
            // read.
            outcpp.println("    if (method.isFault()) {");
            outcpp.println("        SOAP_Message fault = method.getFault();");
            outcpp.println("        throw SCL_StubFaultException(fault);");
            outcpp.println("    }");

            // This is needed in order to avoid empty param lists
            // (a list of the return value alone counts as empty)
            if (methodParams.length > 0 &&
                (methodParams[0].getDirection() != QualifiedValue.DIR_RETURN ||
                 methodParams.length > 1)) {

                outcpp.println();
                outcpp.println("    // demarshalling the parameters");
                outcpp.println("    params = new SOAP_QualifiedValueArray(method.getParams());");
                outcpp.println();

                outcpp.println("    try {");
                for (i=0; i<methodParams.length; i++) {
                    if (methodParams[i].getDirection() == QualifiedValue.DIR_BOTH ||
                        methodParams[i].getDirection() == QualifiedValue.DIR_OUT) {

                        if (isPrimitive(methodParams[i])) {
                            // Out primitives are written through the caller's pointer.
                            outcpp.println("        (*" +
                                           handleParamName(methodParams[i]) +
                                           ") = ((const SOAP_Primitive&)(*params)[" +
                                           i +
                                           "].getValue())." +
                                           getPrimitiveTypeName(methodParams[i]) +
                                           "Value();");
                        } else {
                            if (methodParams[i].getKind() == QualifiedValue.KND_IREF) {
                                outcpp.println("        " +
                                               handleParamName(methodParams[i]) +
                                               " = interrefFromSoap((*params)[" +
                                               i +
                                               "]);");
                            } else {
                                // As in the adaptor, a response value's userData identifies the
                                // first parameter built from it; a later parameter referring to
                                // the same value receives the existing object.
                                outcpp.println("        " + handleValueType(methodParams[i]) + (methodParams[i].isNullable() || isOut(methodParams[i]) ? "*" : "") + " *_tmp" + i + " = ((" + handleValueType(methodParams[i]) + (methodParams[i].isNullable() || isOut(methodParams[i]) ? "*" : "") + "*)(*params)[" + i + "].getUserData());");
                                outcpp.println("        if (_tmp" + i + " == 0) {");
                                outcpp.println("            (*params)[" + i + "].setUserData(&" + handleParamName(methodParams[i]) + ");");
                                // The structure is built in a temporary and then assigned to the
                                // caller's object through the pointer.
                                outcpp.println("            " + handleValueType(methodParams[i]) + " temporary_" + i + " ((*params)[" + i + "]);");
                                outcpp.println("            (*" + handleParamName(methodParams[i]) + ") = temporary_" + i + ";");
                                outcpp.println("        } else");
                                outcpp.println("            " + handleParamName(methodParams[i]) + " = *_tmp" + i + ";");
                            }
                        }
                    }
                }
                outcpp.println("    } catch (...) {");
                outcpp.println("        throw SCL_StubException(\"Unexpected exception caught!\");");
                outcpp.println("    }");
                outcpp.println("    delete params; params = 0;");
            }

            if (!retvalType.equals("void")) {
                // Demarshalling the return value
                outcpp.println();
                // A nullable result starts at 0 and stays 0 when the response carries no value.
                if (retval.isNullable()) {
                    outcpp.println("    " + retvalType + " result = 0;");
                } else {
                    outcpp.println("    " + retvalType + " result;");
                }

                outcpp.println();
                outcpp.println("    // demarshalling the return value");
                outcpp.println("    SOAP_QualifiedValue retval = method.getReturnValue();");
                outcpp.println();
                
                outcpp.println("    try {");

                if (isPrimitive(retval)) {

                    if (retval.isNullable()) {
                        outcpp.println("        if (retval.getValue() != 0)");
                        // Nullable primitive results are allocated on the heap only when the
                        // response has a value.
                        outcpp.println("            result = new " + getPrimitiveTypeName(retval) + "(((const SOAP_Primitive&)retval.getValue())." + getPrimitiveTypeName(retval) + "Value());");
                    } else {
                        outcpp.println("        result = ((const SOAP_Primitive&)retval.getValue())." + getPrimitiveTypeName(retval) + "Value();");
                    }
                } else if (retval.getKind() == QualifiedValue.KND_IREF) {
                    outcpp.println("        result = interrefFromSoap(retval);");
                } else if (retval.isNullable()) {
                    // Nullable structures also use userData so the result shares an object that
                    // was already demarshalled from the same value.
                    outcpp.println("        " + retvalType + " *_tmp = ((" + retvalType + "*)retval.getUserData());");
                    outcpp.println("        if (_tmp == 0) {");
                    outcpp.println("            if (retval.getValue() != 0) {");
                    outcpp.println("                retval.setUserData(&result);");
                    outcpp.println("                result = new " + handleValueType(retval) + "(retval);");
                    outcpp.println("            }");
                    outcpp.println("        } else ");
                    outcpp.println("            result = *_tmp;");
                } else {
                    outcpp.println("        " + retvalType + " *_tmp = ((" + retvalType + "*)retval.getUserData());");
                    outcpp.println("        if (_tmp == 0) {");
                    outcpp.println("            retval.setUserData(&result);");
                    outcpp.println("            result = (" + handleValueType(retval) + ")(retval);");
                    outcpp.println("        } else ");
                    outcpp.println("            result = *_tmp;");
                }
                outcpp.println("    } catch (...) {");
                outcpp.println("        throw SCL_StubException(\"Unexpected exception caught!\");");
                outcpp.println("    }");
                outcpp.println();
                outcpp.println("    return result;");
            }
        }

        outcpp.println("}");
    }

    /**
     * DOMString counts as primitive here, since strings map to a C++ value type rather than a
     * generated struct.
     */
    private boolean isPrimitive(QualifiedValue qv) {
        if (getPrimitiveTypeName(qv) != null)
            return true;
        return false;
    }

    /**
     * Translates the boxed Java class names returned by handleValueType: both Byte and Character
     * become char and String becomes DOMString. Struct names, reference types and void give null.
     * handleValueType also registers structure types, so even this check records them.
     */
    private String getPrimitiveTypeName(QualifiedValue qv) {
        String typeName = handleValueType(qv);
        if (typeName.equals("void"))
            return null;
        if (typeName.equals("java.lang.Boolean"))
            return "bool";
        if (typeName.equals("java.lang.Byte"))
            return "char";
        if (typeName.equals("java.lang.Character"))
            return "char";
        if (typeName.equals("java.lang.Double"))
            return "double";
        if (typeName.equals("java.lang.Float"))
            return "float";
        if (typeName.equals("java.lang.Integer"))
            return "int";
        if (typeName.equals("java.lang.Long"))
            return "long";
        if (typeName.equals("java.lang.Short"))
            return "short";
        if (typeName.equals("java.lang.String"))
            return "DOMString";
        return null;
    }

    /**
     * Returns "0" for the numeric and boolean C++ type names and null for anything else, DOMString
     * included.
     */
    private String defaultValueString(String typeName) {
        if (typeName.equals("bool"))
            return "0";
        if (typeName.equals("char"))
            return "0";
        if (typeName.equals("double"))
            return "0";
        if (typeName.equals("float"))
            return "0";
        if (typeName.equals("int"))
            return "0";
        if (typeName.equals("long"))
            return "0";
        if (typeName.equals("short"))
            return "0";
        return null;
    }

    private boolean isOut(QualifiedValue qv) {
        // out and in/out parameters pass a value back to the caller
        if (qv.getDirection() == QualifiedValue.DIR_BOTH ||
            qv.getDirection() == QualifiedValue.DIR_OUT)
            return true;
        return false;
    }

    /**
     * Counter for fallback struct names Struct0, Struct1 and so on; it is never reset, so names
     * keep increasing across compile calls on one instance.
     */
    private int typeCount = 0;

    private String handleValueType(QualifiedValue val) {
        return handleValueType(val, INTERREF_C_TYPE);
    }

    /**
     * Returns "void" for null, irefType for reference types without recording anything, and a Java
     * class name for primitives. Structure types are looked up by "type:typeURI". New ones get the
     * mapped name, or StructN when the bare name is taken: Point in urn:a gets the mapped name,
     * Point in urn:b becomes Struct0.
     */
    private String handleValueType(QualifiedValue val, String irefType) {
        if (val == null)
            return "void";

        String result = val.getInterfaceReferenceType();
        if (result != null)
            return irefType;

        Class valueClass = val.primitiveType(false);
        if (valueClass != null) {

            result = valueClass.getName();
        } else {

            String typeName = val.getType();
            String typeURI = val.getTypeURI();
            String typeID = typeName + ":" + typeURI;

            if (structures.containsKey(typeID)) {

                result = (String)structures.get(typeID);

            } else {

                if (typeName != null &&
                    !structures.containsKey(typeName)) {
                    result = mapper.mapName(typeName);
                } else {
                    result = "Struct" + (typeCount++);
                }
                // Both keys are stored: the full ID for later lookups and the bare name so another
                // URI with the same name falls back to StructN.
                structures.put(typeID, result);
                structures.put(typeName, result);
                interStructs.put(result, val);

                // The list is checked first, so a struct name appears in it at most once.
                if (!interStructNames.contains(result)) {
                    interStructNames.add(result);
                }
            }
        }

        return result;
    }

    private String handleParamName(QualifiedValue param) {
        // Parameter names get an underscore prefix, so "price" becomes "_price" in every generated
        // signature and body.
        return "_" + param.getName();
    }

    private String handleMemberName(QualifiedValue member) {
        return mapper.mapName(member.getName());
    }

    private void printInterStructs(String fileName)
        throws CompilationException {

        // Open the files
        PrintStream out =
            openFilePrintStream(fileName + ".h");
        PrintStream outcpp =
            openFilePrintStream(fileName + ".cpp");

        printFileHeading(out);
        printFileHeading(outcpp);

        out.println();
        out.println("#ifndef " +
                    fileName.toUpperCase().replace('.', '_') +
                    "_HEADER_GUARD_");
        out.println("#define " +
                    fileName.toUpperCase().replace('.', '_') +
                    "_HEADER_GUARD_");
        out.println();
        out.println("#include <soap/SOAP_Constants.h>");
        out.println("#include <soap/SOAP_QualifiedValue.h>");
        out.println("#include <soap/SOAP_Struct.h>");
        out.println("#include <soap/SOAP_Primitive.h>");
        out.println("#include <soap/SCL_Stub.h>");
        out.println("#include <dom/DOMString.hpp>");
        outcpp.println();
        outcpp.println("#include \"" + fileName + ".h\"");
        out.println();

        // The names we need
        String name;
        int i;
        // First pass: forward-declares each struct and, with print false, only resolves member
        // types. Nested structure types this adds to interStructNames are visited because size()
        // is read again on each iteration.
        for (i=0; i<interStructNames.size(); i++) {
            name = (String)interStructNames.get(i);
            // This is for the recursive structures
            out.println("struct " + name + ";");
            printInterStruct(out, name, (QualifiedValue)interStructs.get(name), false);
        }
        // Second pass writes full definitions; structure members are pointers, so the forward
        // declarations suffice even for recursive or mutually referring types.
        for (i=0; i<interStructNames.size(); i++) {
            name = (String)interStructNames.get(i);
            printInterStruct(out, name, (QualifiedValue)interStructs.get(name), true);
        }
        // Marshalling functions go into the .cpp, one set per struct, in discovery order.
        for (i=0; i<interStructNames.size(); i++) {
            name = (String)interStructNames.get(i);
            printInterStructMarshFuncs(outcpp, name, (QualifiedValue)interStructs.get(name));
        }
        
        out.println("#endif");
        out.close();
        outcpp.close();
    }

    private void printInterStruct(PrintStream out, String name, QualifiedValue qv, boolean print)
        throws CompilationException {

        Struct struct;
        try {
            // A value gives the member list; a declaration without a value falls back to an empty
            // instance of the type.
            struct = (Struct)qv.getValue();
        } catch (NoValueException e) {
            struct = (Struct)qv.createEmpty();
        }

        if (print) {
            out.println();
            out.println("struct " + name + " : public SCL_HelperStruct {");
        }
        QualifiedValue[] members = struct.getMembers();
        int j;
        for (j=0; j<members.length; j++) {
            // Primitive members are stored by value, reference members by their pointer type, and
            // structure members as pointers.
            if (isPrimitive(members[j])) {
                String memType = getPrimitiveTypeName(members[j]);
                if (memType == null) {
                    memType = handleValueType(members[j], GENERAL_INTERREF_C_TYPE);
                }
                if (print) {
                    out.println("    " + memType + " " + handleMemberName(members[j]) + ";");
                }
            } else if (members[j].getKind() == QualifiedValue.KND_IREF) {
                String memType = handleValueType(members[j], GENERAL_INTERREF_C_TYPE);
                if (print) {
                    out.println("    " + memType + " " + handleMemberName(members[j]) + ";");
                }
            } else {
                if (print) {
                    out.println("    " + handleValueType(members[j], GENERAL_INTERREF_C_TYPE) + "* " + handleMemberName(members[j]) + ";");
                } else {
                    // In the non-printing pass this call is kept only to register the nested
                    // structure type.
                    handleValueType(members[j], GENERAL_INTERREF_C_TYPE);
                }
            }
        }

        if (print) {
            out.println();
            out.println("    void toSoap(SOAP_QualifiedValue qv, VoidToSOAPValueHashMap &ref);");
            out.println("    " + name + "(SOAP_QualifiedValue qv);");
            out.println("    void putMembersInSet(AddrSet&);");
            out.println();
            // The default constructor initialises every member from 0, so structure and reference
            // members start as null pointers.
            out.print("    " + name + "()");
            members = struct.getMembers();
            if (members.length > 0)
                out.println(" : ");
            for (int i=0; i<members.length; i++) {
                out.print("        " + handleMemberName(members[i]) + "(0)");
                if (i<(members.length - 1))
                    out.println(", ");
            }
            out.println(" {}");
            out.println("};");
        }
    }

    private void printInterStructMarshFuncs(PrintStream out, String name, QualifiedValue qv)
        throws CompilationException {

        Struct struct;
        try {
            struct = (Struct)qv.getValue();
        } catch (NoValueException e) {
            struct = (Struct)qv.createEmpty();
        }

        out.println();
        // toSoap records its new SOAP_Struct in ref before marshalling members, so a cycle back to
        // this object reuses the same structure instead of recursing forever.
        out.println("void " + name + "::toSoap(SOAP_QualifiedValue qv, VoidToSOAPValueHashMap &ref) {");
        out.println("    if (ref.find(this) == ref.end()) {");
        out.println("        SOAP_Struct *structure = new SOAP_Struct((const SOAP_Struct&)qv.createEmpty());");
        out.println("        ref[this] = structure;");
        QualifiedValue[] members = struct.getMembers();
        for (int i=0; i<members.length; i++) {
            if (isPrimitive(members[i])) {
                // A member with no name URI is addressed with an empty DOMString.
                out.println("        structure->setMember(\"" +
                    members[i].getName() +
                    "\", " +
                    (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") +
                    ", SOAP_Primitive(" +
                    handleMemberName(members[i]) +
                    "));");
            } else if (members[i].getKind() == QualifiedValue.KND_IREF) {
                out.println("        interrefToSoap(" +
                    handleMemberName(members[i]) +
                    ", structure->getMember(\"" +
                    members[i].getName() +
                    "\", " +
                    (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") +
                    "));");
            } else {
                // A null structure member is marshalled as a 0 value rather than skipped.
                out.println("        if (" + handleMemberName(members[i]) + " != 0)");
                out.println("            " +
                    handleMemberName(members[i]) +
                    "->toSoap(structure->getMember(\"" +
                    members[i].getName() +
                    "\", " +
                    (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") +
                    "), ref);");
                out.println("        else");
                out.println("            structure->setMember(\"" +
                    members[i].getName() +
                    "\", " +
                    (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") +
                    ", 0);");
            }
        }
        out.println("        qv.setValue(*structure);");
        out.println("    } else {");
        // On a repeated visit the SOAP_Struct made on the first visit is reused.
        out.println("        qv.setValue(*ref[this]);");
        out.println("    }");
        out.println("}");

        out.println();
        out.println(name +
                    "::" +
                    name +
                    "(SOAP_QualifiedValue qv) {");
        // The constructor demarshals members from the SOAP struct; primitive members use the typed
        // accessor, such as intValue().
        out.println("    SOAP_Struct structure = (const SOAP_Struct&)qv.getValue();");
        members = struct.getMembers();
        for (int i=0; i<members.length; i++) {
            if (isPrimitive(members[i])) {
                out.println("    " + handleMemberName(members[i]) + " = ((const SOAP_Primitive&)structure.getMember(\"" +
                    members[i].getName() +
                    "\", " +
                    (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") +
                    ").getValue())." +
                    getPrimitiveTypeName(members[i]) +
                    "Value();");
            } else if (members[i].getKind() == QualifiedValue.KND_IREF) {
                out.println("    " + handleMemberName(members[i]) + " = SOAP_ReferencedInterface::interrefFromSoap(structure.getMember(\"" +
                    members[i].getName() +
                    "\", " +
                    (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") +
                    "));");
            } else {

                // A nested member reuses an object already built from the same SOAP value via
                // userData; otherwise its address is recorded first and a new object is built, or
                // the member is set to 0 when the value is empty.
                out.println("    " + handleValueType(members[i], GENERAL_INTERREF_C_TYPE) + "* *_tmp" + i + " = 0;");
                out.println("    if (structure.getMember(\"" + members[i].getName() + "\", " + (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") + ") != 0)");
                out.println("        _tmp" + i + " = ((" + handleValueType(members[i], GENERAL_INTERREF_C_TYPE) + "**)structure.getMember(\"" + members[i].getName() + "\", " + (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") + ").getUserData());");
                out.println("    if (_tmp" + i + " == 0) {");
                out.println("        structure.getMember(\"" + members[i].getName() + "\", " + (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") + ").setUserData(&" + handleMemberName(members[i]) + ");");
                out.println("        if (structure.getMember(\"" + members[i].getName() + "\", " + (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") + ").getValue() != 0) {");
                out.println("            " + handleMemberName(members[i]) + " = new " + handleValueType(members[i], GENERAL_INTERREF_C_TYPE) + "(structure.getMember(\"" + members[i].getName() + "\", " + (members[i].getNameURI() != null ? "\"" + members[i].getNameURI() + "\"" : "DOMString()") + "));");
                out.println("        } else");
                out.println("            " + handleMemberName(members[i]) + " = 0;");
                out.println("    } else");
                out.println("        " + handleMemberName(members[i]) + " = *_tmp" + i + ";");
            }
        }
        out.println("}");

        out.println();
        out.println("void " +
                    name +
                    "::putMembersInSet(AddrSet &victims) {");
        // Every structure member is a pointer the constructor allocated, so each is added;
        // insert(...).second keeps a shared or cyclic member from being visited twice.
        for (int i=0; i<members.length; i++) {
            if (!isPrimitive(members[i])) {
                // Interface reference members are not added, so cleanup never follows them from a
                // structure.
                if (members[i].getKind() != QualifiedValue.KND_IREF) {
                    out.println("    if (" + handleMemberName(members[i]) + " != 0 &&");
                    out.println("        victims.insert(" + handleMemberName(members[i]) + ").second)");
                    out.println("        " + handleMemberName(members[i]) + "->putMembersInSet(victims);");
                }
            }
        }
        out.println("}");
    }

    /**
     * Prints the usage text and terminates the JVM with the given code.
     */
    private static void helpAndExit(int exitCode) {
        System.out.println("Usage: SCLCompilerC [OPTIONS] sclFile [className]");
        System.out.println("   sclFile   - the path to the SCL file to compile");
        System.out.println("   className - the name of the resulting class and files");
        System.out.println("               (this doesn't affect helper structure classes)");
        System.out.println("Options:");
        System.out.println("-h   or --help       - show this screen");
        System.out.println("-p   or --port       - which port in this SCL file to compile");
        System.out.println("-v   or --verbose    - be verbose");
        System.out.println("-u   or --unsafe     - can overwrite existing files");
        System.out.println("Anything other will be taken for a normal parameter.");
        System.out.println();
        System.exit(exitCode);
    }

    /**
     * The entry point of this application. Type "SCLCompilerC -h" for help.
     *
     * @param args - command line arguments
     */
    public static void main(String[] args) {

        // Configures the debug and logging system before any compiler code runs.
        DebugSystem.configure();

        // Command line parsing
        boolean verbose = false;
        boolean safe = true;
        String sclUrl = null;
        String className = null;
        String portName = null;

        try {

            // Options may appear anywhere; the first plain argument is the SCL path and the second
            // the class name, a third is an error, and -p with nothing after it is ignored.
            for (int i=0; i<args.length; i++) {
                if (args[i].equals("-v") ||
                    args[i].equals("--verbose")) {
                    verbose = true;
                } else if (args[i].equals("-u") ||
                           args[i].equals("--unsafe")) {
                    safe = false;
                } else if (args[i].equals("-h") ||
                           args[i].equals("--help")) {
                    helpAndExit(0);
                } else if (args[i].equals("-p") ||
                           args[i].equals("--port")) {
                    if (i + 1 < args.length)
                        portName = args[++i];
                } else {
                    if (sclUrl == null)
                        sclUrl = args[i];
                    else if (className == null)
                        className = args[i];
                    else {
                        System.out.println("Too many arguments!");
                        helpAndExit(-1);
                    }
                }
            }
            // Without an SCL path there is nothing to compile, so usage is shown with exit code
            // -1.
            if (sclUrl == null)
                helpAndExit(-1);

            // Construction parses the SCL file; compile then writes all stub, skeleton, structure
            // and adaptor files for the selected port or all ports.
            SCLCompilerC compiler = new SCLCompilerC(sclUrl, verbose, safe);
            compiler.compile(portName, className);

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Fault: " + e.getMessage());
            System.exit(-1);
        }
    }
}
