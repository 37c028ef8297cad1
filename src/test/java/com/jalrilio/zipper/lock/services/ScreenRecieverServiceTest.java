package com.jalrilio.zipper.lock.services;

import static com.jalrilio.zipper.lock.AppState.idle;
import static android.content.Intent.ACTION_SCREEN_OFF;
import static android.content.Intent.ACTION_SCREEN_ON;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.jalrilio.zipper.lock.AppState;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;


@RunWith(RobolectricTestRunner.class)
public class ScreenRecieverServiceTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    private ServiceController<ScreenRecieverService> startService() {
        return Robolectric.buildService(ScreenRecieverService.class).create().startCommand(0, 1);
    }


    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private boolean sent(String action) {
        for (Intent i : shadowApp.getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    private void lockEnabled() {
        PreferencesHelper.getInstance(app).setLockEnabled(true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static String name(Intent started) {
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void startedServiceDisablesKeyguardSchedulesRestartJobAndPostsForegroundNotification() {
        ServiceController<ScreenRecieverService> controller = startService();
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(shadowOf(km.newKeyguardLock("probe")).isEnabled());

        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertNotNull(job);
        assertEquals(JobSchedulerService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted());
        assertTrue(job.isPeriodic());

        assertEquals(1220, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("left off the lock screen", Notification.PRIORITY_MIN,
                shadowOf(controller.get()).getLastForegroundNotification().priority);

        controller.destroy();
        assertTrue(shadowOf(km.newKeyguardLock("probe")).isEnabled());
    }

    @Test
    public void screenOffLocksAsOverlayServiceWithPermissionElseAsActivity() {
        lockEnabled();
        startService();
        send(ACTION_SCREEN_OFF);
        assertEquals(LockScreenService.class.getName(), name(shadowApp.getNextStartedService()));
        assertNull(shadowApp.getNextStartedActivity());

        // home-key locking needs the activity
        PreferencesHelper.getInstance(app).setCanLockHomeKey(true);
        send(ACTION_SCREEN_OFF);
        Intent activity = shadowApp.getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), activity.getComponent().getClassName());
        assertFalse(activity.hasExtra("preview"));
        assertNull(shadowApp.getNextStartedService());

        // without the overlay permission, too
        PreferencesHelper.getInstance(app).setCanLockHomeKey(false);
        ShadowSettings.setCanDrawOverlays(false);
        send(ACTION_SCREEN_OFF);
        assertEquals(LockActivity.class.getName(), name(shadowApp.getNextStartedActivity()));
    }

    @Test
    public void screenOffWithLockTurnedOffShowsNoLock() {
        ShadowSettings.setCanDrawOverlays(false);
        startService();
        send(ACTION_SCREEN_OFF);
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void screenOffWhileLockShowsResetsItAndScreenOnIsPassedOn() {
        lockEnabled();
        startService();
        LockActivity.started = true;
        send(ACTION_SCREEN_OFF);
        assertNull(shadowApp.getNextStartedService());
        send(ACTION_SCREEN_ON);
        assertTrue(sent("locker.poweroff"));
        assertTrue(sent("locker.poweron"));
    }

    @Test
    public void callsKeepTheLockAwayAndRingingHidesItUntilIdle() {
        lockEnabled();
        startService();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // outgoing call in progress: no lock
        shadowOf(tm).setCallState(CALL_STATE_OFFHOOK);
        send(ACTION_SCREEN_OFF);
        assertNull(shadowApp.getNextStartedService());
        assertFalse(sent("locker.hide"));

        // ringing: lock hidden, screen-off does not lock, also once answered
        shadowOf(tm).setCallState(CALL_STATE_RINGING);
        idle();
        assertTrue(sent("locker.hide"));
        send(ACTION_SCREEN_OFF);
        shadowOf(tm).setCallState(CALL_STATE_OFFHOOK);
        send(ACTION_SCREEN_OFF);
        assertNull(shadowApp.getNextStartedService());
        assertFalse(sent("locker.show"));

        // call over: lock shown again, screen-off locks again
        shadowOf(tm).setCallState(CALL_STATE_IDLE);
        idle();
        assertTrue(sent("locker.show"));
        send(ACTION_SCREEN_OFF);
        assertEquals(LockScreenService.class.getName(), name(shadowApp.getNextStartedService()));
    }

    @Test
    public void disableStopsServiceAndLockingUntilEnabled() {
        lockEnabled();
        ScreenRecieverService service = startService().get();
        send(ScreenRecieverService.LOCK_DISABLE);
        assertTrue(shadowOf(service).isStoppedBySelf());
        send(ACTION_SCREEN_OFF);
        assertNull(shadowApp.getNextStartedService());

        send(ScreenRecieverService.LOCK_ENABLE);
        send(ACTION_SCREEN_OFF);
        assertEquals(LockScreenService.class.getName(), name(shadowApp.getNextStartedService()));
    }

    @Test
    public void restartJobStartsTheService() {
        JobSchedulerService job = Robolectric.buildService(JobSchedulerService.class).create().get();
        assertFalse(job.onStartJob(null));
        assertEquals(ScreenRecieverService.class.getName(), name(shadowApp.getNextStartedService()));
    }
}
