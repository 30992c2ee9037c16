/*
 * Stand-in for the Jini surrogate API's refusal to create a surrogate.
 */
package net.jini.surrogate;

public class SurrogateCreationException extends Exception {

    public SurrogateCreationException(String message) {
        super(message);
    }
}
