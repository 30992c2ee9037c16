/*
 * Stand-in for the Madison surrogate host's adapter context: what the host offers an adapter.
 * The host implements it and hands it in with activate.
 */
package com.sun.jini.madison;

import java.io.InputStream;
import java.security.Permission;

import net.jini.surrogate.SurrogateCreationException;

public interface AdapterContext {

    /** Registers a surrogate from length bytes of code, with its interconnect context. */
    SurrogateID registerSurrogate(InputStream code, int length, Object context, Permission[] permissions)
        throws RegistrationDisabledException, SurrogateCreationException;

    void deactivateSurrogate(SurrogateID id);
}
