/*
 * Gives the tests small service methods over ints, strings, chars, byte and int arrays and Point,
 * one of which always throws.
 */
package com.garnetor.soap.testsvc;

/** A plain Java class served by the tests. */
public class Calc {
    public int add(int a, int b) {
        return a + b;
    }

    public Point move(Point p, int dx) {
        // Changes the caller's Point in place and returns that same object.
        p.x += dx;
        return p;
    }

    public int[] reverse(int[] a) {
        int[] r = new int[a.length];
        // For {1, 2, 3} this fills r with {3, 2, 1}, leaving a as it was.
        for (int i = 0; i < a.length; i++)
            r[i] = a[a.length - 1 - i];
        return r;
    }

    public String echo(String s) {
        return s;
    }

    public char initial(String s) {
        return s.charAt(0);
    }

    public byte[] bytes(byte[] b) {
        return b;
    }

    public Point[] twice(Point p) {
        return new Point[] { p, p };
    }

    /** A void method: Java2WSDL describes it as one-way. */
    public void ping() {
    }

    public int fail(String message) throws IllegalStateException {
        throw new IllegalStateException(message);
    }
}
