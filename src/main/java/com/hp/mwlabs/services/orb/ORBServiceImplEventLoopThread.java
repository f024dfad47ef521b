/*
 * Runnable that runs the given ORB's event loop; anything thrown is logged as a warning, so the
 * exit message is still logged afterwards.
 */
package com.hp.mwlabs.services.orb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import org.omg.CORBA.ORB;

class ORBServiceImplEventLoopThread implements Runnable
{
	protected ORBServiceImplEventLoopThread(ORB orb)
	{
		m_orb = orb;	
		return;
	}

	public void run()
	{
		// Returns once the ORB shuts down.
		try 
		{ m_orb.run(); } 	
		catch ( Throwable ex )
		{ m_logger.warn("orbRunFailed",ex); }

		m_logger.info("threadExitingRun");
	
		return;
	}
	
	private ORB m_orb;
	private Logger  m_logger = LogChannelFactory.getChannel().getLogger();
}
