/*
 * Stand-in for the RCX serial library's listener for what the brick sends back.
 */
package rcx;

public interface RCXListener {

    void receivedMessage(byte[] message);

    void receivedError(String error);
}
