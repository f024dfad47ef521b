/* Stand-in for the com.arjuna.OrbCommon layer, which is not served: hands on to the ORB through the org.omg API. */
package com.arjuna.OrbCommon;

import java.util.Properties;

import org.omg.CORBA.ORB;

/** The process-wide ORB of this layer. */
public class ORBInterface {
    private static ORB s_orb;

    public static void initORB(String[] args, Properties props) {
        s_orb = ORB.init(args, props);
    }

    public static ORB orb() {
        return s_orb;
    }

    /** Shuts the ORB down, waiting until its requests are done. */
    public static void shutdownORB() {
        s_orb.shutdown(true);
    }

    public static void destroyORB() {
        s_orb.destroy();
        s_orb = null;
    }
}
