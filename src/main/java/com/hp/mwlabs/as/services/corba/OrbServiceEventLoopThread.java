/*
 * Runnable that runs the given ORB's event loop on its own thread and logs once that loop returns.
 */
package com.hp.mwlabs.as.services.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import org.omg.CORBA.ORB;

class OrbServiceEventLoopThread implements Runnable {
    protected OrbServiceEventLoopThread(ORB orb) {
        m_orb = orb;
    }

    public void run() {
        // Blocks until the ORB is shut down.
        m_orb.run();
        m_logger.info("threadExitingRun");
        return;
    }

    private ORB m_orb;
    private Logger m_logger = LogChannelFactory.getChannel().getLogger();
}
