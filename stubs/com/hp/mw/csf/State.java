/* Stand-in for the service framework (the host that loads the services), which is not served: only what the services and the example call. */
package com.hp.mw.csf;

/** The lifecycle state that the framework has brought a service to. */
public enum State {
    INITIALIZED, STARTED, STOPPED, DESTROYED
}
