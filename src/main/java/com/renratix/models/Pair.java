package com.renratix.models;

import java.io.Serializable;

/**
 * Serializable pair of values, so that lists of pairs can travel in an intent. Pairs compare by
 * identity.
 */
public class Pair<F, S> implements Serializable {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "Pair (" + first + ", " + second + ")";
    }
}
