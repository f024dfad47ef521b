/*
 * Runs one service class through its whole lifecycle from the console. The runner itself acts as
 * the context, kernel, configuration and state provider that the service asks for. main builds the
 * runner from an optional configuration path and creates the service by reflection. It then calls
 * setServiceContext, initializeService and startService, waits for Enter, and calls stopService
 * and destroyService. After each step it records the matching state, and it prints a report once
 * after start and once after destroy. A ServiceException from any step prints its message and
 * cause and ends the process with status 1.
 */
package example;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.State;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.services.orb.ORBService;
import com.hp.mwlabs.as.services.corba.OrbServiceClientView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The start: plays the service framework's part for one ORB service and is the context it hands
 * that service. Arguments: the service's class name, and optionally its XML configuration file;
 * without one the document is empty, which the services read as "use system defaults".
 */
public class ServiceRunner implements ServiceContext, StateProvider, Kernel, Configuration {
    /**
     * report queries every MBean under this domain, and the tests build their ObjectNames from it
     * and FULL_NAME.
     */
    public static final String EMBEDDOR = "orbExample";
    public static final String FULL_NAME = "orb";

    private final Document m_document;
    private State m_state;

    public ServiceRunner(String configurationPath) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // A null path gives an empty document with no root element. A file that is missing or
        // malformed throws out of the constructor before any service exists.
        m_document = configurationPath == null ? builder.newDocument() : builder.parse(new File(configurationPath));
    }

    /**
     * Returns the runner itself, not a copy, so every caller shares one Document and sees any
     * edits made to it.
     */
    public Configuration cloneConfiguration() {
        return this;
    }

    public Document getDocument() {
        return m_document;
    }

    public Thread createThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }

    public Kernel getKernel() {
        return this;
    }

    public String getEmbeddorName() {
        return EMBEDDOR;
    }

    public String getFullName() {
        return FULL_NAME;
    }

    public Object getAgent() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Stays null until setState is first called, so before initialization there is no state.
     */
    public State getState() {
        return m_state;
    }

    public void setState(State state) {
        m_state = state;
    }

    public static void main(String[] args) throws Exception {
        // With no arguments, args[0] below throws ArrayIndexOutOfBoundsException before anything
        // is created.
        ServiceRunner context = new ServiceRunner(args.length > 1 ? args[1] : null);
        // The class needs a constructor with no arguments and must implement Service, or the cast
        // fails.
        Service service = (Service) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        try {
            service.setServiceContext(context);
            service.initializeService();
            // Each state is recorded only after its step returns, so a failing step leaves the
            // previous state in place.
            context.setState(State.INITIALIZED);
            ((Animatable) service).startService();
            context.setState(State.STARTED);
            context.report(service);

            System.out.println("Press Enter to stop.");
            // Blocks until a line arrives. At end of input readLine returns null, and stopping
            // follows at once.
            new BufferedReader(new InputStreamReader(System.in)).readLine();
            ((Animatable) service).stopService();
            context.setState(State.STOPPED);
            service.destroyService();
            context.setState(State.DESTROYED);
            context.report(service);
        } catch (ServiceException ex) {
            // Only ServiceException is caught. A ClassCastException, for example from a service
            // that is not Animatable, leaves main uncaught.
            System.out.println("ServiceException: " + ex.getMessage() + "; cause: " + ex.getCause());
            System.exit(1);
        }
    }

    /**
     * A service that is not an ORBService is cast to OrbServiceClientView, so one that implements
     * neither interface throws ClassCastException.
     */
    private void report(Object service) throws Exception {
        if (service instanceof ORBService) {
            System.out.println("ORB reference: " + ((ORBService) service).getORBReference());
            System.out.println("ORB class name: " + ((ORBService) service).getORBClassName());
        } else {
            System.out.println("ORB reference: " + ((OrbServiceClientView) service).getOrbReference());
            System.out.println("ORB class name: " + ((OrbServiceClientView) service).getOrbClassName());
        }
        if (service instanceof StateProvider)
            System.out.println("State: " + ((StateProvider) service).getState());
        // The pattern "orbExample:*" with a null query lists every MBean in the domain, so the
        // second report shows whether destroy unregistered the service.
        System.out.println("MBeans: " + ((MBeanServer) getAgent()).queryNames(new ObjectName(EMBEDDOR + ":*"), null));
    }
}
