/*
 * Stand-in for the RCX serial library's port to the IR tower (a device); the brick is simulated
 * in the process. The system property rcx.brick chooses it:
 *   on (the default) - the port opens and the brick answers each byte sent with its complement,
 *                      as an RCX answers an opcode (0x10 is answered 0xef);
 *   off              - the port opens and nothing answers;
 *   none             - there is no serial port: the port is not open.
 */
package rcx;

import java.util.ArrayList;
import java.util.List;

public class RCXPort {

    private final String brick = System.getProperty("rcx.brick", "on");
    private final List<RCXListener> listeners = new ArrayList<RCXListener>();
    private boolean open = !"none".equals(brick);

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void addRCXListener(RCXListener listener) {
        listeners.add(listener);
    }

    /** Sends the bytes written in hex, e.g. "10". */
    public void send(String hex) {
        if (!open || !"on".equals(brick)) return;
        byte[] answer = new byte[hex.length() / 2];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = (byte) ~Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        for (RCXListener listener : listeners) {
            listener.receivedMessage(answer);
        }
    }
}
