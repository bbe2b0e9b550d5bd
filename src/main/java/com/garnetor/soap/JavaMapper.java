package com.garnetor.soap;

import org.w3c.dom.Element;

/**
 * This class is responsible for mapping the SOAP schema to Java types.
 * <p>
 * To accommodate your own Java mapping, you may want to subclass this class
 * and redefine some of its methods.
 * </p>
 * <p>
 * By default, definition names are used literally in Java types, without any
 * conversion whatsoever (override mapName to change this).
 */
public class JavaMapper {
  public JavaMapper () {}

  public void configure(Element config) throws AdaptorException {}

  /**
   * Maps a SOAP type to a Java type. Returns <code>null</code> if the
   * type cannot be mapped.
   */
  public java.lang.Class mapToClass(QualifiedValue qv, boolean heap) {
    QualifiedValue component;
    java.lang.Class clazz;
    switch(qv.getKind()) {
    // denoted type
    case QualifiedValue.KND_PRIMIT:
      if(heap)
        return null;
      return qv.primitiveType(heap);
    // array type
    case QualifiedValue.KND_ARRAY:
      component = qv.getComponent();
      clazz = mapToClass(component, true);
      if(clazz != null)
        return java.lang.reflect.Array.newInstance(clazz, new int[qv.getDimensionCount()]).getClass();
      else
        return clazz;
    }

    return null;
  }

  public String mapName(String in) {
    return in;
  }
}
