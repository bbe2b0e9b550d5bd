package com.garnetor.soap.testsvc;

/** A counter that the service Counters hands out by reference. */
public class Counter {
    private int count;

    public int add(int n) {
        return count += n;
    }
}
