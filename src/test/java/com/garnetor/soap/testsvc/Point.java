package com.garnetor.soap.testsvc;

/** A structure for the test services. */
public class Point {
    public int x;
    public int y;
    public String label;
}
