/* Stand-in for the framework's logging, which is not served: hands on to java.util.logging. */
package com.hp.mw.common.util.logging;

import java.util.logging.Level;

/** Logs message keys as they are, with their argument or throwable. */
public class Logger {
    private final java.util.logging.Logger m_logger;

    Logger(java.util.logging.Logger logger) {
        m_logger = logger;
    }

    public void debug(String key, Object argument) {
        m_logger.log(Level.FINE, key + " {0}", argument);
    }

    public void info(String key) {
        m_logger.info(key);
    }

    public void warn(String key) {
        m_logger.warning(key);
    }

    public void warn(String key, Throwable cause) {
        m_logger.log(Level.WARNING, key, cause);
    }

    public void error(String key) {
        m_logger.severe(key);
    }

    public void error(String key, Throwable cause) {
        m_logger.log(Level.SEVERE, key, cause);
    }
}
