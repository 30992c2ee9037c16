/*
 * Stand-in for the Madison surrogate host's surrogate identity: a plain identity that the host
 * hands out with each registration.
 */
package com.sun.jini.madison;

public final class SurrogateID {

    private static int count;
    private final int number;

    public SurrogateID() {
        synchronized (SurrogateID.class) {
            number = ++count;
        }
    }

    public String toString() {
        return "surrogate-" + number;
    }
}
