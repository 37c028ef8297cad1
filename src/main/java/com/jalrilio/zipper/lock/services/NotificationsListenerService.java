/*
 * Mirrors status bar notifications into the lock screen's notification list. Each posted
 * notification that isBlack and the minimum-priority check let through is stored in the static
 * _notifications map under its key and announced with an add broadcast carrying that key. Removals
 * drop the entry and broadcast the removal details. A receiver handles clear, clear-all and
 * show-all requests. Show-all broadcasts an update, empties the map and replays every active
 * notification through onPosted. On creation the service also sends RebootReceiver a startLock
 * extra.
 */
package com.jalrilio.zipper.lock.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.lockscreen.NotificationView;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsListenerService extends NotificationListenerService {


    /**
     * Keyed by the notification key from Lollipop and by the tag before it; a later post with the
     * same key replaces the entry, and a null tag is a valid HashMap key.
     */
    public static final HashMap<String, NotificationView.NTBean> _notifications = new HashMap<>();

    public static final String VIEW_S = "view_small";
    public static final String VIEW_L = "has_large";
    public static final String EVENT_PACKAGE = "notification_package";
    public static final String EVENT_KEY = "notification_KEY";
    public static final String EVENT_TIME = "notification_time";
    public static final String EVENT_ID = "notification_ID";
    public static final String EVENT_CANCELABLE = "notification_cancelable";
    public static final String PENDING_INTENT = "view_pendingintent";

    private BroadcastReceiver mReceiver;

    /**
     * isBlack does not consult this list; it filters by package and title instead.
     */
    public static ArrayList<String> blacklistPackage = new ArrayList<>();


    @Override
    public void onCreate() {
        super.onCreate();

        // An explicit broadcast to this app's RebootReceiver with the startLock extra set to true.
        sendBroadcast(new Intent(getApplicationContext(), RebootReceiver.class)
                .putExtra("startLock",true)
                .setPackage(getPackageName()));

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(NotificationView.ACTION_NOTIFICATION_CLEAR_ALL)) {
                    cancelAllNotifications();
                } else if (action.equals(NotificationView.ACTION_NOTIFICATION_CLEAR)) {
                    // Lollipop and later cancel by key alone; older versions need package, tag and
                    // id, and the id defaults to 0 when the extra is absent.
                    String key = intent.getStringExtra(EVENT_KEY);
                    int id = intent.getIntExtra(EVENT_ID, 0);
                    String packageName = intent.getStringExtra(EVENT_PACKAGE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        doRemove(key);
                    } else {
                        doRemove(packageName, key, id);
                    }
                } else if (action.equals(NotificationView.ACTION_NOTIFICATION_SHOW_ALL)) {
                    // The update is broadcast first. The map is then emptied and every active
                    // notification that passes isBlack is posted again, each one sending its own
                    // add broadcast.
                    Intent update = new Intent(NotificationView.ACTION_NOTIFICATION_UPDATE);
                    update.setPackage(getPackageName());
                    sendBroadcast(update);
                    _notifications.clear();

                    try {
                        StatusBarNotification[] active = getActiveNotifications();
                        if (active == null)
                            return;

                        // Any exception while reading or replaying is swallowed, leaving the map
                        // empty or only partly refilled.
                        for (StatusBarNotification n : active)
                            if (!isBlack(n))
                                onPosted(n);
                    } catch (Exception e) {
                    }
                }
            }
        };
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(NotificationView.ACTION_NOTIFICATION_CLEAR);
        mIntentFilter.addAction(NotificationView.ACTION_NOTIFICATION_SHOW_ALL);
        mIntentFilter.addAction(NotificationView.ACTION_NOTIFICATION_CLEAR_ALL);
        ContextCompat.registerReceiver(this, mReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Rejects null notifications, and notifications from the android or com.android.systemui
     * packages whose title contains this app's name. Before KitKat nothing is filtered, since
     * Notification.extras, which holds the title, appeared in KitKat.
     */
    boolean isBlack(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        if (sbn == null)
            return true;
        // Any failure while reading the title lets the notification through.
        try {
            if (sbn.getPackageName().equals("android") || sbn.getPackageName().equals("com.android.systemui")) {
                String title = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
                if (title != null) {
                    if (title.contains(getResources().getString(R.string.app_name))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isBlack(sbn))
            return;
        onPosted(sbn);
    }

    @SuppressLint("NewApi")
    private void onPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // Minimum-priority notifications are skipped; this includes the notification that
        // LockScreenService builds with PRIORITY_MIN.
        if (notification.priority == Notification.PRIORITY_MIN) {
            return;
        }

        Intent i = new Intent(NotificationView.ACTION_NOTIFICATION_ADD);

        NotificationView.NTBean ntBean = new NotificationView.NTBean();
        ntBean.packageName = sbn.getPackageName();
        // When the posting app supplied no content view, one is rebuilt from the notification
        // through recoverBuilder, which is why NewApi is suppressed.
        ntBean.viewSmall = notification.contentView != null ? notification.contentView : Notification.Builder.recoverBuilder(this, notification).createContentView();
        ntBean.hasLarge = notification.bigContentView != null;
        ntBean.cancelable = sbn.isClearable();
        ntBean.mKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? sbn.getKey() : sbn.getTag();
        ntBean.mId = sbn.getId();
        ntBean.pIntent = notification.contentIntent;

        // Only the key travels in the intent; the bean itself is stored in _notifications before
        // the broadcast is sent.
        i.putExtra(EVENT_KEY, ntBean.mKey);
        _notifications.put(ntBean.mKey, ntBean);

        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Uses the same key rule as onPosted, so a removal finds the entry that onPosted stored.
        String key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? sbn.getKey() : sbn.getTag();
        Intent i = new Intent(NotificationView.ACTION_NOTIFICATION_REMOVED);
        i.putExtra(EVENT_ID, sbn.getId());
        i.putExtra(EVENT_PACKAGE, sbn.getPackageName());
        i.putExtra(EVENT_KEY, key);
        i.setPackage(getPackageName());

        try {
            // The removal broadcast is sent even when the key was never stored, for example for a
            // filtered notification.
            if (_notifications.containsKey(key)) {
                _notifications.remove(key);
            }
        } catch (Exception e) {
        }
        sendBroadcast(i);
    }

    /**
     * A SecurityException, which the listener API throws when the service is not connected, is
     * printed and ignored; the same holds for the key-based overload below.
     */
    public void doRemove(String pkg, String tag, int id) {
        try {
            cancelNotification(pkg, tag, id);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doRemove(String key) {
        try {
            cancelNotification(key);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
