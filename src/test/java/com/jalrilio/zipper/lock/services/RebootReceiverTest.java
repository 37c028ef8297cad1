package com.jalrilio.zipper.lock.services;

import static com.jalrilio.zipper.lock.AppState.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalrilio.photo.zipper.lockscreen.HomeActivity;
import com.jalrilio.zipper.lock.AppState;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RebootReceiverTest {
    private static final long HOUR = 3600_000L;
    private Application app;
    private ShadowApplication shadowApp;
    private ShadowAlarmManager alarms;
    private TimeZone savedZone;


    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        savedZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** A zone in which the local time now is hour:xx. */
    private static void zoneWhereItIsNow(int hour) {
        int utcHour = (int) ((System.currentTimeMillis() / HOUR) % 24);
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        if (offset > 12) offset -= 24;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * HOUR), "Test" + offset));
    }

    private static void assertNineOClock(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        assertEquals(0, c.get(Calendar.SECOND));
    }

    @Test
    public void bootStartsLockAndServiceAndArmsReminder() {
        ShadowSettings.setCanDrawOverlays(true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("lock off: nothing starts", shadowApp.getNextStartedService());
        assertNotNull(alarms.getNextScheduledAlarm());

        PreferencesHelper.getInstance(app).setLockEnabled(true);
        ShadowSettings.setCanDrawOverlays(true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LockScreenService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(ScreenRecieverService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertNineOClock(alarm.triggerAtTime);

        ShadowSettings.setCanDrawOverlays(false);
        send(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertEquals(LockActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertEquals(ScreenRecieverService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void reminderIsAtNineTodayBeforeNineElseTomorrow() {
        zoneWhereItIsNow(3);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long wait = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue("today, at most 6 h ahead: " + wait, wait > 0 && wait <= 6 * HOUR);

        zoneWhereItIsNow(15);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull("re-arming replaces the earlier alarm", alarms.getNextScheduledAlarm());
        assertNineOClock(alarm.triggerAtTime);
        wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("tomorrow, more than 12 h ahead: " + wait, wait > 12 * HOUR && wait <= 18 * HOUR);
    }

    @Test
    public void firedAlarmPostsReminderOpeningTheAppAndDismissingItReArms() throws Exception {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        while (shadowApp.getNextStartedService() != null) ;
        while (shadowApp.getNextStartedActivity() != null) ;

        alarms.fireAlarm(alarm);
        idle();
        assertNull("a plain reminder does not start the lock", shadowApp.getNextStartedService());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(112);
        assertNotNull(reminder);
        assertEquals("a tap takes it away", Notification.FLAG_AUTO_CANCEL, reminder.flags & Notification.FLAG_AUTO_CANCEL);
        assertFalse(reminder.extras.getString(Notification.EXTRA_TITLE).isEmpty());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());

        alarms.getNextScheduledAlarm(); // drop the fired one
        assertNull(alarms.peekNextScheduledAlarm());
        reminder.deleteIntent.send();
        idle();
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        assertNotNull(again);
        assertNineOClock(again.triggerAtTime);
    }
}
