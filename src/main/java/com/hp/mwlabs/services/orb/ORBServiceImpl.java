package com.hp.mwlabs.services.orb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.State;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.services.orb.ORBService;
import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.util.Properties;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Initialization starts the ORB event loop and obtains the root POA manager. Start and stop only
 * activate or hold that manager, and destroyService shuts down the ORB itself.
 */
public class ORBServiceImpl implements ORBService, Service, Animatable, StateProvider
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an ORBServiceImpl instance. The ORB is not initialized until
     * the initializeService callback method is called during service lifecycle.
     */
    public ORBServiceImpl() {
        m_orb = null;                          // will set in initialize
        m_rootPOAManager = null;       // will set in initialize
        m_args = null;                          // will set in initialize
        // Stays null when the configuration has no root element. ORB.init accepts null for both
        // arguments and properties.
        m_props = null;                          // will set in initialize
        m_context = null;                          // set by setServiceContext()
        m_config = null;                          // set by initializeService()

        // Any methods called before setServiceContext() should be
        // able to get to logging services, so just to be safe,
        // initialize the logger alias here.
        m_logger = LogChannelFactory.getChannel().getLogger();
    }

    //--------------------------------------------------------------------------
    //
    // Operations from ServiceLifecycle
    //
    //--------------------------------------------------------------------------

    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    public void initializeService()
            throws ServiceException {
        // Get the configuration document from the context.
        m_config = m_context.cloneConfiguration();
        // setServiceContext must have run first, because m_context is dereferenced here without a
        // check.
        Document document = m_config.getDocument();

        // OK, so parse out the args and properties.
        if (null != document.getDocumentElement()) {
            // Extract the args.
            m_args = parseArguments(document);
            // Extract the props.
            m_props = parseProperties(document);
            // Ready to init the orb.
            m_logger.info("orbServiceConfiguredFromXMLDocument");
        } else
            // No configuration document. Use system settings.
            m_logger.info("orbServiceConfiguredFromSystemDefaults");

        try
        {
            // When m_args and m_props are null, the ORB class and settings come from system
            // properties and defaults only.
            m_orb = ORB.init(m_args, m_props);
        }
        catch (Exception ex) {
            m_logger.error("couldNotInitializeORB", ex);
            throw new ServiceException(CLASS, "couldNotInitializeORB", ex);
        }

        if (m_orb == null) {
            m_logger.error("orbNull");
            throw new ServiceException(CLASS, "orbNull");
        }

        // Spawn the ORB's event loop thread using the context's createThread() method.
        ORBServiceImplEventLoopThread runnable = new ORBServiceImplEventLoopThread(m_orb);
        // The event loop starts before the root POA manager is obtained. It dispatches no requests
        // to the root POA until startService activates the manager, which begins in the holding
        // state.
        Thread thread = m_context.createThread(runnable, "ORBEventLoop");
        thread.start();

        // The root POA manager is used to start and stop request processing.
        try {
            // The event loop thread has already started, so a failure here shuts the ORB down
            // before it is thrown, which ends that thread.
            m_rootPOAManager = POAHelper.narrow(m_orb.resolve_initial_references("RootPOA")).the_POAManager();
        } catch (Exception ex) {
            m_logger.error("couldNotObtainRootPOAManager", ex);
            m_orb.shutdown(true);
            throw new ServiceException(CLASS, "couldNotObtainRootPOAManager", ex);
        }

        // Publish the ORB through ORBHolder; a missing ORBHolder class is only logged.
        try {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. It is
            // only logged, while any other failure aborts initialization.
            ORBHolder.setORB(m_orb);
        } catch (java.lang.NoClassDefFoundError ex) {
            m_logger.warn("couldNotSetORBHolder", ex);
        } catch (Exception ex) {
            m_logger.warn("couldNotSetORBHolder", ex);
            throw new ServiceException(CLASS, "couldNotSetORBHolder", ex);
        }

        // Now, set up the MBean stuff.
        setupMBean();
    }

    public void startService() {
        // Fire up the orb's root poa manager (and thus the ORB itself).
        try {
            // Failures are only logged, so the service reports itself started even if the POA
            // manager is not active.
            m_rootPOAManager.activate();
        } catch (Throwable ex) {
            m_logger.warn("rootPOAManagerActivateFailed", ex);
        }
    }

    public void stopService() {
        // Put the root poa manager into the holding state, waiting until all
        // calls are finished.
        try {
            // Passing true waits for requests already in progress. New requests are held rather
            // than rejected, and a later activate() resumes them.
            m_rootPOAManager.hold_requests(true);
        } catch (Throwable ex) {
            m_logger.warn("rootPOAManagerHoldRequestsFailed", ex);
        }
    }

    public void destroyService()
            throws ServiceException {
        // Shutdown failures are logged so that destroy() is still attempted. Any destroy failure
        // is logged, and the finally block always clears the ORB and unregisters the MBean. A null
        // ORB ends up here as a caught NullPointerException.
        try {
            // Shutdown the ORB. This will wait until all calls are finished.
            try {
                // Waits for pending calls, and makes run() return on the event loop thread.
                m_orb.shutdown(true);
            } catch (Throwable ex) {
                m_logger.warn("orbShutdownFailed", ex);
            }

            // Destroy the ORB.
            m_orb.destroy();
        }
        catch (Throwable ex) {
            m_logger.warn("orbDestroyFailed", ex);
        }
        finally {
            // Release the ORB.
            m_orb = null;
            // Destroy the MBean.
            tearDownMBean();
        }

        return;
    }

    //--------------------------------------------------------------------------
    //
    // Operations from StateProvider
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the state of the ORB Service Implementation.
     * @return The instance of the ORB State.
     */

    public State getState() {
        // Delegates to the context. A ClassCastException follows if the context does not implement
        // StateProvider.
        return ((StateProvider) m_context).getState();
    }

    //--------------------------------------------------------------------------
    //
    // Operations from ORBService
    //
    //--------------------------------------------------------------------------

    /**
     * Gets a reference to the ORB. This is the client view method that
     * accesses the ORB instance being managed by the service implementation.
     * @return The reference to the ORB.
     */
    public ORB getORBReference() {
        // Returns null before initializeService succeeds and after destroyService.
        m_logger.debug("returningORB",
                m_orb == null ? "NULL" : m_orb.toString());

        return m_orb;
    }

    /**
     * This method returns the class name of the ORB, taken from the
     * configured properties or else from the system properties.
     *
     * @return The classname of the ORB, or a message if it cannot be determined.
     */
    public String getORBClassName() {
        // m_props is null when no configuration document was given, hence the extra check. A
        // descriptive message is returned instead of null.
        String className = null;

        // First check the properties of the config.
        if (m_props != null)
            if ((className = m_props.getProperty(ORB_CLASS_KEY)) != null)
                return className;

        // Couldn't get it from the config, so check system props.
        if ((className = System.getProperties().getProperty(ORB_CLASS_KEY))
                != null)
            return className;

        m_logger.warn("cannotDetermineORBName");

        return "Cannot determine ORB name.";
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Sets up the MBean.
     * Called only from initializeService().
     */
    protected void setupMBean()
            throws ServiceException {
        // The name has the form "<embeddorName>:name=<fullName>", keyed by NAME rather than by the
        // class name. tearDownMBean must rebuild it identically. Failures are only logged.
        ObjectName objectName = null;
        ExtendedModelMBean resource = null;

        try {
            objectName = new ObjectName(m_context.getKernel().getEmbeddorName(),
                    NAME,
                    m_context.getFullName());
            resource = new ExtendedModelMBean(this);
            ((MBeanServer) m_context.getAgent()).registerMBean(resource, objectName);
        }
        catch (Throwable ex) {
            m_logger.warn("couldNotSetupMBean", ex);
        }
        return;
    }

    /**
     * Tears down the MBean.
     * Called only from destroyService().
     */
    protected void tearDownMBean()
            throws ServiceException {
        ObjectName objectName = null;

        try {
            // Must match the name built in setupMBean, because the registered name is not kept.
            objectName = new ObjectName(m_context.getKernel().getEmbeddorName(),
                    NAME,
                    m_context.getFullName());

            ((MBeanServer) m_context.getAgent()).unregisterMBean(objectName);
        }
        catch (Throwable ex) {
            // Logged but not rethrown, so destroyService still completes.
            m_logger.error("couldNotTearDownMBean", ex);
        }
        return;
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Parse the configuration's argument elements looking for an arguments list and
     * creates the array of ORB arguments.
     *
     * @param document Configuration for this service.
     *
     * @return String array for name/value pairs that are ORB parameters.
     */
    private String[] parseArguments(Document document) {
        // Only the first <arguments> element is used, and nested <argument> elements at any depth
        // are included. Each one adds its name and then its value, so one argument gives a
        // two-element array. With no <arguments> element the result is an empty array.
        Vector v = new Vector();

        NodeList argumentsList = document.getElementsByTagName("arguments");
        if (argumentsList.getLength() != 0) {
            Node node = argumentsList.item(0);
            m_logger.debug("initialArgumentsFromXML", node);
            NodeList argumentList = ((Element) node).getElementsByTagName("argument");
            int requests = argumentList.getLength();

            Element arg = null;
            String name = null;
            String value = null;

            // Loop through the nodelist and extract the arguments, placing
            // them into the Vector.
            for (int i = 0; i < requests; i++) {
                // <argument name="-ORBPool" value="1 thread 10 busy 20 idle 30 total"/>
                arg = (Element) argumentList.item(i);
                name = arg.getAttribute(NAME);  // -ORBPool
                value = arg.getAttribute(VALUE); // 1 thread 10 busy 20 idle 30 total
                v.add(name);
                v.add(value);
            }
        }

        // Build the String array from the Vector.
        String[] args = (String[]) v.toArray(new String[v.size()]);

        return args;
    }

    /**
     * Parse the properties element; each property element found is added
     * to the property list.
     *
     * @param document Configuration for this service.
     *
     * @return Properties object representing the array of properties parsed.
     */
    private Properties parseProperties(Document document) {
        // A new Properties is built on each call. A repeated name keeps its last value, and a
        // missing attribute is stored as an empty string.
        Properties p = new Properties();

        NodeList propertyList = document.getElementsByTagName("properties");
        if (propertyList.getLength() != 0) {
            Node node = propertyList.item(0);
            m_logger.debug("initialPropertiesFromXML", node);
            NodeList properties = ((Element) node).getElementsByTagName("property");
            Element prop = null;

            String name = null;
            String value = null;

            int requests = properties.getLength();
            for (int i = 0; i < requests; i++) {
                // <properties><property name="org.omg.CORBA.ORBClass" value="com.hp...." /></properties>
                prop = (Element) properties.item(i);
                name = prop.getAttribute(NAME);
                value = prop.getAttribute(VALUE);
                p.setProperty(name, value);
            }
        }

        return p;
    }

    //--------------------------------------------------------------------------
    //
    // Private Data Members
    //
    //--------------------------------------------------------------------------

    /**
     * The ORB instance. Its lifecycle is bounded by the lifecycle of the
     * service instance that manages it.
     */
    protected ORB m_orb;

    /**
     * A reference to the POA manager for the Root POA.
     */
    protected POAManager m_rootPOAManager;

    /**
     * Initialization arguments for the call to ORB.init().
     */
    protected String[] m_args;

    /**
     * Initialization properties for the call to ORB.init().
     */
    protected java.util.Properties m_props;

    /**
     * The private data member for the service context.
     */
    private ServiceContext m_context;

    /**
     * The private data member for the service configuration.
     */
    private Configuration m_config;

    /**
     * The private data member for the logger.
     */
    private Logger m_logger;

    //--------------------------------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------------------------------

    /**
     * The constant value for the service class.
     */
    public final static String CLASS = ORBServiceImpl.class.getName();

    /**
     * Property name for ORB class name
     */
    protected static final String ORB_CLASS_KEY = "org.omg.CORBA.ORBClass";

    ////////////////////////////////////////////////////////
    // XML tags for orb config file
    ////////////////////////////////////////////////////////

    protected static final String NAME = "name";
    protected static final String VALUE = "value";
}
