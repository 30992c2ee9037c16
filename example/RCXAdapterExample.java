/*
 * Runs the RCX adapter with this example doing the surrogate host's part: it creates and
 * activates the adapter, registers the surrogate code the adapter hands over, acts for the
 * registered surrogate by setting a keep-alive handler on its interconnect context, and
 * deactivates the adapter after the number of seconds given as its argument (30 by default).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.Arrays;

import com.sun.jini.madison.AdapterContext;
import com.sun.jini.madison.SurrogateID;
import com.sun.jini.madison.util.HostResources;

import jia.surrogate.rcx.adapter.RCXInterconnectContext;
import jia1.surrogate.rcx.adapter.RCXAdapterImpl;

import net.jini.surrogate.KeepAliveHandler;
import net.jini.surrogate.SurrogateCreationException;

public class RCXAdapterExample implements AdapterContext {

    private final RCXAdapterImpl adapter;

    RCXAdapterExample(RCXAdapterImpl adapter) {
        this.adapter = adapter;
    }

    public SurrogateID registerSurrogate(InputStream code, int length, Object context, Permission[] permissions)
        throws SurrogateCreationException {
        if (length == 0) throw new SurrogateCreationException("no surrogate code");
        byte[] bytes = new byte[length];
        try {
            new DataInputStream(code).readFully(bytes);
        } catch (IOException e) {
            throw new SurrogateCreationException("cannot read the surrogate code: " + e);
        }
        SurrogateID id = new SurrogateID();
        System.out.println("host: registered " + id + " with " + bytes.length + " bytes of code, granted "
                           + Arrays.asList(permissions));
        adapter.setRegistrationEnabled(false);
        // The surrogate starts once the registration has returned and the context knows its id.
        final RCXInterconnectContext interconnect = (RCXInterconnectContext) context;
        HostResources.getInstance().scheduleTask(System.currentTimeMillis() + 1000, new Runnable() {
                public void run() {
                    interconnect.setKeepAliveHandler(new KeepAliveHandler() {
                            public void keepAlive(long period) {
                                System.out.println("surrogate: keepAlive(" + period + ")");
                            }});
                }});
        return id;
    }

    public void deactivateSurrogate(SurrogateID id) {
        System.out.println("host: deactivate " + id);
        adapter.setRegistrationEnabled(true);
    }

    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 30;
        RCXAdapterImpl adapter = new RCXAdapterImpl();
        adapter.activate(new RCXAdapterExample(adapter));
        Thread.sleep(seconds * 1000L);
        adapter.deactivate();
        // Lets the host's calls that the deactivation queued run before the program ends.
        Thread.sleep(500);
    }
}
