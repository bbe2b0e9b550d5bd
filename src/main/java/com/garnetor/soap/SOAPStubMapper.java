package com.garnetor.soap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The JavaMapper of generated stubs. Names of SOAP members and types become Java identifiers:
 * a Java reserved word, or a name already starting with "_", gets "_" in front, so "class"
 * becomes "_class" and "_class" becomes "__class".
 */
public class SOAPStubMapper extends JavaMapper {
    private static final Set reserved = new HashSet(Arrays.asList(new String[] {
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
        "const", "continue", "default", "do", "double", "else", "enum", "extends", "false",
        "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
        "int", "interface", "long", "native", "new", "null", "package", "private", "protected",
        "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
        "this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while" }));

    public String mapName(String name) {
        if (name.length() > 0 && (name.charAt(0) == '_' || reserved.contains(name)))
            return "_" + name;
        return name;
    }
}
