/* Stand-in for Reprint's AuthenticationFailureReason (Reprint is not served): why a fingerprint authentication failed. */
package com.github.ajalt.reprint;

public enum AuthenticationFailureReason {
    NO_HARDWARE,
    HARDWARE_UNAVAILABLE,
    NO_FINGERPRINTS_REGISTERED,
    SENSOR_FAILED,
    LOCKED_OUT,
    TIMEOUT,
    AUTHENTICATION_FAILED,
    UNKNOWN
}
