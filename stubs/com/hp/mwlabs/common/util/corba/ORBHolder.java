/* Stand-in for the framework's ORB holder, which is not served: keeps the process-wide ORB. */
package com.hp.mwlabs.common.util.corba;

import org.omg.CORBA.ORB;

public class ORBHolder {
    private static ORB s_orb;

    public static void setORB(ORB orb) {
        s_orb = orb;
    }

    public static ORB getORB() {
        return s_orb;
    }
}
