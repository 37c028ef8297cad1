/* Stand-in for Reprint's ReprintInternal (Reprint is not served): only the module logger and its silent default. */
package com.github.ajalt.reprint;

public final class ReprintInternal {

    public interface Logger {
        void log(String message);

        void logException(Throwable t, String message);
    }

    public static final Logger NULL_LOGGER = new Logger() {
        @Override
        public void log(String message) {
        }

        @Override
        public void logException(Throwable t, String message) {
        }
    };

    private ReprintInternal() {
    }
}
