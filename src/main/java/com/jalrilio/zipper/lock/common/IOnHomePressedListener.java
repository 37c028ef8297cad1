/*
 * Callbacks for a home button press and a home button long press.
 */
package com.jalrilio.zipper.lock.common;

public interface IOnHomePressedListener {
    public void onHomePressed();
    public void onHomeLongPressed();
}
