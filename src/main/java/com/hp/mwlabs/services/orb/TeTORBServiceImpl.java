/*
 * Runs a CORBA ORB as a managed service. initializeService reads ORB arguments and properties from
 * the configuration document, initialises the ORB, starts its event loop on a separate thread,
 * initialises the object adapter and leaves the root POA manager holding requests. startService
 * and stopService then switch the root POA manager between active and holding. destroyService
 * shuts down the adapter and the ORB and unregisters the MBean registered at the end of
 * initialisation. The lifecycle methods share state through the fields, so initializeService must
 * succeed before the others are useful.
 */
package com.hp.mwlabs.services.orb;

import com.arjuna.OrbCommon.OAInterface;
import com.arjuna.OrbCommon.ORBInterface;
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
import com.hp.mwlabs.arjuna.CSF.implementations.PropertyService.DOMImple;
import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.util.Properties;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TeTORBServiceImpl implements ORBService, Service, Animatable, StateProvider
{
    public TeTORBServiceImpl()
    {
        m_orb = null;
        m_rootPOAManager = null;
        m_args = null;
        m_props = null;
        m_context = null;
        m_config = null;
        m_logger = LogChannelFactory.getChannel().getLogger();
    }

    /**
     * Must be called before initializeService, which dereferences the context straight away.
     */
    public void setServiceContext(ServiceContext serviceContext)
    {
        m_context = serviceContext;
    }

    public void initializeService()
        throws ServiceException
    {
        // Set before the ORB and OA are initialised below. If DOMImple cannot be loaded,
        // NoClassDefFoundError is thrown out of this method.
        System.setProperty("PROPERTY_MANAGER_IMPLEMENTATION", DOMImple.class.getName());
        m_config = m_context.cloneConfiguration();
        Document doc = m_config.getDocument();
        // With no root element, m_args and m_props stay null and initORB receives nulls, so the
        // ORB uses its defaults.
        if(doc.getDocumentElement() != null)
        {
            m_args = parseArguments(doc);
            m_props = parseProperties(doc);
            m_logger.info("orbServiceConfiguredFromXMLDocument");
        } else
        {
            m_logger.info("orbServiceConfiguredFromSystemDefaults");
        }
        try
        {
            ORBInterface.initORB(m_args, m_props);
            m_orb = ORBInterface.orb();
        }
        catch(Exception e)
        {
            m_logger.error("couldNotInitializeORB", e);
            throw new ServiceException(CLASS, "couldNotInitializeORB", e);
        }
        if(m_orb == null)
        {
            m_logger.error("orbNull");
            throw new ServiceException(CLASS, "orbNull");
        }
        // orb.run blocks, so it runs on a thread created by the context while initialisation
        // carries on here.
        TeTORBServiceImplEventLoopThread eventLoopR = new TeTORBServiceImplEventLoopThread(m_orb);
        Thread eventLoopT = m_context.createThread(eventLoopR, "ORBEventLoop");
        eventLoopT.start();
        try
        {
            OAInterface.initOA();
        }
        catch(Exception e)
        {
            ORBInterface.shutdownORB();
            throw new ServiceException(CLASS, "couldNotInitializeOA", e);
        }
        try
        {
            m_rootPOAManager = OAInterface.rootPoa().the_POAManager();
        }
        catch(Exception e)
        {
            m_logger.error("couldNotObtainRootPOAManager", e);
            ORBInterface.shutdownORB();
            throw new ServiceException(CLASS, "couldNotObtainRootPOAManager", e);
        }
        try
        {
            // Passing true waits for requests already in progress to finish; new requests queue
            // until startService activates the manager.
            m_rootPOAManager.hold_requests(true);
        }
        catch(Exception e)
        {
            m_logger.warn("couldNotStopRootPOAManager", e);
            ORBInterface.shutdownORB();
            throw new ServiceException(CLASS, "couldNotStopRootPOAManager", e);
        }
        try
        {
            // A NoClassDefFoundError is only logged and initialisation continues without the
            // holder, while any other Exception fails initialisation.
            ORBHolder.setORB(m_orb);
        }
        catch(NoClassDefFoundError ncdfe)
        {
            m_logger.warn("couldNotSetORBHolder", ncdfe);
        }
        catch(Exception e)
        {
            m_logger.warn("couldNotSetORBHolder", e);
            throw new ServiceException(CLASS, "couldNotSetORBHolder", e);
        }
        // setupMBean logs and swallows every failure, so it never aborts initialisation.
        setupMBean();
    }

    public void startService()
    {
        try
        {
            // A failure, including a null manager when initialisation did not run, is only logged,
            // so this method never throws.
            m_rootPOAManager.activate();
        }
        catch(Throwable t)
        {
            m_logger.warn("rootPOAManagerActivateFailed", t);
        }
    }

    public void stopService()
    {
        try
        {
            m_rootPOAManager.hold_requests(true);
        }
        catch(Throwable t)
        {
            m_logger.warn("rootPOAManagerHoldRequestsFailed", t);
        }
    }

    public void destroyService()
        throws ServiceException
    {
        // Each shutdown step logs its own failure so the next step still runs; a failing
        // destroyORB is logged and returns, and the finally block always clears m_orb, so
        // getORBReference returns null afterwards.
        try
        {
            try
            {
                OAInterface.shutdownOA();
            }
            catch(Throwable t)
            {
                m_logger.warn("oaShutdownFailed", t);
            }
            try
            {
                ORBInterface.shutdownORB();
            }
            catch(Throwable t)
            {
                m_logger.warn("orbShutdownFailed", t);
            }
            ORBInterface.destroyORB();
        }
        catch(Throwable t)
        {
            m_logger.warn("orbDestroyFailed", t);
            return;
        }
        finally
        {
            m_orb = null;
            tearDownMBean();
        }
    }

    public State getState()
    {
        // Assumes the context also implements StateProvider; otherwise this throws
        // ClassCastException.
        return ((StateProvider)m_context).getState();
    }

    public ORB getORBReference()
    {
        m_logger.debug("returningORB", m_orb == null ? "NULL" : m_orb.toString());
        return m_orb;
    }

    public String getORBClassName()
    {
        // Lookup order is the XML properties first, then the system properties; for example, with
        // no XML key and no system property, a warning is logged and a fixed message is returned
        // instead of null.
        if(m_props != null)
        {
            String className;
            if((className = m_props.getProperty(ORB_CLASS_KEY)) != null)
                return className;
        }
        String className;
        if((className = System.getProperties().getProperty(ORB_CLASS_KEY)) != null)
        {
            return className;
        } else
        {
            m_logger.warn("cannotDetermineORBName");
            return "Cannot determine ORB name.";
        }
    }

    protected void setupMBean()
        throws ServiceException
    {
        ObjectName objname = null;
        ExtendedModelMBean resource = null;
        try
        {
            // The domain is the embeddor name and the single key "name" holds the context's full
            // name; tearDownMBean rebuilds the same name, so the two must stay in step.
            objname = new ObjectName(m_context.getKernel().getEmbeddorName(), NAME, m_context.getFullName());
            resource = new ExtendedModelMBean(this);
            ((MBeanServer)m_context.getAgent()).registerMBean(resource, objname);
        }
        catch(Throwable t)
        {
            m_logger.warn("couldNotSetupMBean", t);
        }
    }

    protected void tearDownMBean()
        throws ServiceException
    {
        ObjectName objname = null;
        try
        {
            // Failures here are logged, never rethrown, so destroyService still completes.
            objname = new ObjectName(m_context.getKernel().getEmbeddorName(), NAME, m_context.getFullName());
            ((MBeanServer)m_context.getAgent()).unregisterMBean(objname);
        }
        catch(Throwable t)
        {
            m_logger.error("couldNotTearDownMBean", t);
        }
    }

    private String[] parseArguments(Document doc)
    {
        // Only the first "arguments" element is read, and its "argument" descendants are matched
        // at any depth. Each one adds its name and then its value as consecutive entries, so
        // name="a" value="b" yields {"a", "b"}. A missing attribute gives an empty string.
        Vector tmpCmdLArgs = new Vector();
        NodeList arguments = doc.getElementsByTagName("arguments");
        int maxArguments = arguments.getLength();
        if(maxArguments != 0)
        {
            Node argumentsNode = arguments.item(0);
            m_logger.debug("initialArgumentsFromXML", argumentsNode);
            NodeList argumentNodes = ((Element)argumentsNode).getElementsByTagName("argument");
            int maxArgumentNodes = argumentNodes.getLength();
            String name = null;
            String value = null;
            Element tmpE = null;
            for(int index = 0; index < maxArgumentNodes; index++)
            {
                tmpE = (Element)argumentNodes.item(index);
                name = tmpE.getAttribute(NAME);
                value = tmpE.getAttribute(VALUE);
                tmpCmdLArgs.add(name);
                tmpCmdLArgs.add(value);
            }

        }
        // If there is no "arguments" element, the result is an empty array, not null.
        return (String[])tmpCmdLArgs.toArray(new String[tmpCmdLArgs.size()]);
    }

    private Properties parseProperties(Document doc)
    {
        // The same rules as parseArguments apply, but entries go into a Properties object. A
        // repeated name keeps the value of the last matching element.
        Properties props = new Properties();
        NodeList properties = doc.getElementsByTagName("properties");
        int maxProperties = properties.getLength();
        if(maxProperties != 0)
        {
            Node propertiesNode = properties.item(0);
            m_logger.debug("initialPropertiesFromXML", propertiesNode);
            NodeList propertyNodes = ((Element)propertiesNode).getElementsByTagName("property");
            int maxPropertyNodes = propertyNodes.getLength();
            String name = null;
            String value = null;
            Element tmpE = null;
            for(int index = 0; index < maxPropertyNodes; index++)
            {
                tmpE = (Element)propertyNodes.item(index);
                name = tmpE.getAttribute(NAME);
                value = tmpE.getAttribute(VALUE);
                props.setProperty(name, value);
            }

        }
        return props;
    }

    public static final String CLASS = TeTORBServiceImpl.class.getName();
    protected ORB m_orb;
    protected POAManager m_rootPOAManager;
    /**
     * Holds name/value pairs flattened in document order; it is null if the configuration had no
     * root element.
     */
    protected String m_args[];
    /**
     * getORBClassName reads this before the system properties.
     */
    protected Properties m_props;
    private ServiceContext m_context;
    private Configuration m_config;
    private Logger m_logger;
    /**
     * Standard CORBA property that names the ORB implementation class.
     */
    protected static final String ORB_CLASS_KEY = "org.omg.CORBA.ORBClass";
    protected static final String NAME = "name";
    protected static final String VALUE = "value";
}
