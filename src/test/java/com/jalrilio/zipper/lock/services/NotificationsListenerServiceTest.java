package com.jalrilio.zipper.lock.services;

import static com.jalrilio.zipper.lock.AppState.idle;
import static android.app.Notification.*;
import static com.jalrilio.zipper.lock.lockscreen.NotificationView.*;
import static com.jalrilio.zipper.lock.services.NotificationsListenerService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.jalrilio.zipper.lock.AppState;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.lockscreen.NotificationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListenerServiceTest {
    private Application app;
    private ShadowApplication shadowApp;
    private NotificationsListenerService service;


    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    private NotificationsListenerService create() {
        service = Robolectric.buildService(NotificationsListenerService.class).create().get();
        idle();
        return service;
    }

    private static StatusBarNotification sbn(String pkg, int id, String title, int priority) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setPriority(priority).build();
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, n, Process.myUserHandle(), null, 1000L);
    }

    private List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowApp.getBroadcastIntents()) if (action.equals(i.getAction())) list.add(i);
        return list;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    @Test
    public void postedNotificationIsStoredAndAnnouncedAndRemovalLikewise() {
        create();
        StatusBarNotification mail = sbn("com.example.mail", 7, "New mail", PRIORITY_DEFAULT);
        service.onNotificationPosted(mail);
        assertEquals(1, _notifications.size());
        assertEquals(7, _notifications.get(mail.getKey()).mId);
        assertNotNull("a builder's view", _notifications.get(mail.getKey()).viewSmall);
        List<Intent> added = sent(ACTION_NOTIFICATION_ADD);
        assertEquals(1, added.size());
        assertEquals(mail.getKey(), added.get(0).getStringExtra(EVENT_KEY));

        service.onNotificationRemoved(mail);
        assertTrue(_notifications.isEmpty());
        Intent removed = sent(ACTION_NOTIFICATION_REMOVED).get(0);
        assertEquals(7, removed.getIntExtra(EVENT_ID, -1));
        assertEquals("com.example.mail", removed.getStringExtra(EVENT_PACKAGE));
        assertEquals(mail.getKey(), removed.getStringExtra(EVENT_KEY));
    }

    @Test
    public void minPriorityAndSystemNotesAboutThisAppAreLeftOut() {
        create();
        String appName = app.getString(R.string.app_name);
        service.onNotificationPosted(sbn("com.example.music", 1, "Playing", PRIORITY_MIN));
        service.onNotificationPosted(sbn("android", 2, appName + " is displaying over other apps", PRIORITY_DEFAULT));
        service.onNotificationPosted(sbn("com.android.systemui", 3, appName + " is running", PRIORITY_DEFAULT));
        assertTrue(_notifications.isEmpty());
        assertTrue(sent(ACTION_NOTIFICATION_ADD).isEmpty());

        // a system notification about something else is kept
        service.onNotificationPosted(sbn("android", 4, "USB debugging connected", PRIORITY_DEFAULT));
        assertEquals(1, _notifications.size());
    }

    @Test
    public void lockScreenRequestsClearOneClearAllAndReloadActiveNotifications() {
        create();
        AppState.assertNotExported(ACTION_NOTIFICATION_CLEAR_ALL);
        ShadowNotificationListenerService shadow = shadowOf(service);
        StatusBarNotification a = sbn("com.example.a", 1, "A", PRIORITY_DEFAULT);
        StatusBarNotification b = sbn("com.example.b", 2, "B", PRIORITY_DEFAULT);
        StatusBarNotification quiet = sbn("com.example.c", 3, "C", PRIORITY_MIN);
        shadow.addActiveNotification(a);
        shadow.addActiveNotification(b);
        shadow.addActiveNotification(quiet);

        _notifications.put("stale", new NotificationView.NTBean());
        send(new Intent(ACTION_NOTIFICATION_SHOW_ALL));
        assertEquals(1, sent(ACTION_NOTIFICATION_UPDATE).size());
        assertEquals(2, sent(ACTION_NOTIFICATION_ADD).size());
        assertEquals(2, _notifications.size());
        assertTrue(_notifications.containsKey(a.getKey()));

        send(new Intent(ACTION_NOTIFICATION_CLEAR)
                .putExtra(EVENT_KEY, a.getKey())
                .putExtra(EVENT_ID, 1)
                .putExtra(EVENT_PACKAGE, "com.example.a"));
        assertEquals(2, service.getActiveNotifications().length);
        assertEquals(b.getKey(), service.getActiveNotifications()[0].getKey());

        send(new Intent(ACTION_NOTIFICATION_CLEAR_ALL));
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void creatingListenerStartsLockServiceOnlyWhenLockIsOn() {
        create();
        assertNull(shadowApp.getNextStartedService());

        PreferencesHelper.getInstance(app).setLockEnabled(true);
        create();
        assertEquals(ScreenRecieverService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void postedNotificationAppearsInLockScreenList() {
        String component = app.getPackageName() + "/" + NotificationsListenerService.class.getName();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component);
        PreferencesHelper.getInstance(app).setNotification(true);
        LockActivity.startLock(app, true);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, shadowApp.getNextStartedActivity()).setup().get();
        create();
        service.onNotificationPosted(sbn("com.example.mail", 9, "New mail", PRIORITY_DEFAULT));
        idle();
        ListView list = lock.findViewById(R.id.list_noti);
        assertEquals(1, list.getAdapter().getCount());
    }
}
