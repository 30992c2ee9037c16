/*
 * Stand-in for the Madison surrogate host's adapter type: the calls a host makes on an adapter.
 */
package com.sun.jini.madison;

public interface Adapter {

    void activate(AdapterContext adapterContext);

    void deactivate();

    void setRegistrationEnabled(boolean val);

    boolean isRegistrationEnabled();

    void surrogateDeactivated(SurrogateID id);
}
