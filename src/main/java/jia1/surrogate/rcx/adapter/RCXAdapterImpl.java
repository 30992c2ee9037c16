/*
 * Polls an RCX brick over the serial port about every ten seconds while registration is enabled.
 * When a reply carries one of two marker bytes, the task reads the surrogate jar and registers it
 * with the adapter context. It stores each surrogate's interconnect context by ID. A context can
 * run a keep-alive task that calls the handler's keepAlive once per period and deactivates the
 * surrogate if a call fails or overruns. The adapter's lifecycle only moves forward, from
 * INSTANTIATED to ACTIVATED to DEACTIVATED. Every access to that state and to the context map from
 * the task threads synchronizes on the adapter.
 */
package jia1.surrogate.rcx.adapter;

import com.sun.jini.madison.Adapter;
import com.sun.jini.madison.AdapterContext;
import com.sun.jini.madison.RegistrationDisabledException;
import com.sun.jini.madison.SurrogateID;
import com.sun.jini.madison.util.HostResources;
import com.sun.jini.madison.util.Tasks;
import com.sun.jini.thread.WakeupManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.comm.CommDriver;

import jia.surrogate.rcx.adapter.RCXInterconnectContext;

import net.jini.discovery.DiscoveryPermission;
import net.jini.surrogate.KeepAliveHandler;
import net.jini.surrogate.SurrogateCreationException;

import rcx.RCXListener;
import rcx.RCXPort;

/**
 * Madison adapter that registers a surrogate for a LEGO RCX brick
 * answering on the serial port.
 */

public class RCXAdapterImpl implements Adapter {
  
    /**
     * Maps each registered surrogate ID to its interconnect context; touched under the adapter
     * lock by adapter methods and by task threads, and emptied on deactivation.
     */
    private HashMap /* <SurrogateID, RCXInterconnectContext> */interconnectContexts;
  
     /**
      * The numeric ordering matters: activate and deactivate test state >= DEACTIVATED, so any
      * later state must take a larger value.
      */
     private final static int INSTANTIATED = 0;
     private final static int ACTIVATED    = 1;
     private final static int DEACTIVATED  = 2;

    /**
     * Set in activate; the monitor and keep-alive tasks read it to register and deactivate
     * surrogates, so they only work after activation.
     */
    AdapterContext adapterContext;
    private boolean registrationEnabled;
    private int state;

    private MonitorRCXTask monitorRCXTask;

    /**
     * Milliseconds passed to each keepAlive call and also that call's deadline; 60 * 1000 is one
     * minute.
     */
    private long curKeepAlivePeriod = 60 * 1000;


    /**
     * Checks that a serial port can be opened.
     */
    public RCXAdapterImpl() throws IOException {
        // On Windows hosts the javax.comm driver is loaded by reflection and initialized. Any
        // failure is only logged, and construction goes on.
        System.err.println("start rcx adapter");
        try{
            String osName = System.getProperty("os.name");
            // The test is > 0, so it matches only when "indows" is not at index 0; "Windows 10"
            // gives 1.
            if (osName.indexOf("indows") > 0) {
                CommDriver commdriver = (CommDriver) Class.forName("com.sun.comm.Win32Driver").newInstance();
                commdriver.initialize();
                System.out.println("initialization");
            }
        }catch (Exception e){
            System.err.println("no javax.comm initialization.");
        }

        // The port is opened only as a probe and closed at once, leaving it free for the monitor
        // task, which opens its own port on each poll.
        RCXPort port;
        port = new RCXPort();
                
        if (!port.isOpen()) {
            throw new IOException("Cannot open a serial port");
        }
        port.close();
        interconnectContexts = new HashMap();
        registrationEnabled = false;
        state = INSTANTIATED;
    }


    /**
     * Activates with registration enabled.
     */
    public synchronized void activate(AdapterContext adapterContext){
        activate(adapterContext, true);
    }
  

    public synchronized void activate(AdapterContext adapterContext, boolean registrationEnabled){
   
        if (adapterContext == null) {
            throw new IllegalArgumentException("adapterContext is null");
        }

        if (state == ACTIVATED) {
            throw new IllegalStateException("adapter activated already");
        }
        // A deactivated adapter cannot be reactivated, so each instance is activated at most once.
        if (state >= DEACTIVATED) {
            throw new IllegalStateException("adapter deactivated already");
        }

        this.adapterContext = adapterContext;
        this.registrationEnabled = registrationEnabled;
        // A new monitor task is queued on HostResources, which runs it on its own thread; from
        // then on the task reschedules itself.
        monitorRCXTask = new MonitorRCXTask(this);
        HostResources.getInstance().addTask(monitorRCXTask);
        state = ACTIVATED;
        System.out.println("activate RCX adapter");
    }


