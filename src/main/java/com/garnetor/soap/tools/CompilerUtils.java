/*
 * Generates source text for compiled SOAP stubs. It writes method descriptions as C initializer
 * fields or Java constructor calls, and writes a crunched schema as Java statements that rebuild
 * it, declaring each distinct type once and referring to it by variable name afterwards.
 * quoteString and multiLineString turn arbitrary text into valid string literals, and every other
 * emitter relies on them. getAvailableFields lists the settable bean properties and public fields
 * of a class as name/type pairs.
 */
package com.garnetor.soap.tools;

import com.garnetor.soap.CrunchedSchema;
import com.garnetor.soap.Method;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

class CompilerUtils {
    private static Category debug =
        Category.getInstance("SOAP.CompUtils");

    /**
     * Emits the fields of a C initializer, all but the last ending with ",\n". The first field gets
     * no indent, so the caller must already be positioned there; later fields are prefixed with
     * indent. The addresses field is always the fixed identifier methodInfoAddresses. The last,
     * the method schema, is its XML form as adjacent string literals, one per line.
     */
    public static String serializeC(Method m, String indent) {
        StringBuffer code = new StringBuffer("");

        // name
        code.append('"');
        code.append(m.getName());
        code.append("\",\n");

        // method port name
        code.append(indent);
        code.append('"');
        code.append(m.getPortName());
        code.append("\",\n");

        // addresses array
        code.append(indent);
        code.append("methodInfoAddresses,\n");

        // SOAP action
        code.append(indent);
        // quoteString emits the bare word null for a missing SOAP action, so the generated field
        // holds a null pointer rather than an empty string.
        code.append(quoteString(m.getSOAPAction()));
        code.append(",\n");

        // method schema
        code.append(indent);
        // An empty merger is enough here, because C joins adjacent string literals, so the
        // multi-line schema needs no concatenation operator.
        code.append(multiLineString(indent, "", m.getMethodSchema().toString()));

        return code.toString();
    }
    
    /**
     * Emits the schema-building block for csName first, because the Method constructor call that
     * follows passes csName as an argument. addParm is appended verbatim right after csName, so
     * any extra argument must carry its own leading comma.
     */
    public static String serializeJava(String mName, Method m, 
                                       String addressesName,
                                       String csName,
                                       String indent,
                                       String addParm) {
        StringBuffer code = new StringBuffer("");

        // crunched method schema
        code.append(serializeJava(csName,
                                 m.getMethodSchema(),
                                 indent));

        // method info
        code.append(indent);
        code.append(mName);
        code.append(" = new Method(");

        // name
        code.append('"');
        code.append(m.getName());
        code.append("\", ");

        // method port name
        code.append('"');
        code.append(m.getPortName());
        code.append("\", ");

        // addresses array
        if (addressesName == null) {
            code.append("(new String[]");
            code.append(serializeStringArray(m.getAddresses()));
            code.append(')');
        } else {
            code.append(addressesName);
        }
        code.append(", ");

        // SOAP action
        code.append(quoteString(m.getSOAPAction()));
        code.append(", ");

        // method schema
        code.append(csName);

        // additional parm
        code.append(addParm);

        // end constructor
        code.append(");\n");

        return code.toString();
    }

