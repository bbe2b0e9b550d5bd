/*
 * Maps names for generated C code. Any name that is a C++ reserved word, or that starts with an
 * underscore, gets one more leading underscore, so it cannot clash with the language or with
 * another mapped name.
 */
package com.garnetor.soap.tools;

import com.garnetor.soap.JavaMapper;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Category;

class CMapper extends JavaMapper {
    private static Category debug =
        Category.getInstance("SOAP.Compiler");
    /**
     * Holds the C and C++ keywords that the constructor fills in. mapName checks names against
     * this set by exact, case-sensitive match.
     */
    private Set reserved = new HashSet();
    public CMapper() {
        reserved.add("asm");
        reserved.add("auto");
        reserved.add("bool");
        reserved.add("break");
        reserved.add("case");
        reserved.add("catch");
        reserved.add("char");
        reserved.add("class");
        reserved.add("const");
        reserved.add("const_cast");
        reserved.add("continue");
        reserved.add("default");
        reserved.add("delete");
        reserved.add("do");
        reserved.add("double");
        reserved.add("dynamic_cast");
        reserved.add("else");
        reserved.add("enum");
        reserved.add("explicit");
        reserved.add("extern");
        reserved.add("false");
        reserved.add("float");
        reserved.add("for");
        reserved.add("friend");
        reserved.add("goto");
        reserved.add("if");
        reserved.add("inline");
        reserved.add("int");
        reserved.add("long");
        reserved.add("mutable");
        reserved.add("namespace");
        reserved.add("new");
        reserved.add("operator");
        reserved.add("private");
        reserved.add("protected");
        reserved.add("public");
        reserved.add("register");
        reserved.add("reinterpret_cast");
        reserved.add("return");
        reserved.add("short");
        reserved.add("signed");
        reserved.add("sizeof");
        reserved.add("static");
        reserved.add("static_cast");
        reserved.add("struct");
        reserved.add("switch");
        reserved.add("template");
        reserved.add("this");
        reserved.add("throw");
        reserved.add("true");
        reserved.add("try");
        reserved.add("typedef");
        reserved.add("typeid");
        reserved.add("typename");
        reserved.add("union");
        reserved.add("unsigned");
        reserved.add("using");
        reserved.add("virtual");
        reserved.add("void");
        reserved.add("volatile");
        reserved.add("wchar_t");
        reserved.add("while");
    }
    
    /**
     * Prefixes "_" to a name that starts with "_" or is in reserved; any other name, and the empty
     * string, comes back unchanged. Escaping names that already start with "_" keeps results
     * distinct: "int" becomes "_int", but a real "_int" becomes "__int", so the two never collide.
     */
    public String mapName(String name) {
        if (name.length() > 0) {
            if (name.charAt(0) == '_' || reserved.contains(name))
                name = "_"+name;
        }
        return name;
    }
}