    public synchronized void deactivate(){
        // Repeated calls, or calls before activation is finished, after deactivation return at
        // once.
        if (state >= DEACTIVATED) return;
        registrationEnabled = false;
        // Cancel only sets a flag checked at the start of a run, so a poll already running can
        // still register; the state check in run then drops that surrogate.
        if (monitorRCXTask != null) monitorRCXTask.cancel();
        for (Iterator it = interconnectContexts.values().iterator(); it.hasNext();) {
            RCXInterconnectContextImpl impl = (RCXInterconnectContextImpl) it.next();
            impl.terminate();
        }
        interconnectContexts.clear();
        state = DEACTIVATED;
        // Wakes any thread waiting on the adapter's monitor.
        notifyAll();
        System.out.println("adapter is deactivated");
    }


    public synchronized void setRegistrationEnabled(boolean val){
        // Ignored unless activated. The monitor task reads the flag on each run, so a change takes
        // effect on the next poll.
        if (state != ACTIVATED) return;
        if (registrationEnabled != val) {
            registrationEnabled = val;
            if (registrationEnabled){
                notifyAll();
            }
        }
    }


    public synchronized boolean isRegistrationEnabled(){
	return registrationEnabled;
    }

   
    public synchronized void surrogateDeactivated(SurrogateID id){
  
        // Unknown or already removed IDs give null from remove, so nothing is terminated twice
        // through this path.
        RCXInterconnectContextImpl impl = (RCXInterconnectContextImpl)interconnectContexts.remove(id);
        if (impl != null) impl.terminate();
    }


    /**
     * Appends a DiscoveryPermission for "*" to the caller's list, which is changed in place, and
     * returns the list as an array.
     */
    private Permission [] additionalPermissions(ArrayList additionalPerms){
        
        additionalPerms.add(new DiscoveryPermission("*"));

        return (Permission []) additionalPerms.toArray(new Permission[additionalPerms.size()]);
    }

    /**
     * Task that polls the RCX and registers the surrogate when it answers.
     */ 
    static class MonitorRCXTask extends Tasks.IndependentTask implements RCXListener{
        private boolean canceled;
        /**
         * Written in receivedMessage and read in run after the sleep; volatile makes the write
         * visible across threads.
         */
        private volatile boolean legoOn;
        private final RCXAdapterImpl adapter;

        MonitorRCXTask (RCXAdapterImpl adapter){
            this.adapter = adapter;
            canceled = false;
            legoOn = false;
        }

        /**
         * Each signed byte is mapped to 0–255, for example -17 + 256 = 239 = 0xef. If any byte
         * equals either marker value, legoOn is set; every byte is also logged in hex.
         */
        public synchronized void receivedMessage(byte[] message) {
            if (message == null) return;
            StringBuffer toPrint = new StringBuffer();
            for (int i = 0; i < message.length; i++) {
                int val = message[i];
                if (val < 0) val += 256;
                if (val==0xef || val == 0xe7){
                    legoOn = true;            
                    System.out.println("set true");
                }
                toPrint.append(Integer.toHexString(val) + " ");
            }
            System.out.println("response: "+toPrint.toString());
        }


