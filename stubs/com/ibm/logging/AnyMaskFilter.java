/*
 * Stand-in: small working replacement for the third-party trace toolkit com.ibm.logging, which no
 * registry serves. Only the members STM calls are here.
 */
package com.ibm.logging;

/**
 * Passes a record when its type shares at least one bit with the mask.
 */
public class AnyMaskFilter {

    private long mask;

    public AnyMaskFilter(String name, String description, long mask) {
        this.mask = mask;
    }

    boolean isLoggable(long type) {
        return (type & mask) != 0;
    }
}
