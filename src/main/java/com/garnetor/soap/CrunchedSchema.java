package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The schema of one method, crunched out of a service description: the request and response
 * element names, the headers, the parameters with their types, and the faults.
 * <p>
 * Its XML form mirrors the fields; a type met a second time refers to its first appearance by
 * id, so shared and recursive types survive the round trip:
 * <pre>
 * &lt;schema reqName="add" reqURI="urn:calc" respName="addResponse" respURI="urn:calc"&gt;
 *   &lt;reqHeader name="auth" namespace="urn:h"/&gt;
 *   &lt;param name="a" dir="1" nullable="false" ref="false"&gt;
 *     &lt;type id="0" name="int" namespace="http://www.w3.org/2001/XMLSchema" base="int" kind="0" dims="0"/&gt;
 *   &lt;/param&gt;
 *   &lt;param name="b" dir="1" nullable="false" ref="false"&gt;&lt;type idref="0"/&gt;&lt;/param&gt;
 *   &lt;fault name="error" namespace="urn:calc"&gt;...&lt;/fault&gt;
 * &lt;/schema&gt;
 * </pre>
 * The members of a structure type stand in it as &lt;member&gt; elements of the same form as
 * &lt;param&gt;. An absent attribute reads as null, false or 0.
 */
public class CrunchedSchema {

    /** A parameter, a member of a structure, the component of an array, or a fault. */
    public static class Member {
        public String name;
        public String namespace;
        public Type type;
        /** 0 member of a structure, 1 in, 2 out, 3 in/out, 4 return value */
        public short dir;
        public boolean nullable;
        /** sent as a multi-reference value */
        public boolean ref;

        public Member(String name, String namespace, Type type, short dir, boolean nullable, boolean ref) {
            this.name = name;
            this.namespace = namespace;
            this.type = type;
            this.dir = dir;
            this.nullable = nullable;
            this.ref = ref;
        }

        public Type createType(String name, String namespace, String base, short kind, int dims) {
            return new Type(name, namespace, base, kind, dims);
        }

        /** Creates a new type and makes it the type of this member. */
        public Type setType(String name, String namespace, String base, short kind, int dims) {
            type = createType(name, namespace, base, kind, dims);
            return type;
        }
    }

    /** A type; the members of a structure, or as first member the component of an array. */
    public static class Type {
        public String name;
        public String namespace;
        /** the XML Schema base type, or null */
        public String base;
        /** 0 simple, 1 structure, 2 array, 3 interface reference */
        public short kind;
        public int dims;
        private List members = new ArrayList();

        public Type(String name, String namespace, String base, short kind, int dims) {
            this.name = name;
            this.namespace = namespace;
            this.base = base;
            this.kind = kind;
            this.dims = dims;
        }

        public List getMembersList() {
            return members;
        }

        /** Returns the member of that name, or null if none. */
        public Member getMember(String name) {
            for (Iterator it = members.iterator(); it.hasNext();) {
                Member m = (Member) it.next();
                if (name.equals(m.name))
                    return m;
            }
            return null;
        }

        public Member addMember(String name, String namespace, Type type, short dir, boolean nullable, boolean ref) {
            Member m = new Member(name, namespace, type, dir, nullable, ref);
            members.add(m);
            return m;
        }
    }

    public String reqName;
    public String reqURI;
    public String respName;
    public String respURI;
    /** alternating header local name and namespace */
    public List reqHeaders = new ArrayList();
    public List respHeaders = new ArrayList();
    /** the type whose members are the parameters */
    public Type mainType = new Type(null, null, null, (short) 1, 0);
    private List faults = new ArrayList();

    public CrunchedSchema() {
    }

    public CrunchedSchema(String reqName, String reqURI, String respName, String respURI) {
        this.reqName = reqName;
        this.reqURI = reqURI;
        this.respName = respName;
        this.respURI = respURI;
    }

    /** Reads the XML form of a schema, see the class comment. */
    public CrunchedSchema(Element e) {
        this(attr(e, "reqName"), attr(e, "reqURI"), attr(e, "respName"), attr(e, "respURI"));
        Map types = new HashMap();
        for (Element c = DOM.getFirstChildElement(e); c != null; c = DOM.getNextSiblingElement(c)) {
            if (DOM.isElement(c, "reqHeader", null))
                addHeader(reqHeaders, attr(c, "name"), attr(c, "namespace"));
            else if (DOM.isElement(c, "respHeader", null))
                addHeader(respHeaders, attr(c, "name"), attr(c, "namespace"));
            else if (DOM.isElement(c, "param", null))
                readMember(c, mainType, types);
            else if (DOM.isElement(c, "fault", null))
                addFault(attr(c, "name"), attr(c, "namespace"), readType(c, types));
        }
    }

