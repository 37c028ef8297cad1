/*
 * Receives the unlock callback and holds the string keys for lock screen finish, hide, show,
 * screen power actions and the preview extra.
 */
package com.jalrilio.zipper.lock.lockscreen;

public interface IUnlockDelegate {

    String ACTION_FINISH = "locker.finish";
    String ACTION_HIDE = "locker.hide";
    String ACTION_SHOW = "locker.show";
    String ACTION_SCREEN_ON = "locker.poweron";
    String ACTION_SCREEN_OFF = "locker.poweroff";
    String EXTRA_PREVIEW = "preview";

    void onUnlock();
}
