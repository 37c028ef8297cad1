/*
 * Runs the lock screen as a window-manager overlay from a service; its Locker calls onUnlock,
 * which stops the service. onCreate registers a receiver for the show, hide and screen on/off
 * actions and builds the Locker, attaching it only if the lock is enabled. onStartCommand puts the
 * service in the foreground with an ongoing notification, re-attaches the overlay for previews and
 * stops the service when the lock is disabled. onDestroy clears LockActivity.started, broadcasts
 * the finish action, leaves the foreground and detaches the Locker.
 */
package com.jalrilio.zipper.lock.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.lockscreen.IUnlockDelegate;
import com.jalrilio.zipper.lock.lockscreen.Locker;

public class LockScreenService extends Service implements IUnlockDelegate {
    /**
     * Set to true once initNotification has called startForeground.
     */
    boolean foreground = false;
    private BroadcastReceiver broadcastReceiver;
    private Locker lockView;

    @Override
    public void onCreate() {
        super.onCreate();
        //create a new Intent Filter to receive the locker broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SHOW);
        intentFilter.addAction(ACTION_HIDE);
        intentFilter.addAction(ACTION_SCREEN_ON);
        intentFilter.addAction(ACTION_SCREEN_OFF);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Show acts only while LockActivity.started is false, and hide only while it is
                // true.
                if (lockView != null) {
                    String action = intent.getAction();
                    if (action.equals(ACTION_SHOW)) {
                        if (!LockActivity.started) lockView.showHide(true);
                    } else if (action.equals(ACTION_HIDE)) {
                        if (LockActivity.started) lockView.showHide(false);
                    } else if (action.equals(ACTION_SCREEN_ON)) {
                        if (lockView != null) {
                            lockView.screenOn();
                        }
                    } else if (action.equals(ACTION_SCREEN_OFF)) {
                        if (lockView != null) {
                            lockView.resetScreen();
                        }
                    }
                }
            }
        };
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // create our manager
        lockView = new Locker(this, this);
        // A disabled lock still gets a Locker but no overlay, so onStartCommand can still
        // re-attach it for a preview or stop the service.
        if (lockView.getPreferenceHelper().isLockEnabled()) {
            lockView.initLocker((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // From O, a service started with startForegroundService must call startForeground soon, so
        // the notification is always posted; before O it is posted only when
        // lockView.isUnProtected() returns false.
        if (LockUtils.API >= Build.VERSION_CODES.O) {
            initNotification();
        } else if (lockView != null && !lockView.isUnProtected()) {
            initNotification();
        }

        // The preview extra re-attaches the overlay even when the lock is disabled; without it, a
        // disabled lock stops the service.
        if (intent != null && intent.hasExtra(EXTRA_PREVIEW) && lockView != null) {
            lockView.initLocker((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        } else if (!lockView.getPreferenceHelper().isLockEnabled()) {
            stopSelf();
        }

        // lockView is set in onCreate and cleared only in onDestroy. START_STICKY asks the system
        // to recreate the service if its process is killed.
        if (lockView == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void initNotification() {
        // Below JELLY_BEAN_MR2 no notification is posted and the service does not enter the
        // foreground.
        if (LockUtils.API < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // From O the builder needs a channel, which getChannelId creates on first use with minimum
        // importance.
        Notification.Builder builder = LockUtils.API >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, getChannelId(this, "foreground", "Protecting your privacy"))
                : new Notification.Builder(this);

        if (LockUtils.API >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_lock);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }
        builder.setContentTitle("Status:Protected");
        builder.setContentText("Protecting your privacy");
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setShowWhen(false);
        builder.setOngoing(true);
        builder.setContentIntent(null);

        // A fixed id means repeated onStartCommand calls replace the same notification instead of
        // adding new ones.
        final int NOTIFY_ID = 0x101;
        startForeground(NOTIFY_ID, builder.build());
        foreground = true;
    }

    @Override
    public void onDestroy() {
        LockActivity.started = false;
        // The finish broadcast closes any open LockActivity; stopForeground(true) also removes the
        // ongoing notification.
        sendBroadcast(new Intent(ACTION_FINISH));
        if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopForeground(true);
        }

        if (lockView != null) {
            lockView.unlockScreen(false);
            lockView = null;
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // The service cannot be bound; it is used only through start and stop.
        return null;
    }

    @Override
    public void onUnlock() {
        stopSelf();
    }

    /**
     * Uses the channel name as the channel id and creates the channel only when none with that id
     * exists, so repeated calls return the same id without duplicates. NotificationChannel needs
     * API O; the caller in this class checks LockUtils.API first.
     */
    public static String getChannelId(Context ctx, String channelName, String channelDesc) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = channelName;
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        if (channel == null) {
            channel = new NotificationChannel(channelId, channelDesc, NotificationManager.IMPORTANCE_MIN);
            nm.createNotificationChannel(channel);
        }
        return channelId;
    }
}