        public synchronized void receivedError(String error) {
            System.err.println("Error: " + error);
        }

       
        /**
         * Only sets the flag; the next run sees it and returns before rescheduling, which ends the
         * polling loop.
         */
        public void cancel() {
            synchronized(this) { // outside HostResources thread
                if (canceled) return;
                canceled = true;
            }
        }

       
        /**
         * If registration is disabled, the run only logs. Otherwise it opens a port, sends "10",
         * waits one second for replies and closes the port. It then registers the surrogate when a
         * marker byte arrived. Both branches reschedule.
         */
        public void run() {
          // inside HostResources Thread
            synchronized(this) {
                if (canceled) return;
            }
            if (!adapter.isRegistrationEnabled()){
                System.out.println("surrogate is on");
            }
            else{
                System.out.println("Regis"+adapter.isRegistrationEnabled());

                // Reset before sending, so only replies to this poll count.
                legoOn = false;
                RCXPort port = new RCXPort();	 
                
                port.addRCXListener(this);
		port.send("10");
                try{
                    // Replies that reach receivedMessage during this one-second sleep decide
                    // whether the brick is treated as on.
                    Thread.currentThread().sleep(1000);
                }catch(Exception e){
                }
                port.close();

                if (legoOn){
                    System.out.println("lego is on");
                    // The jar path comes from the rcx.surrogate.jar system property, with a fixed
                    // default.
                    File jarFile = new File(System.getProperty("rcx.surrogate.jar", "/jini_surr_madison1_0/lib/rcx_surrogate.jar")); 
                    FileInputStream stream=null;
                    
		    try {
			stream = new FileInputStream(jarFile);
		    } catch (FileNotFoundException e) {
			System.err.println("File not found");
		    }
		    DataInputStream data = new DataInputStream(stream);
		    SurrogateID id = null;
                    // Without the jar there is nothing to register; the brick is polled again.
                    if (stream != null) try{
                        // An inner-class instance, so its terminate can reach this adapter's
                        // context.
                        RCXInterconnectContextImpl impl = adapter.new RCXInterconnectContextImpl(); 
                        ArrayList additionalPermissions = new ArrayList();
                        // The jar length is cast to int, and the jar bytes are passed to
                        // registerSurrogate through the data stream.
                        id = adapter.adapterContext.registerSurrogate(
                                                                      data, (int) jarFile.length(), impl,
                                                                      adapter.additionalPermissions(additionalPermissions));
                        impl.setSurrogateID(id);
                        // The state is checked again under the adapter lock. If deactivate ran
                        // during registration, the new surrogate is deactivated and its context
                        // terminated instead of being stored where deactivate could no longer
                        // reach it.
                        synchronized(adapter) {
                            if (adapter.state == ACTIVATED){
                                adapter.interconnectContexts.put(id, impl);
                            }
			    else {
                                adapter.adapterContext.deactivateSurrogate(id);
                                impl.terminate();
                            }
                        }
                    }catch(RegistrationDisabledException e){
                        // Registration failures are only logged; the task still reschedules and
                        // polls again.
                        System.out.println("registrationDisabledException");
                    }catch (SurrogateCreationException e){
                        System.out.println("SurrogateCreationExceptione");
                    }finally{
                        try{
                            stream.close();
                        }catch(IOException e){
                        }
                    }

                    System.out.println("registered");
                    System.out.println("after"+adapter.isRegistrationEnabled());
       
                }
                else{
                    System.out.println("lego is off");

                }
                
            }
            // An absolute time ten seconds ahead. When it fires, the runnable puts this task back
            // on the HostResources queue, so polls repeat about every ten seconds plus the run's
            // own time.
            long delay = System.currentTimeMillis() + 1000*10;
	    HostResources.getInstance().scheduleTask(delay, new Runnable() {
		    public void run() {
			HostResources.getInstance().addTask(MonitorRCXTask.this);
		    }});
            
        }
    }

  
    /**
     * Per-surrogate context passed to registerSurrogate. It holds the surrogate ID and at most one
     * keep-alive task.
     */
    class RCXInterconnectContextImpl implements RCXInterconnectContext {
        SurrogateID id;
        private boolean contextTerminated = false;
        private KeepAliveTask keepAliveTask;
      
