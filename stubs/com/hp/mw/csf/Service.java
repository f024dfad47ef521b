/* Stand-in for the service framework (the host that loads the services), which is not served: only what the services and the example call. */
package com.hp.mw.csf;

/** The lifecycle that the framework drives on every service. */
public interface Service {
    void setServiceContext(ServiceContext context);

    void initializeService() throws ServiceException;

    void destroyService() throws ServiceException;
}
