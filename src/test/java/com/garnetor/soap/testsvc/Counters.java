package com.garnetor.soap.testsvc;

/**
 * Hands out counters by interface reference and takes them back. A reference that comes in
 * arrives as a stub of the class registered for its interface ID, so this class loads the
 * generated stubs of the Counter port (packages scl and wsdl) when the webapp has them.
 */
public class Counters {
    static {
        for (String stub : new String[] { "scl.Counter", "wsdl.Counter" })
            try {
                Class.forName(stub);
            } catch (ClassNotFoundException e) {
            }
    }

    public Counter make() {
        return new Counter();
    }

    /** A Point: its class is bound in no adaptor. */
    public Object stray() {
        return new Point();
    }

    /** Adds n through the counter it is handed. */
    public int addTo(Object counter, int n) throws Exception {
        return (Integer) counter.getClass().getMethod("add", int.class).invoke(counter, n);
    }
}
