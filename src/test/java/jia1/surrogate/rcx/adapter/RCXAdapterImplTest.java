/*
 * Tests the RCX adapter against the in-process brick that the rcx.brick property selects, with a
 * recording Host in place of the surrogate host. A temporary jar named by rcx.surrogate.jar serves
 * as the surrogate code for every test, and tearDown deactivates the adapter and restores both
 * properties. Most tests activate an adapter, wait with await for the adapter's own threads to
 * call the Host, then check the recorded ids and contexts. terminated probes a context by whether
 * setting a handler is refused.
 */
package jia1.surrogate.rcx.adapter;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.jini.madison.AdapterContext;
import com.sun.jini.madison.SurrogateID;

import jia.surrogate.rcx.adapter.RCXInterconnectContext;

import net.jini.discovery.DiscoveryPermission;
import net.jini.surrogate.KeepAliveHandler;

public class RCXAdapterImplTest {

    private static String jar;

    @BeforeClass
    public static void surrogateJar() throws IOException {
        // deleteOnExit removes the file when the JVM exits, so each run leaves no jar behind.
        File file = File.createTempFile("rcx_surrogate", ".jar");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // The four bytes begin with the zip signature, giving the Host a non-empty stream to read
        // in full.
        out.write(new byte[] {'P', 'K', 3, 4});
        out.close();
        jar = file.getPath();
        // A test points this property at a missing file, so tearDown sets it back to this path.
        System.setProperty("rcx.surrogate.jar", jar);
    }

    /** Plays the host: reads the surrogate code, records each registration and each deactivation it is asked for. */
    static class Host implements AdapterContext {
        /**
         * The lists are synchronized because the adapter calls the Host from its own threads while
         * the test thread reads them.
         */
        final List<SurrogateID> registered = Collections.synchronizedList(new ArrayList<SurrogateID>());
        final List<Object> contexts = Collections.synchronizedList(new ArrayList<Object>());
        final List<SurrogateID> deactivated = Collections.synchronizedList(new ArrayList<SurrogateID>());
        volatile Permission[] permissions;
        volatile Runnable onRegister;

        public SurrogateID registerSurrogate(InputStream code, int length, Object context, Permission[] permissions) {
            try {
                // Reads exactly the length the adapter announced; a short stream fails the test
                // through the AssertionError below, thrown inside the adapter's call.
                new DataInputStream(code).readFully(new byte[length]);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            SurrogateID id = new SurrogateID();
            this.permissions = permissions;
            contexts.add(context);
            registered.add(id);
            // Runs inside the registration, before the id is returned, so a test can act while the
            // adapter is still waiting for the host.
            if (onRegister != null) onRegister.run();
            return id;
        }

        public void deactivateSurrogate(SurrogateID id) {
            deactivated.add(id);
        }
    }

    private final Host host = new Host();
    private RCXAdapterImpl adapter;

