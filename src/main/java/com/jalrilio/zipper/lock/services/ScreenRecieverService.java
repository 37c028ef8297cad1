/*
 * Runs as a foreground service that keeps the system keyguard disabled and brings up the app's
 * lock screen each time the screen turns off. onCreate disables the keyguard, listens for call
 * state, registers a receiver for screen on/off and the LOCK_ENABLE/LOCK_DISABLE actions,
 * schedules a periodic JobSchedulerService job and posts the foreground notification. onDestroy
 * removes the receiver and listener and re-enables the keyguard. A screen-off event becomes a
 * LockActivity start or an IUnlockDelegate.ACTION_SCREEN_OFF broadcast, but is skipped during a
 * call. Call state changes broadcast ACTION_HIDE or ACTION_SHOW to this package.
 */
package com.jalrilio.zipper.lock.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.lockscreen.IUnlockDelegate;

public class ScreenRecieverService extends Service {
    public static final String LOCK_DISABLE = "com.lock.DISABLE";
    public static final String LOCK_ENABLE = "com.lock.ENABLE";
    private KeyguardManager.KeyguardLock mLock;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Gates only the screen-off handling; LOCK_ENABLE sets it, and LOCK_DISABLE clears it before
     * stopping the service.
     */
    private boolean enabled = true;
    private KeyguardManager mKeyguardManager;
    /**
     * Set when a call rings and cleared only when the phone goes idle, so it stays true through an
     * answered call.
     */
    private boolean isOnCall = false;
    private TelephonyManager telephonyManager;
    private PhoneListener listener;
    /**
     * Static, so it serialises onCall across every instance of the service.
     */
    private static Object mObject = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mLock = mKeyguardManager.newKeyguardLock("keyguard");
        mLock.disableKeyguard();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        listener = new PhoneListener();
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(LOCK_ENABLE);
        intentFilter.addAction(LOCK_DISABLE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                // The custom actions return early so they never reach the screen handling. Because
                // the receiver is registered as not exported, these two actions arrive only from
                // within the app, while system screen broadcasts still arrive.
                if (action.equals(LOCK_ENABLE)) {
                    enabled = true;

                    return;
                } else if (action.equals(LOCK_DISABLE)) {
                    enabled = false;

                    // onDestroy then unregisters this receiver, so a later LOCK_ENABLE has no
                    // effect until the service is started again.
                    stopSelf();

                    return;
                }

                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    // Relays screen-on as the app's own action, limited to this package; this runs
                    // even while the lock is disabled.
                    ScreenRecieverService.this.sendBroadcast(new Intent(IUnlockDelegate.ACTION_SCREEN_ON).setPackage(context.getPackageName()));
                }

                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    if (!enabled)
                        return;

                    init(context);
                }
            }
        };

        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        schedule();

        notification();
    }


    /**
     * Goes foreground as notification 1220, with a builder chosen by API level. Below Jelly Bean
     * MR2 it uses an empty Notification, and NotificationCompat up to and including N MR1. From O
     * it uses a platform builder on the minimum-importance "foreground" channel from
     * RebootReceiver.getChannelId. Exceptions are printed, not rethrown.
     */
    private void notification() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    super.startForeground(1220, new Notification());

                    return;
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText("LockScreen is protecting your phone");
                builder.setPriority(Notification.PRIORITY_MIN);

                Notification notification = builder.build();
                startForeground(1220, notification);
            } else {
                if (LockUtils.API >= Build.VERSION_CODES.O) {
                    Notification.Builder builder = new Notification.Builder(ScreenRecieverService.this,
                            RebootReceiver.getChannelId(ScreenRecieverService.this, "foreground", "Protecting your privacy"));

                    builder.setSmallIcon(R.drawable.ic_lock);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

                    builder.setContentTitle(getString(R.string.app_name)).setContentText("LockScreen is protecting your phone");
                    builder.setShowWhen(false);
                    builder.setPriority(Notification.PRIORITY_MIN);
                    builder.setOngoing(true);
                    builder.setContentIntent(null);

                    Notification notification = builder.build();
                    startForeground(1220, notification);

                    Log.e("SS", "Notification posted");
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setSmallIcon(R.drawable.ic_launcher);
                    builder.setContentTitle(getString(R.string.app_name));
                    builder.setContentText("LockScreen is protecting your phone");
                    builder.setPriority(Notification.PRIORITY_MIN);

                    Notification notification = builder.build();
                    startForeground(1220, notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers job 1 for JobSchedulerService, persisted across reboots with no charging, network
     * or idle condition. Scheduling an existing id replaces it, so each onCreate leaves one job.
     */
    public void schedule() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobInfo.Builder b = new JobInfo.Builder(1, new ComponentName(getApplication(), JobSchedulerService.class));

            b.setPeriodic(90 * 1000L);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From N, periods are clamped to the platform minimum, so the minimum period and
                // flex replace the 90 seconds.
                b.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
            }

            b.setRequiresCharging(false);
            b.setPersisted(true);
            b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            b.setRequiresDeviceIdle(false);
            JobInfo job = b.build();

            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

            try {
                // A rejected job, such as a persisted one without the boot permission, is printed
                // and ignored.
                scheduler.schedule(job);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The call-state check catches outgoing or answered calls that the listener never flags, since
     * isOnCall is set only on ringing. If LockActivity has not started, it is launched; otherwise
     * the running lock screen gets ACTION_SCREEN_OFF.
     */
    private void init(Context context) {
        if(isOnCall || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
            return;

        if(!LockActivity.started)
            LockActivity.startLock(getApplicationContext(), false);
        else
            sendBroadcast(new Intent(IUnlockDelegate.ACTION_SCREEN_OFF).setPackage(context.getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY has the system recreate the service after it is killed, so onCreate runs
        // and registers everything again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Nulling the field stops a second unregister of the same receiver, which would throw.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);

            broadcastReceiver = null;
        }

        if (mLock != null)
            mLock.reenableKeyguard();

        // LISTEN_NONE detaches the listener so no call events reach a destroyed service.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    boolean checkAndStartService(Class<?> cls) {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName()))
                isServiceRunning = true;
        }

        if (!isServiceRunning)
            try {
                startService(new Intent(this, cls));
            } catch (Exception e) {
            }

        return isServiceRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            synchronized (mObject) {
                onCall(state);
            }
        }
    }

    /**
     * Trace: RINGING sets isOnCall and hides the lock screen. OFFHOOK is ignored, so the flag
     * stays set. IDLE then sees it true, sends ACTION_SHOW and clears it. An idle event with no
     * ringing before it, as after an outgoing call, sends nothing.
     */
    private void onCall(int state) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if(isOnCall)
                sendBroadcast(new Intent(IUnlockDelegate.ACTION_SHOW).setPackage(getPackageName()));

            isOnCall = false;
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            isOnCall = true;

            sendBroadcast(new Intent(IUnlockDelegate.ACTION_HIDE).setPackage(getPackageName()));
        }
    }
}
