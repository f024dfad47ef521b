/* Stand-in for the com.arjuna.OrbCommon layer, which is not served: hands on to the ORB through the org.omg API. */
package com.arjuna.OrbCommon;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/** The root POA of ORBInterface's ORB. */
public class OAInterface {
    private static POA s_rootPoa;

    public static void initOA() throws InvalidName {
        s_rootPoa = POAHelper.narrow(ORBInterface.orb().resolve_initial_references("RootPOA"));
    }

    public static POA rootPoa() {
        return s_rootPoa;
    }

    /** Destroys the root POA, waiting until its requests are done. */
    public static void shutdownOA() {
        s_rootPoa.destroy(false, true);
        s_rootPoa = null;
    }
}
