/*
 * Holds three values, fixed at construction, in one generic serializable object; serializing it
 * succeeds only when all three values are serializable too.
 */
package com.renratix.models;

import java.io.Serializable;

/**
 * Serializable triplet of values. Triplets compare by identity.
 */
public class Triplet<F, S, T> implements Serializable {

    public final F first;
    public final S second;
    public final T third;

    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public String toString() {
        // String concatenation prints a null value as "null", e.g. Triplet (1, null, x).
        return "Triplet (" + first + ", " + second + ", " + third + ")";
    }
}
