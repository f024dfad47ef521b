package com.hp.mwlabs.as.services.corba;

import org.omg.CORBA.ORB;

/**
 * Client view interface for the ORB Service. This is the means
 * by which a kernel client can access the ORB itself.
 */
public interface OrbServiceClientView {
    /**
     * Gets a reference to the ORB. This is the client view method that
     * accesses the ORB instance being managed by the service implementation.
     * @return The reference to the ORB.
     */
    ORB getOrbReference();

    /**
     * This method returns the class name of the ORB.
     *
     * @return The classname of the ORB.
     */
    String getOrbClassName();
}
