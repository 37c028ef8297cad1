/* Stand-in for Reprint's AuthenticationListener (Reprint is not served): receives the result of a fingerprint authentication. */
package com.github.ajalt.reprint;

public interface AuthenticationListener {

    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