    public List getParamsList() {
        return mainType.getMembersList();
    }

    public Member getParam(String name) {
        return mainType.getMember(name);
    }

    public Member addParam(String name, String namespace, Type type, short dir, boolean nullable, boolean ref) {
        return mainType.addMember(name, namespace, type, dir, nullable, ref);
    }

    public Member addFault(String name, String namespace, Type type) {
        Member m = new Member(name, namespace, type, (short) 0, false, false);
        faults.add(m);
        return m;
    }

    public List getFaults() {
        return faults;
    }

    /** Appends a header, as local name and namespace, to reqHeaders or respHeaders. */
    public void addHeader(List list, String name, String namespace) {
        list.add(name);
        list.add(namespace);
    }

    /** The XML form, on one line. */
    public String toString() {
        Document doc = DOM.newDocument();
        Element root = doc.createElement("schema");
        setAttr(root, "reqName", reqName);
        setAttr(root, "reqURI", reqURI);
        setAttr(root, "respName", respName);
        setAttr(root, "respURI", respURI);
        writeHeaders(root, "reqHeader", reqHeaders);
        writeHeaders(root, "respHeader", respHeaders);
        Map ids = new IdentityHashMap();
        for (Iterator it = getParamsList().iterator(); it.hasNext();)
            writeMember(root, "param", (Member) it.next(), ids);
        for (Iterator it = faults.iterator(); it.hasNext();)
            writeMember(root, "fault", (Member) it.next(), ids);
        return DOMWriter.toString(root);
    }

    private static void writeHeaders(Element parent, String tag, List headers) {
        for (Iterator it = headers.iterator(); it.hasNext();) {
            Element h = parent.getOwnerDocument().createElement(tag);
            setAttr(h, "name", (String) it.next());
            setAttr(h, "namespace", (String) it.next());
            parent.appendChild(h);
        }
    }

    private static void writeMember(Element parent, String tag, Member m, Map ids) {
        Element e = parent.getOwnerDocument().createElement(tag);
        setAttr(e, "name", m.name);
        setAttr(e, "namespace", m.namespace);
        if (!tag.equals("fault")) {
            e.setAttribute("dir", String.valueOf(m.dir));
            e.setAttribute("nullable", String.valueOf(m.nullable));
            e.setAttribute("ref", String.valueOf(m.ref));
        }
        parent.appendChild(e);
        if (m.type == null)
            return;
        Element t = parent.getOwnerDocument().createElement("type");
        e.appendChild(t);
        String id = (String) ids.get(m.type);
        if (id != null) {
            t.setAttribute("idref", id);
            return;
        }
        id = String.valueOf(ids.size());
        ids.put(m.type, id);
        t.setAttribute("id", id);
        setAttr(t, "name", m.type.name);
        setAttr(t, "namespace", m.type.namespace);
        setAttr(t, "base", m.type.base);
        t.setAttribute("kind", String.valueOf(m.type.kind));
        t.setAttribute("dims", String.valueOf(m.type.dims));
        for (Iterator it = m.type.getMembersList().iterator(); it.hasNext();)
            writeMember(t, "member", (Member) it.next(), ids);
    }

    private static void readMember(Element e, Type to, Map types) {
        to.addMember(attr(e, "name"), attr(e, "namespace"), readType(e, types),
                     (short) number(e, "dir"), "true".equals(attr(e, "nullable")), "true".equals(attr(e, "ref")));
    }

    /** Reads the &lt;type&gt; child of a member element, or returns null if it has none. */
    private static Type readType(Element member, Map types) {
        Element t = DOM.getMatchingChild(member, "type", null);
        if (t == null)
            return null;
        if (t.hasAttribute("idref"))
            return (Type) types.get(t.getAttribute("idref"));
        Type type = new Type(attr(t, "name"), attr(t, "namespace"), attr(t, "base"),
                             (short) number(t, "kind"), number(t, "dims"));
        // registered before its members are read, so a recursive type finds itself
        types.put(t.getAttribute("id"), type);
        for (Element c = DOM.getFirstChildElement(t); c != null; c = DOM.getNextSiblingElement(c))
            if (DOM.isElement(c, "member", null))
                readMember(c, type, types);
        return type;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int number(Element e, String name) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : 0;
    }

    private static void setAttr(Element e, String name, String value) {
        if (value != null)
            e.setAttribute(name, value);
    }
}