    /**
     * Wraps all statements in "if (csName == null)", so the generated code builds the schema only
     * on first use. A single reusable Member variable, named csName_param, carries each newly
     * added fault or member, and the types map records which CrunchedSchema.Type objects already
     * have a generated variable.
     */
    public static String serializeJava(String csName,
                                       CrunchedSchema schema,
                                       String indent) {
        StringBuffer b = new StringBuffer();

        // names and namespaces
        b.append(indent);
        b.append("if (");
        b.append(csName);
        b.append(" == null) {\n");
        String oldIndent = indent;
        indent = indent + "    ";
        b.append(indent);
        b.append(csName);
        b.append(" = new CrunchedSchema(");
        b.append(quoteString(schema.reqName));
        b.append(", ");
        b.append(quoteString(schema.reqURI));
        b.append(",\n");
        b.append(indent);
        b.append("        ");
        b.append(quoteString(schema.respName));
        b.append(", ");
        b.append(quoteString(schema.respURI));
        b.append(");\n");

        // headers
        Iterator reqIt = schema.reqHeaders.iterator();
        while (reqIt.hasNext()) {
            String header = (String) reqIt.next();
            String headerNS = (String) reqIt.next();
            b.append(indent);
            b.append(csName);
            b.append(".addHeader(");
            b.append(csName);
            b.append(".reqHeaders, ");
            b.append(quoteString(header));
            b.append(", ");
            b.append(quoteString(headerNS));
            b.append(");\n");
        }

        Iterator respIt = schema.respHeaders.iterator();
        while (respIt.hasNext()) {
            String header = (String) respIt.next();
            String headerNS = (String) respIt.next();
            b.append(indent);
            b.append(csName);
            b.append(".addHeader(");
            b.append(csName);
            b.append(".respHeaders, ");
            b.append(quoteString(header));
            b.append(", ");
            b.append(quoteString(headerNS));
            b.append(");\n");
        }

        // typeCount numbers the generated type variables csName_type_0, csName_type_1 and so on.
        // The recursive emitters each return the next free number, and that value must be threaded
        // back into this counter.
        int typeCount = 0;
        Map types = new HashMap();
        // parameters
        String memName = csName+"_param";
        b.append(indent);
        b.append("CrunchedSchema.Member ");
        b.append(memName);
        b.append(";\n");
        // faults
        Iterator faultIt = schema.getFaults().iterator();
        while (faultIt.hasNext()) {
            CrunchedSchema.Member fault = (CrunchedSchema.Member) faultIt.next();
            b.append(indent);
            b.append(memName);
            b.append(" = ");
            b.append(csName);
            b.append(".addFault(");
            b.append(quoteString(fault.name));
            b.append(", ");
            b.append(quoteString(fault.namespace));
            // The fault is added with a null type; the lines below set the type through setType,
            // or by assigning an already declared type variable.
            b.append(", null);\n");

            if (!types.containsKey(fault.type)) {
                // not appeared yet
                typeCount =
                    serializeJavaCrunchedSchemaType(csName,
                                                    memName,
                                                    csName+"_type_"+typeCount,
                                                    typeCount+1,
                                                    fault.type,
                                                    types,
                                                    indent,
                                                    b);
            } else {
                b.append(indent);
                b.append(memName);
                b.append(".type = ");
                b.append(types.get(fault.type));
                b.append(";\n");
            }
        }
        // Parameters become members of csName.mainType, and their types are numbered after any the
        // faults introduced.
        Iterator paramIt = schema.getParamsList().iterator();
        while (paramIt.hasNext()) {
            typeCount =
                serializeJavaCrunchedSchemaMember(csName,
                                                  csName+".mainType",
                                                  typeCount,
                                                  memName,
                                                  (CrunchedSchema.Member) paramIt.next(),
                                                  types,
                                                  indent,
                                                  b);
        }
        // all done
        indent = oldIndent;
        b.append(indent);
        b.append("}\n");
        return b.toString();
    }

    /**
     * Emits an addMember call on the variable typeName and stores the result in memName, then
     * gives the member its type. An unseen type is declared through a recursive call; a seen one
     * is assigned from its existing variable. It returns the updated type counter.
     */
    private static int
        serializeJavaCrunchedSchemaMember(String csName,
                                          String typeName,
                                          int typeCount,
                                          String memName,
                                          CrunchedSchema.Member member,
                                          Map types,
                                          String indent,
                                          StringBuffer b) {
        // member
        b.append(indent);
        b.append(memName);
        b.append(" = ");
        b.append(typeName);
        b.append(".addMember(");
        b.append((member.name == null)
                 ? "null"
                 : quoteString(member.name));
        b.append(", ");
        b.append((member.namespace == null)
                 ? "null"
                 : quoteString(member.namespace));
        b.append(", null, ");
        // The cast is needed because dir is written as a plain int literal, e.g. (short)1 for dir
        // 1.
        b.append("(short)");
        b.append(String.valueOf(member.dir));
        b.append(", ");
        b.append(String.valueOf(member.nullable));
        b.append(", ");
        b.append(String.valueOf(member.ref));
        b.append(");\n");

        // type
        if (!types.containsKey(member.type)) {
            // not appeared yet
            typeCount =
                serializeJavaCrunchedSchemaType(csName,
                                                memName,
                                                csName+"_type_"+typeCount,
                                                typeCount+1,
                                                member.type,
                                                types,
                                                indent,
                                                b);
        } else {
            b.append(indent);
            b.append(memName);
            b.append(".type = ");
            b.append(types.get(member.type));
            b.append(";\n");
        }
        return typeCount;
    }

