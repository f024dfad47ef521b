/*
 * Checks the three ORB service classes end to end. Each test gives a service a ServiceRunner as
 * its context and calls the lifecycle methods directly instead of going through main. The
 * assertions observe side effects: MBean registration on the platform MBeanServer under
 * ServiceRunner's domain, threads found by name, the root POA manager's state, the static
 * ORBHolder, and system properties. Several of these are process-wide, so the tests clear the
 * properties they rely on before reading them.
 */
package com.hp.mwlabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.omg.PortableServer.POAManagerPackage.State.ACTIVE;
import static org.omg.PortableServer.POAManagerPackage.State.HOLDING;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.State;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.services.orb.ORBService;
import com.hp.mwlabs.arjuna.CSF.implementations.PropertyService.DOMImple;
import com.hp.mwlabs.as.services.corba.OrbService;
import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.services.orb.ORBServiceImpl;
import com.hp.mwlabs.services.orb.TeTORBServiceImpl;

import example.ServiceRunner;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManager;

/** The jobs of the three ORB services, each driven through the example's framework context. */
public class OrbServicesTest {
    /**
     * A relative path, so the tests must run from the project root, or the ServiceRunner
     * constructor throws.
     */
    private static final String CONFIG = "examples/orb-service.xml";
    private static final String ORB_CLASS_KEY = "org.omg.CORBA.ORBClass";
    /**
     * The tests assert that the ORB built from CONFIG reports this class name.
     */
    private static final String JACORB = "org.jacorb.orb.ORB";

    /**
     * This is the same server ServiceRunner.getAgent returns, so registrations made through the
     * context are visible here.
     */
    private final MBeanServer agent = ManagementFactory.getPlatformMBeanServer();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void orbServiceRunsTheOrbFromItsConfiguration() throws Exception {
        OrbService service = new OrbService();
        service.setServiceContext(new ServiceRunner(CONFIG));
        // No ORB exists before initialization.
        assertNull(service.getOrbReference());
        service.initializeService();
        // Builds "orbExample:<key>=orb", with the key taken from OrbService.CLASS.
        ObjectName name = new ObjectName(ServiceRunner.EMBEDDOR, OrbService.CLASS, ServiceRunner.FULL_NAME);
        assertTrue(agent.isRegistered(name));
        assertEquals(JACORB, service.getOrbClassName());
        assertNotNull(service.getOrbReference().resolve_initial_references("NameService"));

        service.startService();
        // Starting must leave a live thread with exactly this name.
        Thread loop = liveThread("OrbEventLoop");
        assertNotNull(loop);
        service.stopService();
        // Stopping must end the event loop within the ten seconds assertEnds allows.
        assertEnds(loop);
        service.destroyService();
        assertNull(service.getOrbReference());
        assertFalse(agent.isRegistered(name));
    }

    @Test
    public void orbServiceRunsAFullOrbWithSystemDefaults() throws Exception {
        OrbService service = new OrbService();
        service.setServiceContext(new ServiceRunner(null));
        service.initializeService();
        // An ORB made from configured properties leaves its class in the system properties.
        System.clearProperty(ORB_CLASS_KEY);
        // With the property cleared, the service returns this fixed message rather than throwing.
        // The next lines show the name is read from the system property at each call.
        assertEquals("Cannot determine ORB name.", service.getOrbClassName());
        System.setProperty(ORB_CLASS_KEY, JACORB);
        try {
            assertEquals(JACORB, service.getOrbClassName());
        } finally {
            // Cleared in finally so that a failed assertion does not leave the property set for
            // later tests.
            System.clearProperty(ORB_CLASS_KEY);
        }

        service.startService();
        Thread loop = liveThread("OrbEventLoop");
        service.stopService();
        assertEnds(loop);
        service.destroyService();
    }

    @Test
    public void orbServiceImplControlsRequestDelivery() throws Exception {
        runControllingRequestDelivery(new ORBServiceImpl());
    }

    @Test
    public void tetOrbServiceImplControlsRequestDeliveryThroughOrbCommon() throws Exception {
        // Cleared first, so the assertion below can only see a value that TeTORBServiceImpl set
        // during this run.
        System.clearProperty("PROPERTY_MANAGER_IMPLEMENTATION");
        runControllingRequestDelivery(new TeTORBServiceImpl());
        assertEquals(DOMImple.class.getName(), System.getProperty("PROPERTY_MANAGER_IMPLEMENTATION"));
    }

    @Test
    public void anOrbThatCannotBeCreatedFailsInitialization() throws Exception {
        File config = folder.newFile("missing-orb-class.xml");
        // The ORB class key names a class that does not exist, so creating the ORB must fail.
        Files.writeString(config.toPath(),
                "<c><properties><property name='" + ORB_CLASS_KEY + "' value='no.such.Orb'/></properties></c>");
        // All three services read the same file, but each gets its own fresh ServiceRunner.
        for (Service service : new Service[] {new OrbService(), new ORBServiceImpl(), new TeTORBServiceImpl()}) {
            service.setServiceContext(new ServiceRunner(config.getPath()));
            try {
                service.initializeService();
                fail(service.getClass().getName() + " initialized without an ORB");
            } catch (ServiceException ex) {
                // The service must wrap CORBA's INITIALIZE as the cause. An unwrapped INITIALIZE
                // is unchecked, would escape the catch, and would error the test.
                assertTrue(ex.getCause() instanceof INITIALIZE);
            }
        }
    }

    /** ORBServiceImpl and TeTORBServiceImpl: holding after init, active when started, held when stopped. */
    private void runControllingRequestDelivery(Service service) throws Exception {
        // Kept in a local variable so the test can set the state itself further down.
        ServiceRunner context = new ServiceRunner(CONFIG);
        service.setServiceContext(context);
        service.initializeService();
        ORBService view = (ORBService) service;
        ORB orb = view.getORBReference();
        // The service must publish its ORB in the process-wide holder.
        assertSame(orb, ORBHolder.getORB());
        assertEquals(JACORB, view.getORBClassName());
        // These two classes register under the key "name", not OrbService.CLASS.
        ObjectName name = new ObjectName(ServiceRunner.EMBEDDOR, "name", ServiceRunner.FULL_NAME);
        assertTrue(agent.isRegistered(name));
        // Unlike OrbService's loop, this one must already be running after initialization, and its
        // name is capitalized differently.
        Thread loop = liveThread("ORBEventLoop");
        assertNotNull(loop);

        POAManager manager = POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager();
        // Holding means the POA manager queues requests without delivering them until start
        // activates it.
        assertEquals(HOLDING, manager.get_state());
        ((Animatable) service).startService();
        assertEquals(ACTIVE, manager.get_state());
        context.setState(State.STARTED);
        // The service reports whatever state its context holds, here the one set just above.
        assertEquals(State.STARTED, ((StateProvider) service).getState());
        ((Animatable) service).stopService();
        assertEquals(HOLDING, manager.get_state());

        service.destroyService();
        // For these classes the loop ends only on destroy; stop just puts the manager back into
        // holding.
        assertEnds(loop);
        assertNull(view.getORBReference());
        assertFalse(agent.isRegistered(name));
    }

    /**
     * Scans only live threads and returns the first match, or null. A same-named thread still
     * alive from an earlier test could be picked up instead.
     */
    private static Thread liveThread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals(name))
                return thread;
        return null;
    }

    private static void assertEnds(Thread thread) throws InterruptedException {
        // The join is capped, so a loop that never ends fails the test instead of hanging it. A
        // null thread throws NullPointerException here.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
