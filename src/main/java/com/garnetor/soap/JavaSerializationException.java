package com.garnetor.soap;

/**
 * This exception is thrown when a JavaSerialization object finds an error in
 * converting DOM documents to JVM objects.
 */
public class JavaSerializationException extends Exception {

    public JavaSerializationException(String m) {
    super(m);
    }
}
