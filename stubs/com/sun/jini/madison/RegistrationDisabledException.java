/*
 * Stand-in for the Madison surrogate host's refusal of a registration while registration is off.
 */
package com.sun.jini.madison;

public class RegistrationDisabledException extends Exception {

    public RegistrationDisabledException(String message) {
        super(message);
    }
}