    @After
    public void tearDown() {
        if (adapter != null) adapter.deactivate();
        // Clearing the property makes the next port default to an answering brick.
        System.clearProperty("rcx.brick");
        System.setProperty("rcx.surrogate.jar", jar);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 5 seconds, e.g. about 250 checks before timing out.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Activates a new adapter with registration on and returns the first surrogate's context. */
    private RCXInterconnectContext registeredContext() throws Exception {
        adapter = new RCXAdapterImpl();
        adapter.activate(host);
        await(() -> !host.registered.isEmpty());
        // As a host does, the surrogate starts only after its registration has returned.
        Thread.sleep(200);
        // Only the first context is returned, even if more registrations have arrived by now.
        return (RCXInterconnectContext) host.contexts.get(0);
    }

    private static boolean terminated(RCXInterconnectContext context) {
        try {
            // A null handler also stops keep-alive, so the probe changes the context it checks.
            context.setKeepAliveHandler(null);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void constructionNeedsASerialPort() throws Exception {
        // With rcx.brick unset the port opens, so construction must succeed.
        new RCXAdapterImpl();
        System.setProperty("rcx.brick", "none");
        try {
            new RCXAdapterImpl();
            fail("constructed without a serial port");
        } catch (IOException e) {
            assertEquals("Cannot open a serial port", e.getMessage());
        }
    }

    @Test
    public void activationIsRefusedWithoutContextTwiceAndAfterDeactivation() throws Exception {
        adapter = new RCXAdapterImpl();
        try {
            adapter.activate(null);
            fail("activated with a null context");
        } catch (IllegalArgumentException expected) {
        }
        // The false argument keeps registration off, so this activation starts no surrogate.
        adapter.activate(host, false);
        try {
            adapter.activate(host);
            fail("activated twice");
        } catch (IllegalStateException expected) {
        }
        adapter.deactivate();
        try {
            adapter.activate(host);
            fail("activated after deactivation");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void answeringBrickGetsItsSurrogateRegisteredWithDiscoveryPermission() throws Exception {
        assertNotNull(registeredContext());
        assertTrue(Arrays.asList(host.permissions).contains(new DiscoveryPermission("*")));
    }

    @Test
    public void silentBrickMissingJarOrRegistrationOffRegistersNothing() throws Exception {
        // Covers three cases in turn: a brick that never answers, a jar path that does not exist,
        // and registration left off.
        System.setProperty("rcx.brick", "off");
        adapter = new RCXAdapterImpl();
        adapter.activate(host);
        Thread.sleep(1500);
        adapter.deactivate();
        System.clearProperty("rcx.brick");
        System.setProperty("rcx.surrogate.jar", jar + ".missing");
        adapter = new RCXAdapterImpl();
        adapter.activate(host);
        Thread.sleep(1500);
        adapter.deactivate();
        adapter = new RCXAdapterImpl();
        adapter.activate(host, false);
        Thread.sleep(500);
        assertTrue(host.registered.isEmpty());
    }

    @Test
    public void surrogateRegisteredWhileTheAdapterIsDeactivatedIsDeactivated() throws Exception {
        adapter = new RCXAdapterImpl();
        // Deactivating from inside registerSurrogate checks that the surrogate handed over during
        // deactivation is itself deactivated.
        host.onRegister = () -> adapter.deactivate();
        adapter.activate(host);
        await(() -> !host.deactivated.isEmpty());
        assertEquals(host.registered, host.deactivated);
    }

    @Test
    public void registrationSwitchFollowsOnlyAnActiveAdapter() throws Exception {
        adapter = new RCXAdapterImpl();
        // Before activation the switch is ignored and stays off; after deactivation it is ignored
        // again.
        adapter.setRegistrationEnabled(true);
        assertFalse(adapter.isRegistrationEnabled());
        adapter.activate(host, false);
        adapter.setRegistrationEnabled(true);
        assertTrue(adapter.isRegistrationEnabled());
        adapter.setRegistrationEnabled(false);
        assertFalse(adapter.isRegistrationEnabled());
        adapter.deactivate();
        adapter.setRegistrationEnabled(true);
        assertFalse(adapter.isRegistrationEnabled());
    }

    @Test
    public void keepAliveIsCalledAndAFailingHandlerDeactivatesTheSurrogate() throws Exception {
        RCXInterconnectContext context = registeredContext();
        final List<Long> periods = Collections.synchronizedList(new ArrayList<Long>());
        context.setKeepAliveHandler(new KeepAliveHandler() {
                public void keepAlive(long period) {
                    periods.add(period);
                    // The exception counts as a failed keep-alive; exactly one call with a 60000
                    // ms period must precede the deactivation.
                    throw new IllegalStateException("surrogate gone");
                }});
        await(() -> !host.deactivated.isEmpty());
        assertEquals(Arrays.asList(60000L), periods);
        assertEquals(host.registered.get(0), host.deactivated.get(0));
        // Termination may follow the host's deactivation on another thread, so it is awaited
        // rather than asserted.
        await(() -> terminated(context));
    }

    @Test
    public void hostDeactivationTerminatesTheContext() throws Exception {
        RCXInterconnectContext context = registeredContext();
        // surrogateDeactivated is the host's own call, and the context must already be terminated
        // when it returns.
        adapter.surrogateDeactivated(host.registered.get(0));
        assertTrue(terminated(context));
    }

    @Test
    public void deactivationTerminatesContextsAndAsksToDeactivateKeptAliveSurrogates() throws Exception {
        RCXInterconnectContext context = registeredContext();
        // An empty handler makes the surrogate count as kept alive, which the deactivation below
        // must report to the host.
        context.setKeepAliveHandler(period -> { });
        adapter.deactivate();
        assertTrue(terminated(context));
        await(() -> host.deactivated.equals(host.registered));
        // A second deactivation must neither throw nor turn registration back on.
        adapter.deactivate();
        assertFalse(adapter.isRegistrationEnabled());
    }
}
