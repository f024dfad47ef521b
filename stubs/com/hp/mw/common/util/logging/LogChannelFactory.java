/* Stand-in for the framework's logging, which is not served: hands on to java.util.logging. */
package com.hp.mw.common.util.logging;

public class LogChannelFactory {
    private static final Channel CHANNEL = new Channel();

    public static Channel getChannel() {
        return CHANNEL;
    }

    /** The one channel; its logger writes through java.util.logging. */
    public static class Channel {
        private final Logger m_logger = new Logger(java.util.logging.Logger.getLogger("com.hp.mw"));

        public Logger getLogger() {
            return m_logger;
        }
    }
}
