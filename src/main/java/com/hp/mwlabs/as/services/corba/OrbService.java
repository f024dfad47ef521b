package com.hp.mwlabs.as.services.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.util.Properties;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main ORB service implementation.
 */
public class OrbService
        implements OrbServiceClientView, Service, Animatable {
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an OrbService instance. The ORB is not initialized until the
     * initializeService callback method is called during service lifecycle.
     */
    public OrbService() {
        m_orb = null;
        // Never null, so getOrbClassName reads it without a check. Entries added by
        // parseProperties are never cleared.
        m_props = new Properties();   // the properties bag for orb.init()
        m_context = null;    // set by setServiceContext()
        m_config = null;    // set by initializeService()

        // Any methods called before setServiceContext() should be 
        // able to get to logging services, so just to be safe,
        // initialize the logger alias here.
        m_logger = LogChannelFactory.getChannel().getLogger();
    }

    //--------------------------------------------------------------------------
    //
    // From ServiceLifecycle
    //
    //--------------------------------------------------------------------------

    /**
     * Sets the service context. Called by CSF as part of the service
     * initialization cycle.
     *
     * @param context The context for the service.
     */
    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    /**
     * Initializes the service. Called by CSF as part of the service
     * initialization cycle.
     * We do the following:
     * <ol>
     * <li>Determine from the configuration document whether optional parameters
     *     for orb.init() were provided.
     * <li>Init the ORB.
     * <li>Register the MBean.
     * </ol>
     */
    public void initializeService()
            throws ServiceException {
        // Get the configuration properties.
        m_config = m_context.cloneConfiguration();
        // setServiceContext must have run first, because m_context is dereferenced here without a
        // check.
        Document document = m_config.getDocument();

        // If the configuration document has a root element, we will extract
        // the configuration from it.
        if (null != document.getDocumentElement())
            initOrbWithConfig(document);
            // Otherwise, use the system defaults.
        else {
            // Null arguments and properties give a full ORB from system properties and defaults.
            // m_props stays empty on this path, so getOrbClassName falls back to system properties.
            try {
                m_orb = ORB.init((String[]) null, null);
            }
            catch (Exception ex) {
                m_logger.error("couldNotInitializeORB", ex);
                throw new ServiceException(CLASS, "couldNotInitializeOrb", ex);
            }

            // The lifecycle methods dereference m_orb without checking it, so initialization must
            // not finish with a null ORB.
            if (m_orb == null) {
                m_logger.error("orbNull");
                throw new ServiceException(CLASS, "orbNull");
            }
        }

        // Load the MBean.
        setupMBean();
    }

    /**
     * Starts the service. Called by CSF as part of the service initialization
     * cycle. The implementation spawns a thread that calls orb.run() to pass
     * control to the ORB.
     */
    public void startService() {
        // Spawn a thread to pass control to the ORB (asynchronous).
        OrbServiceEventLoopThread runnable =
                new OrbServiceEventLoopThread(m_orb);
        // orb.run() blocks until the ORB shuts down, so it runs on a thread created through the
        // context and startService returns at once. stopService's shutdown(true) is what lets that
        // thread end.
        Thread thread = m_context.createThread(runnable, "OrbEventLoop");
        thread.start();
    }

    /**
     * Stops the service. Called by CSF as part of the service shutdown
     * cycle. The implementation calls orb.shutdown(true) to release control
     * from the ORB, which may then be destroyed.
     */
    public void stopService() {
        // Ask the ORB to shut down and wait until completion (wait="true").
        m_orb.shutdown(true);
    }

    /**
     * Destroys the service. Called by CSF as part of the service shutdown
     * cycle. We do the following:
     * <ol>
     * <li>Call destroy on the ORB.
     * <li>Null out ORB reference.
     * <li>Tear down the MBean.
     * </ol>
     */
    public void destroyService()
            throws ServiceException {
        // Destroy failures are only logged, so the finally block always clears the ORB and
        // unregisters the MBean. If the ORB was never created, the NullPointerException is caught
        // here too.
        try {
            m_orb.destroy();
        }
        catch (Throwable ex) {
            m_logger.warn("orbDestroyFailed", ex);
        }
        finally {
            m_orb = null;
            tearDownMBean();
        }
        return;
    }

    //--------------------------------------------------------------------------
    //
    // Service-Specific Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Gets a reference to the ORB. This is the client view method that
     * gives access to the ORB instance being managed by the service implementation.
     *
     * @return The reference to the ORB.
     */
    public ORB getOrbReference() {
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
    public String getOrbClassName() {
        // Configured properties take priority over system properties. A descriptive message is
        // returned instead of null, so a non-null result does not prove a class name was found.
        String className = null;

        // First check the properties of the config.
        if ((className = m_props.getProperty(ORB_CLASS_KEY)) != null)
            return className;

        // Couldn't get it from the config, so check system props.
        if ((className = System.getProperties().getProperty(ORB_CLASS_KEY))
                != null)
            return className;

        m_logger.warn("cannotDetermineORBName");

        return "Cannot determine ORB name.";
    }

    /**
     * Sets up the MBean.
     * Called only from initializeService().
     */
    protected void setupMBean()
            throws ServiceException {
        // Any failure is logged and swallowed, so the service still initializes without a
        // registered MBean.
        ObjectName objectName = null;
        ExtendedModelMBean resource = null;

        try {
            // The resulting name has the form "<embeddorName>:<CLASS>=<fullName>". tearDownMBean
            // must build exactly the same name or unregistration fails.
            objectName = new ObjectName(
                    m_context.getKernel().getEmbeddorName(),
                    CLASS,
                    m_context.getFullName());
            resource = new ExtendedModelMBean(this);
            ((MBeanServer) m_context.getAgent()).registerMBean(resource,
                    objectName);
        } catch (Throwable ex) {
            m_logger.warn("cannotSetupMBean", ex);
        }
        return;
    }

    /**
     * Tears down the MBean.
     * Called only from destroyService().
     */
    protected void tearDownMBean()
            throws ServiceException {
        // Rebuilds the name from setupMBean, because the registered name is not kept in a field.
        ObjectName objectName = null;

        try {
            objectName = new ObjectName(
                    m_context.getKernel().getEmbeddorName(),
                    CLASS,
                    m_context.getFullName());

            ((MBeanServer) m_context.getAgent()).unregisterMBean(objectName);
        } catch (Throwable ex) {
            // Logged but not rethrown, so destroyService still completes.
            m_logger.error("cannotTearDownMBean", ex);
        }
        return;
    }

    /**
     * Extracts the parameter values from the XML document and initializes
     * the ORB by calling orb.init(), with those parameters.
     */
    protected void initOrbWithConfig(Document document)
            throws ServiceException {
        // Find the values and then call the orb.
        try {
            // Must run before ORB.init, which reads m_props at the time of the call.
            parseProperties(document);
            // This path does not log the failure itself; the wrapped cause travels in the
            // ServiceException.
            m_orb = ORB.init(parseArguments(document), m_props);
        }
        catch (Exception ex) {
            throw new ServiceException(CLASS, "couldNotInitializeORBWithXML", ex);
        }

        // Same guard as on the default path, with a message key that tells the XML case apart.
        if (m_orb == null)
            throw new ServiceException(CLASS, "orbNullFromXML");
    }

    /**
     * Parse the configuration's argument elements looking for an arguments list and
     * creates the array of ORB arguments.
     */
    // IN:  Configuration document for this service.
    // OUT: String Array for name/value pairs that are ORB parameters
    private String[] parseArguments(Document document) {
        // Only the first <arguments> element in document order is used. Each <argument> adds two
        // entries, name then value. For example, name="-ORBPool" value="1 thread 10 busy" gives
        // {"-ORBPool", "1 thread 10 busy"}; the value stays one element even though it contains
        // spaces. A missing attribute yields an empty string.
        Vector<String> v = new Vector<String>();

        NodeList argumentsList = document.getElementsByTagName("arguments");
        if (argumentsList.getLength() != 0) {
            Node node = argumentsList.item(0);
            m_logger.debug("initialArgumentsFromXML", node);
            // Matches <argument> descendants at any depth, not only direct children.
            NodeList argumentList = ((Element) node).getElementsByTagName("argument");
            int requests = argumentList.getLength();
            String name = null;
            String value = null;

            for (int i = 0; i < requests; i++) {
                // <argument name="-ORBPool" value="1 thread 10 busy 20 idle 30 total"/>
                Element arg = (Element) argumentList.item(i);
                name = arg.getAttribute(NAME);  // -ORBPool
                value = arg.getAttribute(VALUE); // 1 thread 10 busy 20 idle 30 total
                v.add(name);
                v.add(value);
            }
        }

        // Build the String array from the Vector for .init.
        String[] args = new String[v.size()];
        // With no <arguments> element the result is an empty array, not null.
        for (int i = 0; i < args.length; i++)
            args[i] = v.elementAt(i);

        return args;
    }

    /**
     * Parse the property elements looking for orb.init() properties.
     */
    private void parseProperties(Document document) {
        // Only the first <properties> element is read. A repeated property name keeps the last
        // value, and a missing attribute is stored as an empty string.
        NodeList propertyList = document.getElementsByTagName("properties");
        if (propertyList.getLength() != 0) {
            Node node = propertyList.item(0);
            m_logger.debug("initialPropertiesFromXML", node);
            NodeList properties = ((Element) node).getElementsByTagName("property");
            String name = null;
            String value = null;

            int requests = properties.getLength();
            for (int i = 0; i < requests; i++) {
                // <properties><property name="org.omg.CORBA.ORBClass" value="com.hp...." /></properties>
                Element property = (Element) properties.item(i);
                name = property.getAttribute(NAME);
                value = property.getAttribute(VALUE);
                m_props.setProperty(name, value);
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // Instance Data
    //
    //--------------------------------------------------------------------------

    /**
     * The ORB instance. Its lifecycle is bounded by the lifecycle of the
     * service instance that manages it.
     */
    protected ORB m_orb;

    /**
     * Support structure that is used when calling orb.init()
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

    /**
     * The constant value for the service class.
     */
    public final static String CLASS = OrbService.class.getName();

    //----------------------------------------
    // Property name for ORB class name
    //----------------------------------------
    protected static final String ORB_CLASS_KEY = "org.omg.CORBA.ORBClass";

    //----------------------------------------
    // XML tags for orb config file
    //----------------------------------------
    protected static final String NAME = "name";
    protected static final String VALUE = "value";
}
