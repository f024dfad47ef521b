/* Stand-in for the service framework (the host that loads the services), which is not served: only what the services and the example call. */
package com.hp.mw.csf;

/** A lifecycle failure: the class that reports it, a message key (logged as it is), and the cause. */
public class ServiceException extends Exception {
    public ServiceException(String className, String key) {
        this(className, key, null);
    }

    public ServiceException(String className, String key, Throwable cause) {
        super(className + ": " + key, cause);
    }
}
