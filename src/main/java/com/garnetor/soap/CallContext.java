package com.garnetor.soap;

import java.util.Hashtable;

/**
 * The per-thread call context: a Hashtable that stubs, the client helper, the servlet and the
 * MIME support share while one call runs on a thread.
 */
public class CallContext {
    private static ThreadLocal context = new ThreadLocal() {
        protected Object initialValue() {
            return new Hashtable();
        }
    };

    public static Hashtable get() {
        return (Hashtable) context.get();
    }

    public static void set(Hashtable map) {
        context.set(map);
    }

    /** Replaces the thread's context with a new empty one. */
    public static void reset() {
        context.set(new Hashtable());
    }
}
