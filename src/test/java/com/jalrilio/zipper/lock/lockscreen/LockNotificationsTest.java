package com.jalrilio.zipper.lock.lockscreen;

import static com.jalrilio.zipper.lock.AppState.idle;
import static com.jalrilio.zipper.lock.LockScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.jalrilio.zipper.lock.*;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The lock screen's notification list (NotificationView). */
@RunWith(RobolectricTestRunner.class)
public class LockNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppState.reset();
        access(new ComponentName(app, NotificationsListenerService.class).flattenToString());
    }

    @Test
    public void postedNotificationsAreListedReplacedRemovedAndCappedAtTen() {
        LockActivity lock = startPreview();
        View container = lock.findViewById(R.id.notifiation_container);
        assertEquals(View.INVISIBLE, container.getVisibility());
        post(1, "com.chat", "chat-1", null);
        post(2, "com.mail", "mail-2", null);
        assertEquals(View.VISIBLE, container.getVisibility());
        AppState.assertNotExported(NotificationView.ACTION_NOTIFICATION_ADD);
        post(3, "com.news", "news-3", null);
        assertEquals("newest first", List.of("news-3", "mail-2", "chat-1"), rows(lock));
        removed(3, "com.news", "news-3");
        post(1, "com.chat", "chat-1-edited", null);
        assertEquals(Set.of("chat-1-edited", "mail-2"), new HashSet<>(rows(lock)));
        assertEquals(2, rows(lock).size());

        removed(1, "com.chat", "chat-1-edited");
        assertEquals(List.of("mail-2"), rows(lock));
        removed(2, "com.mail", "mail-2");
        assertEquals(View.INVISIBLE, container.getVisibility());

        for (int id = 0; id < 12; id++) post(id, "com.chat", "chat-" + id, null);
        assertEquals(10, ((ListView) lock.findViewById(R.id.list_noti)).getAdapter().getCount());
        app.sendBroadcast(new Intent(NotificationView.ACTION_NOTIFICATION_UPDATE)); // the listener reloads its list
        idle();
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(0, ((ListView) lock.findViewById(R.id.list_noti)).getChildCount());
        post(1, "com.chat", "chat-1", null);
        click(lock, R.id.im_clear_all_notification);
        assertEquals(NotificationView.ACTION_NOTIFICATION_CLEAR_ALL, lastBroadcast().getAction());
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());
    }

    @Test
    public void tappingANotificationUnlocksAndOpensIt() {
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent("com.chat.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        LockActivity lock = startPreview();
        post(1, "com.chat", "chat-1", open);
        tapFirstRow(lock);
        assertTrue(lock.isFinishing());
        assertEquals("com.chat.OPEN", shadowOf(app).getNextStartedActivity().getAction());

        PreferencesHelper prefs = PreferencesHelper.getInstance(app);
        prefs.setPinPassword("1234");
        prefs.setLockStyle(0);
        lock = startPreview();
        post(1, "com.chat", "chat-1", open);
        tapFirstRow(lock);
        assertFalse("a secure lock asks for the pin first", lock.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(lock, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4);
        idleFor(500);
        assertTrue(lock.isFinishing());
        assertEquals("com.chat.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void swipingARowPastHalfItsWidthDismissesIt() {
        LockActivity lock = startPreview();
        post(1, "com.chat", "chat-1", null);
        post(2, "com.mail", "mail-2", null);
        ListView list = lock.findViewById(R.id.list_noti);
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        String swiped = rows(lock).get(0), kept = rows(lock).get(1);

        swipe(list, y, 40, 2000);
        assertEquals(2, rows(lock).size());
        assertNotEquals(NotificationView.ACTION_NOTIFICATION_CLEAR, lastBroadcast().getAction());

        swipe(list, y, row.getWidth() * 0.6f, 300);
        assertEquals(NotificationView.ACTION_NOTIFICATION_CLEAR, lastBroadcast().getAction());
        assertEquals(swiped, lastBroadcast().getStringExtra("notification_KEY"));
        assertEquals(List.of(kept), rows(lock));
        cleared(lastBroadcast());
        assertEquals(List.of(kept), rows(lock));
        swipe(list, y, -row.getWidth() * 0.6f, 300);
        assertEquals(kept, lastBroadcast().getStringExtra("notification_KEY"));
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.notifiation_container).getVisibility());
        cleared(lastBroadcast());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.notifiation_container).getVisibility());
    }

    private void access(String listeners) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listeners);
    }

    /** What NotificationsListenerService hands on for a posted notification. */
    private void post(int id, String pkg, String key, PendingIntent intent) {
        NotificationView.NTBean bean = new NotificationView.NTBean();
        bean.mId = id;
        bean.packageName = pkg;
        bean.mKey = key;
        bean.cancelable = true;
        bean.pIntent = intent;
        bean.viewSmall = new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
        bean.viewSmall.setTextViewText(android.R.id.text1, key);
        NotificationsListenerService._notifications.put(key, bean);
        app.sendBroadcast(new Intent(NotificationView.ACTION_NOTIFICATION_ADD).putExtra("notification_KEY", key));
        idle();
    }

    private void removed(int id, String pkg, String key) {
        app.sendBroadcast(new Intent(NotificationView.ACTION_NOTIFICATION_REMOVED)
                .putExtra("notification_ID", id).putExtra("notification_package", pkg).putExtra("notification_KEY", key));
        idle();
    }

    /** The system's answer to the listener service cancelling a cleared notification. */
    private void cleared(Intent clear) {
        removed(clear.getIntExtra("notification_ID", 0), clear.getStringExtra("notification_package"),
                clear.getStringExtra("notification_KEY"));
    }

    private static void tapFirstRow(Activity lock) {
        ListView list = lock.findViewById(R.id.list_noti);
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** A finger moving sideways along the row at y, by dx in the given time. */
    private static void swipe(ListView list, float y, float dx, long millis) {
        long t = SystemClock.uptimeMillis();
        float x = dx > 0 ? 10 : list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + dx, y, 0));
        idleFor(1000);
    }

    /** The texts of the rows the list shows. */
    private static List<String> rows(Activity lock) {
        ListView list = lock.findViewById(R.id.list_noti);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return texts;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
