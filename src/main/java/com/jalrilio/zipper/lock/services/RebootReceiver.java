/*
 * Drives a daily 9:00 reminder notification and restarts the lock after boot. onReceive dispatches
 * on the intent. A boot action schedules the alarm, opens LockActivity and, when the lock is
 * enabled in preferences, starts ScreenRecieverService. A "startLock" extra only starts that
 * service, and a "setalarm" extra reschedules the alarm. Anything else posts the reminder,
 * including the alarm itself, since initNotification sends it with no extras. The reminder's
 * delete intent carries "setalarm", so dismissing the reminder books the next alarm.
 */
package com.jalrilio.zipper.lock.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

import java.util.Calendar;
import java.util.Date;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intent defines no constant for QUICKBOOT_POWERON, so it is matched as a plain string.
        if (intent.getAction() != null &&
                (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON"))) {

            initNotification(context);

            // This is called before the enabled preference is read, so it runs on every boot
            // whatever that setting is.
            LockActivity.startLock(context, false);

            if (!PreferencesHelper.getInstance(context).isLockEnabled())
                return;
            // From O a background start must use startForegroundService, and the service must then
            // call startForeground soon after; ScreenRecieverService does so from onCreate.
            if (LockUtils.API >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, ScreenRecieverService.class));
            else
                context.startService(new Intent(context, ScreenRecieverService.class));
        } else if (intent.getExtras() != null && intent.hasExtra("startLock")) {
            // Unlike the boot path, no alarm is scheduled here.
            if (PreferencesHelper.getInstance(context).isLockEnabled())
                if (LockUtils.API >= Build.VERSION_CODES.O)
                    context.startForegroundService(new Intent(context, ScreenRecieverService.class));
                else
                    context.startService(new Intent(context, ScreenRecieverService.class));
        } else if (intent.getExtras() != null && intent.hasExtra("setalarm")) {
            initNotification(context);
        } else
            deliverNotification(context);
    }

    /**
     * Creates the channel at IMPORTANCE_MIN only if none exists with this id, so a later call with
     * a different name changes nothing; it then returns id as given. NotificationChannel needs O,
     * and both callers reach this only on O or later.
     */
    public static String getChannelId(Context ctx, String id, String name) {
        final NotificationManager nmg = ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

        if (nmg.getNotificationChannel(id) == null) {
            NotificationChannel nChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);

            nmg.createNotificationChannel(nChannel);
        }

        return id;
    }

    /**
     * Builds notification 112 from getRandomStatus. Tapping it opens the launch activity, and
     * dismissing it fires the "setalarm" broadcast. Any exception, such as a null launch intent,
     * is swallowed and nothing is posted.
     */
    private void deliverNotification(Context context) {
        try {
            String[] status = getRandomStatus(context);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.cancel(1);

            Notification.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder = new Notification.Builder(context, getChannelId(context, "reminder", "Lock Reminder"));
            else
                builder = new Notification.Builder(context);

            builder.setContentTitle(status[0]);

            String text = status[1];
            builder.setContentText(text);

            // BigTextStyle lets the longer body text expand instead of being cut to one line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                builder.setStyle(new Notification.BigTextStyle().bigText(text));

            builder.setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_lock);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            } else
                builder.setSmallIcon(R.drawable.ic_launcher);

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVibrate(new long[0]);

            Intent alarmIntent = new Intent(context, RebootReceiver.class);
            alarmIntent.putExtra("setalarm", true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notification = builder.build();
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.deleteIntent = pendingIntent;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // Auto-cancel removes the notification on tap, and alert-once keeps a repost of id 112
            // from sounding again while it is still shown.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(112, notification);
        } catch (Exception e) {
        }
    }

    /**
     * The pick is not random: it is the day of the year modulo the nine pairs, so each date maps
     * to one fixed pair. Example: day 40 gives 40 % 9 = 4, the fifth pair. Element 0 is the title
     * and element 1 the body.
     */
    private String[] getRandomStatus(Context context) {
        final String[][] random = new String[][]{
                new String[]{"Hello,Good Morning,Changes is Good :)", "New day begins with happiness,Change your wallpaper of LockScreen"},
                new String[]{"Hello!! Change New Status", "Have you changed your status on Lock Screen"},
                new String[]{"Did you know there many Pendants", "Try to change new 'Pendant' of your Zipper Lock"},
                new String[]{"Now Its time to change:)", "Hi, New Background is ready, Change Wallpaper Now"},
                new String[]{"Hello!!Status can be changed too", "Now you should change your status of Lock Screen"},
                new String[]{"Hello!!You can change Zipper also", "Now you should try different your zipper of Lock Screen"},
                new String[]{"Hi!! Very Good Morning:)", "You should change new the new Wallpaper of " + context.getString(R.string.app_name)},
                new String[]{"Hi, Hope you enjoying this app?", "Do you like " + context.getString(R.string.app_name) + " app,Please rate with 5* STARS,It won't take much time"},
                new String[]{"Hi,Morning :)", "There is many more setting,Chance the whole look of your Lock Screen Now"},};
        Calendar c = Calendar.getInstance();
        int theday = c.get(Calendar.DAY_OF_YEAR);

        int j = theday % random.length;

        return random[j];
    }

    /**
     * Books one extra-less broadcast to this receiver at the next 9:00, which onReceive routes to
     * deliverNotification. Example: at 10:30 the alarm lands at 9:00 tomorrow, and at 8:15 it
     * lands at 9:00 today. Errors are swallowed.
     */
    public static void initNotification(Context context) {
        try {
            Date d = new Date();
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(d);

            // Next reminder at 9:00, moved to tomorrow if that time has already passed
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.set(Calendar.HOUR_OF_DAY, 9);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            if (c.before(currentCal)) {
                c.add(Calendar.DATE, 1);
            }

            long time = c.getTimeInMillis();

            PendingIntent piUpdate = PendingIntent.getBroadcast(context, 0, new Intent(context, RebootReceiver.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager amUpdate = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first drops any alarm pending for the same intent, so repeated calls
            // leave only one.
            amUpdate.cancel(piUpdate);

            // From KitKat set() may be deferred, so setExact keeps the 9:00 time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                amUpdate.set(AlarmManager.RTC_WAKEUP, time, piUpdate);
            else
                amUpdate.setExact(AlarmManager.RTC_WAKEUP, time, piUpdate);
        } catch (Exception e) {
        }
    }
}
