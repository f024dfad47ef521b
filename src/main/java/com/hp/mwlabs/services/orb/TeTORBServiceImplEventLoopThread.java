/*
 * Runnable that blocks in the ORB's run loop until the loop returns or throws. Any Throwable is
 * logged as a warning, and an exit message is logged either way.
 */
package com.hp.mwlabs.services.orb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import org.omg.CORBA.ORB;

class TeTORBServiceImplEventLoopThread
    implements Runnable
{
    protected TeTORBServiceImplEventLoopThread(ORB orb)
    {
        m_logger = LogChannelFactory.getChannel().getLogger();
        m_orb = orb;
    }

    public void run()
    {
        try
        {
            m_orb.run();
        }
        catch(Throwable t)
        {
            m_logger.warn("orbRunFailed", t);
        }
        m_logger.info("threadExitingRun");
    }

    private ORB m_orb;
    private Logger m_logger;
}
