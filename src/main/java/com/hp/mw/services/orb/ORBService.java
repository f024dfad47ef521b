/*
 * Exposes a managed ORB and the class name of its implementation.
 */
package com.hp.mw.services.orb;

import org.omg.CORBA.ORB;

public interface ORBService 
{
	ORB getORBReference();
	String getORBClassName();	
}
