/* Stand-in for the service framework (the host that loads the services), which is not served: only what the services and the example call. */
package com.hp.mw.csf;

/** A service that the framework starts after initialisation and stops before destruction. */
public interface Animatable {
    void startService();

    void stopService();
}
