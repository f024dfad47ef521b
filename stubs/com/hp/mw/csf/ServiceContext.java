/* Stand-in for the service framework (the host that loads the services), which is not served: only what the services and the example call. */
package com.hp.mw.csf;

/** What the framework hands each service: its configuration, threads, names and the management agent. */
public interface ServiceContext {
    Configuration cloneConfiguration();

    Thread createThread(Runnable runnable, String name);

    Kernel getKernel();

    String getFullName();

    /** The management agent, a javax.management.MBeanServer. */
    Object getAgent();
}
