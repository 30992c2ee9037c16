package jia.surrogate.rcx.adapter;

import net.jini.surrogate.KeepAliveHandler;

/**
 * Interconnect context that the RCX adapter hands to the host with each surrogate it
 * registers; the surrogate asks through it to be kept alive.
 */
public interface RCXInterconnectContext {

    /**
     * Sets the handler that the adapter calls to keep the surrogate alive, replacing any
     * earlier one; null stops keep-alive.
     */
    void setKeepAliveHandler(KeepAliveHandler handler);
}