    /**
     * Declares typeName as the result of memName.setType(...), then adds the type's members to it.
     * The type goes into types before its members are walked, so a member of the same type, or a
     * cycle, finds the variable and stops the recursion. Members reuse memName, but only after
     * setType has already been applied to the outer member. Example: csName "cs" and counter 0
     * declare cs_type_0 and pass 1 on.
     */
    private static int
        serializeJavaCrunchedSchemaType(String csName,
                                        String memName,
                                        String typeName,
                                        int typeCount,
                                        CrunchedSchema.Type type,
                                        Map types,
                                        String indent,
                                        StringBuffer b) {
        // now type
        types.put(type, typeName);
        b.append(indent);
        b.append("CrunchedSchema.Type ");
        b.append(typeName);
        b.append(" = ");
        b.append(memName);
        b.append(".setType(");
        b.append((type.name == null)
                 ? "null"
                 : quoteString(type.name));
        b.append(", ");
        b.append((type.namespace == null)
                 ? "null"
                 : quoteString(type.namespace));
        b.append(", ");
        b.append((type.base == null)
                 ? "null"
                 : quoteString(type.base));
        b.append(", ");
        b.append("(short)");
        b.append(String.valueOf(type.kind));
        b.append(", ");
        b.append(String.valueOf(type.dims));
        b.append(");\n");

        // the members
        Iterator memberIt = type.getMembersList().iterator();
        while (memberIt.hasNext()) {
            typeCount =
                serializeJavaCrunchedSchemaMember(csName,
                                                  typeName,
                                                  typeCount,
                                                  memName,
                                                  (CrunchedSchema.Member) memberIt.next(),
                                                  types,
                                                  indent,
                                                  b);
        }
        return typeCount;
    }
    
    /**
     * Builds a Java array initializer from quoted elements. An empty array gives "{}", and two
     * addresses give {"a", "b"}.
     */
    public static String serializeStringArray(String[] addresses) {
        StringBuffer code = new StringBuffer("{");
        for (int i = 0; i < addresses.length; i++) {
            code.append(quoteString(addresses[i]));
            if (i<addresses.length-1) {
                code.append(", ");
            }
        }
        code.append("}");

        return code.toString();
    }

    /**
     * Only double quotes and backslashes get a backslash before them; the result is wrapped in
     * quotes. A null string becomes the unquoted word null. Example: a"b\c becomes "a\"b\\c".
     */
    public static String quoteString(String str) {
        if (str == null)
            return "null";
        int i = str.indexOf('"');
        int j = str.indexOf('\\');
        while ((i >= 0) || (j >= 0)) {
            // escape whichever of the two characters comes first
            int pos = (j>=0) && (i>=j||i<0) ? j : i;
            str = str.substring(0, pos)+'\\'+str.substring(pos);
            // Skipping two places passes over the inserted backslash and the escaped character, so
            // the same character is never escaped twice.
            pos += 2;
            i = str.indexOf('"', pos);
            j = str.indexOf('\\', pos);
        }
        return "\""+str+"\"";
    }

    /**
     * Cuts the string into quoted chunks of at least 70 characters. A chunk is stretched to the
     * end of any run of letters or digits, so words are not split. merger and a newline follow
     * every chunk but the last, and indent comes before every chunk but the first. An empty string
     * yields an empty result.
     */
    public static String multiLineString(String indent,
                                         String merger,
                                         String string) {
        int len = string.length();
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while (i < len) {
            if (i!=0)
                sb.append(indent);
            int j = i + 70;
            while ((j < len) &&
                   Character.isLetterOrDigit(string.charAt(j))) {
                j++;
            }
            // When fewer than 70 characters remain, i + 70 overshoots, so j is clamped to the end.
            // Example: for 100 spaces, the chunks are 0–70 and 70–100.
            if (j > len)
                j = len;
            sb.append(quoteString(string.substring(i, j)));
            if (j < len) {
                sb.append(merger);
                sb.append('\n');
            }
            i = j;
        }
        return sb.toString();
    }
    
    /**
     * Returns a flat list that alternates a name (String) and a type (Class). Bean properties with
     * both a getter and a setter come first, then public non-final fields that no property shares
     * a name with.
     */
    public static List getAvailableFields(Class clazz) {
        List list = new ArrayList();
        // get public fields
        Field[] fields = clazz.getFields();
        // get bean properties
        PropertyDescriptor[] properties;
        try {
            properties = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            debug.debug("IntrospectionException when reading fields of "+
                        clazz.getName());
            // If introspection fails, the result falls back to public fields only.
            properties = new PropertyDescriptor[0];
        }
        
        for (int i = 0; i < properties.length; i++) {
            String name = properties[i].getName();
            for (int j = 0; j < fields.length; j++) {
                if (fields[j] != null && fields[j].getName().equals(name)) {
                    // Clearing a field with the same name as the property stops it being listed
                    // twice. If that property lacks a getter or a setter, neither the property nor
                    // the field appears. This also drops the read-only "class" property that
                    // Introspector reports.
                    fields[j] = null;
                    break;
                }
            }
            if (properties[i].getWriteMethod() != null &&
                properties[i].getReadMethod() != null) {
                list.add(name);
                list.add(properties[i].getPropertyType());
            }
        }
       
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                if (!Modifier.isFinal(fields[i].getModifiers())) {
                    list.add(fields[i].getName());
                    list.add(fields[i].getType());
                }
            }
        }

        return list;
    }
}