        public void setSurrogateID(SurrogateID id)
        {
            this.id = id;
        }

        
        /**
         * Replaces any current keep-alive task: the old one is terminated and removed, and a new
         * one starts for a non-null handler, while a null handler just stops keep-alive. It throws
         * once the context is terminated. The HostResources calls run inside doPrivileged.
         */
        public synchronized void setKeepAliveHandler(final KeepAliveHandler handler)
        {
            if (contextTerminated) throw new IllegalStateException("Sorry, the surrogate'sinterconnect context hasbeen terminated.");
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        System.err.println("keepAlive action");
                        if (contextTerminated){
                            return null;
                        } 
                        if (keepAliveTask != null) {
                            keepAliveTask.terminate();
                            HostResources.getInstance().removeTask(keepAliveTask);
                            keepAliveTask = null;
                            System.err.println("keepAliveTask in action terminate");
                        }
                        if (handler != null) {
                            keepAliveTask  = new KeepAliveTask(RCXAdapterImpl.this, id, handler);
                            HostResources.getInstance().addTask(keepAliveTask);

                        }
                        return null;
                    }
                });
        }

        /**
         * Idempotent. When a keep-alive task exists, it is stopped and the surrogate is
         * deactivated on a separate HostResources task rather than on the caller's thread.
         */
        public synchronized void terminate()
        {
            if (contextTerminated){
                return;
            }
            System.err.println("intercontext is terminated");
            if (keepAliveTask != null) {
                System.err.println("terminate adapter");
                keepAliveTask.terminate();
		HostResources.getInstance().removeTask(keepAliveTask);
                keepAliveTask = null;
                HostResources.getInstance().addTask(new Tasks.IndependentTask() {
                        public void run() {
                            adapterContext.deactivateSurrogate(id);
                        }});
            }
            contextTerminated = true;
	}
    }

    /**
     * Calls the handler's keepAlive repeatedly, each call watched by a checker scheduled one
     * period later.
     */
    static class KeepAliveTask extends Tasks.IndependentTask
    {
        SurrogateID id;
        private KeepAliveHandler handler;
        private long callStartTime;//the time the most recent keepAlive() call was made
        long returnedCallCount;//how many keepAlive() calls have returned
        private WakeupManager.Ticket checkTaskTicket;//got when the checker was scheduled to ensure
        //that the keepAlive method returns in time
       
        boolean taskTerminated;//has this task been terminated?
        private final RCXAdapterImpl adapter;
        KeepAliveTask(RCXAdapterImpl adapter, SurrogateID id,  KeepAliveHandler handler)
        {
            this.adapter = adapter;
            this.id = id;
            this.handler = handler;
            returnedCallCount = 0;
            taskTerminated = false;
        }

        public synchronized void terminate()
        {
            if (taskTerminated) return;
            taskTerminated = true;
        }
  
        /**
         * Takes a snapshot of the returned-call count before the call and schedules a checker at
         * now plus the period. If the count has not grown by then, the call is still pending, and
         * the task is terminated, removed and cleaned up.
         */
        public void run()
        {
            if (taskTerminated) return;
     
            callStartTime = System.currentTimeMillis();
            final long keepAlivePeriod;
            keepAlivePeriod = adapter.curKeepAlivePeriod;
            final long oldReturnedCallCount = returnedCallCount;
            Runnable checker = new Runnable()
                {
                    public void run() {
                        HostResources.getInstance().addTask(new Tasks.IndependentTask() {
                                public void run() {
                                    if (taskTerminated) return;
                                    check();
                                }});
                    }
             
                    final void check() {		    		    
                        // Example: the snapshot is 3; a call that returns makes the count 4, so
                        // the check sees 4 > 3 and does nothing, and normally it has already been
                        // cancelled.
                        if (returnedCallCount <= oldReturnedCallCount) {
                            terminate();
                            HostResources.getInstance().removeTask(KeepAliveTask.this);
                            cleanup(new Exception("The keepAlive method of "+id+"did not return on time."));
                        }
                    }
                };

           
            checkTaskTicket = HostResources.getInstance().scheduleTask(System.currentTimeMillis() + keepAlivePeriod, checker);
            long callDuration;
            long wait;
        
            try{
                handler.keepAlive(keepAlivePeriod);
                returnedCallCount++;
                callDuration  = System.currentTimeMillis() - callStartTime;
                wait = keepAlivePeriod - callDuration;
                // Thread.interrupted clears the flag; on interrupt the run returns before the
                // checker is cancelled and without rescheduling.
                if (Thread.interrupted() ) return;
                HostResources.getInstance().cancelScheduledTask(checkTaskTicket);
                
                // A call that used up the whole period counts as failed even though it returned,
                // and goes to cleanup.
                if (wait <= 0) throw new Exception("The keepAlive method of "+id+"did not return on time.");
            }catch (Throwable t){
                cleanup(t);
                return;
            }
            
            // The next call waits the larger of half the remaining time and the remaining time
            // minus ten seconds. With a 60000 ms period and a 2000 ms call, wait is 58000, giving
            // max(29000, 48000) = 48000. A wait of 15000 gives max(7500, 5000) = 7500.
            long waitLessTenSeconds = wait - 1000*10;
           
            long next = Math.max(wait/2, waitLessTenSeconds);
            if (!taskTerminated) 
            {
                long delay = System.currentTimeMillis() + next;
                HostResources.getInstance().scheduleTask(delay, new Runnable() {
                        public void run() {
                            HostResources.getInstance().addTask(KeepAliveTask.this);
                        }});
            }
        }
     
        /**
         * Prints the stack trace only when com.sun.jini.madison.debug is set. It deactivates the
         * surrogate and removes its context under the adapter lock, then terminates that context
         * outside the lock.
         */
        final void cleanup(Throwable t){
            if (System.getProperty("com.sun.jini.madison.debug") != null) t.printStackTrace();
            adapter.adapterContext.deactivateSurrogate(id);
            RCXInterconnectContextImpl impl = null;
            synchronized(adapter) {
                impl = (RCXInterconnectContextImpl)adapter.interconnectContexts.remove(id);
            }
            if (impl != null) impl.terminate();
        }
    }
}
