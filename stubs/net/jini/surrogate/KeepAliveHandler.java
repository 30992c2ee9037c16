/*
 * Stand-in for the Jini surrogate API's keep-alive handler, which a surrogate sets on its
 * interconnect context.
 */
package net.jini.surrogate;

public interface KeepAliveHandler {

    /** Called by the adapter; the surrogate is alive while each call returns within period ms. */
    void keepAlive(long period);
}
