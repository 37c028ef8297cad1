/*
 * Shows the device's current notifications as a list on a lock screen inside a ZipperViewLayout.
 * The one shared instance is set up with init. It only does so when this app is an enabled
 * notification listener and the preference allows it. It then registers a receiver for the add,
 * update and removed broadcasts and asks for all entries with a show-all broadcast. The receiver
 * reads added entries from NotificationsListenerService._notifications and passes them to
 * InfoListAdapter, whose every change reports the visible count back to the layout. Swipes and the
 * clear-all button send clear broadcasts inside the app package, and a tap hands the entry's
 * PendingIntent to the ILocker.
 */
package com.jalrilio.zipper.lock.lockscreen;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.NotificationsListenerService;
import com.jalrilio.zipper.lock.views.SwipeDismissListViewTouchListener;
import com.jalrilio.zipper.lock.widget.ZipperViewLayout;

import java.util.ArrayList;
import java.util.List;

public class NotificationView {
    /**
     * ADD, UPDATE and REMOVED are received by mReceiver, while SHOW_ALL, CLEAR_ALL and CLEAR are
     * sent by this class, each limited to the app's own package.
     */
    public static final String ACTION_NOTIFICATION_ADD = "com.jalrilio.lock.screen.NotificationAction.ADD";

    public static final String ACTION_NOTIFICATION_SHOW_ALL = "com.jalrilio.lock.screen.NotificationAction.SHOW_ALL";

    public static final String ACTION_NOTIFICATION_REMOVED = "com.jalrilio.lock.screen.NotificationAction.REMOVED";

    public static final String ACTION_NOTIFICATION_UPDATE = "com.jalrilio.lock.screen.NotificationAction.UPDATE";

    public static final String ACTION_NOTIFICATION_CLEAR_ALL = "com.jalrilio.lock.screen.NotificationAction.CLEAR_ALL";
    public static final String ACTION_NOTIFICATION_CLEAR = "com.jalrilio.lock.screen.NotificationAction.CLEAR";
    /**
     * Secure settings key whose value is a colon-separated list of flattened component names,
     * parsed by isEnabled.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    private Context mContext;
    private ZipperViewLayout mLayout;

    private View container;
    private ListView mListView;
    private InfoListAdapter mAdapter;
    private View clearNotification;


    /**
     * Eager singleton; the adapter reaches it through getInstance to push counts, so counts go to
     * whichever layout the latest init stored.
     */
    private static NotificationView instance = new NotificationView();

    private NotificationView() {

    }

    public static NotificationView getInstance() {
        return instance;
    }

    /**
     * Returns true only when the list was wired up. It returns false below API 18, or when
     * listener access or the preference is off; then mListView and mAdapter stay unset and the
     * container stays hidden.
     */
    public boolean init(final Context context, ZipperViewLayout content, final ILocker lock) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;
        mContext = context;
        final PreferencesHelper appPreference = lock.getPreferenceHelper();
        mLayout = content;
        container = mLayout.findViewById(R.id.notifiation_container);
        // Starts hidden; invalidateItems makes it visible once the adapter holds at least one
        // entry.
        container.setVisibility(View.INVISIBLE);
        if (isEnabled(mContext) && appPreference.isNotificationEnabled()) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(ACTION_NOTIFICATION_ADD);
            mIntentFilter.addAction(ACTION_NOTIFICATION_UPDATE);
            mIntentFilter.addAction(ACTION_NOTIFICATION_REMOVED);
            try {
                // Not exported, so only broadcasts from inside the app reach it; a failed
                // registration is swallowed and the list simply stays empty.
                ContextCompat.registerReceiver(mContext, mReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
            }
            mListView = content.findViewById(R.id.list_noti);
            clearNotification = content.findViewById(R.id.im_clear_all_notification);
            clearNotification.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_CLEAR_ALL).setPackage(mContext.getPackageName()));
                }
            });
            mAdapter = new InfoListAdapter(mContext);
            mListView.setAdapter(mAdapter);
            // The adapter is new and already empty, so this mainly runs notifyDataSetChanged,
            // which resets the layout count to 0.
            mAdapter.clearAll();
            try {
                // Sent only after the receiver is registered, so add broadcasts sent in answer are
                // not missed.
                mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_SHOW_ALL).setPackage(mContext.getPackageName()));
            } catch (Exception e) {
            }
            SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(mListView,
                    new SwipeDismissListViewTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(int position) {
                            try {
                                NTBean item = mAdapter.getItem(position);
                                return item.cancelable;
                            } catch (Exception e) {
                            }
                            return true;
                        }

                        @Override
                        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                            // Positions come highest first, so removing one never shifts a lower
                            // position still to be handled; for [5, 2], row 5 goes first and row 2
                            // is still at index 2.
                            for (int position : reverseSortedPositions) {
                                NTBean item = mAdapter.getItem(position);
                                // The clear broadcast carries the swiped entry's id, key and
                                // package, read before the entry is removed from the adapter.
                                Intent intent = new Intent(ACTION_NOTIFICATION_CLEAR);
                                intent.putExtra(NotificationsListenerService.EVENT_ID, item.mId);
                                intent.putExtra(NotificationsListenerService.EVENT_KEY, item.mKey);
                                intent.putExtra(NotificationsListenerService.EVENT_PACKAGE, item.packageName);
                                intent.setPackage(mContext.getPackageName());
                                mContext.sendBroadcast(intent);
                                mAdapter.removeAt(position);
                            }
                            // Runs once after the whole batch, hiding the container if the last
                            // row was swiped away.
                            invalidateItems();
                        }
                    });
            mListView.setOnTouchListener(listener);
            mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NTBean item = mAdapter.getItem(position);
                    // The PendingIntent is stored before any unlock; with a secured lock the
                    // screen is not unlocked here and only the intent is kept.
                    if (item.pIntent != null) {
                        lock.setPendingIntent(item.pIntent);
                    }
                    if (!appPreference.isSecuredLockEnabled()) {
                        lock.unlockScreen(true);
                    }
                }
            });
        } else {
            container.setVisibility(View.INVISIBLE);
            return false;
        }
        return true;
    }

    private void invalidateItems() {
        // getCount is capped at 10, but isAnyCancelable scans the full list, so the clear-all
        // button can show because of an entry that is not on screen.
        int count = mAdapter.getCount();
        if (count > 0) {
            container.setVisibility(View.VISIBLE);
            clearNotification.setVisibility(mAdapter.isAnyCancelable() ? View.VISIBLE : View.INVISIBLE);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Does nothing until init has stored a layout.
     */
    public void updateCount(int count) {
        if (mLayout != null) {
            mLayout.updateCount(count);
        }
    }


    public void unregister(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is swallowed, so calling this after a failed init is harmless.
        if (context != null && mReceiver != null) {
            try {
                context.unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
        }
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Update only empties the list and hides the container; it does not reload entries
            // itself.
            if (action.equals(ACTION_NOTIFICATION_UPDATE)) {
                synchronized (mAdapter) {
                    mAdapter.clearAll();
                    invalidateItems();
                }
            } else if (action.equals(ACTION_NOTIFICATION_ADD)) {
                Bundle extras = intent.getExtras();
                // The add broadcast carries only the key; the entry is read from the service's
                // static map, and a key that is missing or maps to null is ignored.
                String key = extras.getString(NotificationsListenerService.EVENT_KEY);
                if (!NotificationsListenerService._notifications.containsKey(key)) {
                    return;
                }
                NTBean info = NotificationsListenerService._notifications.get(key);
                if (info == null) {
                    return;
                }
                synchronized (mAdapter) {
                    mAdapter.add(info);
                    invalidateItems();
                }
            } else if (action.equals(ACTION_NOTIFICATION_REMOVED)) {
                Bundle extras = intent.getExtras();
                // The key is read, but the adapter's remove matches on id and package only.
                int id = extras.getInt(NotificationsListenerService.EVENT_ID);
                String packageName = extras.getString(NotificationsListenerService.EVENT_PACKAGE);
                String key = extras.getString(NotificationsListenerService.EVENT_KEY);
                synchronized (mAdapter) {
                    mAdapter.remove(id, packageName, key);
                    invalidateItems();
                }
            }
        }
    };


    /**
     * True if any component in the setting belongs to this app's package; the component's class
     * name is not checked. For a value "a/x:b/y" with package "b", the second entry matches.
     */
    public static boolean isEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        final String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // unflattenFromString returns null for an entry without a slash, and such entries
                // are skipped.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Backs the ListView, newest first, with a shared list that add, remove and clearAll change in
     * place.
     */
    private static class InfoListAdapter extends BaseAdapter {

        private final List<NTBean> nInfoList = new ArrayList<>();
        private LayoutInflater nInflater;
        private Context nContext;

        public InfoListAdapter(Context context) {
            nInflater = LayoutInflater.from(context);
            nContext = context;
        }

        /**
         * Adds a notification, replacing entries with the same id and package.
         * A large entry is not replaced by one without a large view.
         *
         * @param info
         */
        public void add(NTBean info) {

            // Collects the positions of every entry with the same id and package. If any of them
            // has a large view and the new entry does not, the add is dropped and the list is left
            // unchanged.
            List<Integer> removeIndexes = new ArrayList<>();
            int index = 0;
            for (NTBean item : nInfoList) {
                if (info.mId == item.mId && info.packageName.equals(item.packageName)) {
                    if (item.hasLarge && !info.hasLarge) {
                        return;
                    }
                    removeIndexes.add(index);
                }
                index++;
            }

            for (int removeIndex : removeIndexes) {
                // removeIndex is an int, so List.remove(int) removes by position, not by object.
                nInfoList.remove(removeIndex);
            }
            // Insert at index 0 so the newest entry is the first row.
            nInfoList.add(0, info);
            notifyDataSetChanged();

        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every change pushes the capped count to the layout through the singleton.
            NotificationView.getInstance().updateCount(getCount());
        }

        public boolean isAnyCancelable() {
            for (NTBean item : nInfoList) {
                if (item.cancelable)
                    return true;
            }
            return false;
        }

        /**
         * An out-of-range position is ignored, but listeners are still notified.
         */
        public synchronized void removeAt(int position) {

            try {
                nInfoList.remove(position);
            } catch (Exception e) {
            }
            notifyDataSetChanged();

        }

        public synchronized void remove(int id, String packagee, String key) {

            // Only the first match is removed; the break leaves the for-each loop right after the
            // removal, before the iterator advances over a changed list and throws
            // ConcurrentModificationException.
            for (NTBean item : nInfoList) {
                try {
                    if (item.mId == id && item.packageName.equals(packagee)) {
                        nInfoList.remove(item);
                        break;
                    }
                } catch (Exception e) {
                }
            }
            notifyDataSetChanged();
        }


        /**
         * Removes all list items
         */
        public void clearAll() {
            nInfoList.clear();
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so they change when rows above are removed.
            return i;
        }

        @Override
        public int getCount() {
            final int size = nInfoList.size();
            // Shows at most 10 rows. With 12 stored entries it returns 10, and the other two
            // appear as earlier rows are removed.
            return size > 10 ? 10 : size;
        }

        @Override
        public NTBean getItem(int i) {
            // Reads the full list without the 10-row cap, so callers must pass a valid index.
            return nInfoList.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = nInflater.inflate(R.layout.layout_notification_item, parent, false);
                holder = new ViewHolder();
                holder.contentView = convertView.findViewById(R.id.noti_content_view);
                holder.bigContentView = convertView.findViewById(R.id.noti_content_view_large);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NTBean item = nInfoList.get(position);
            // A recycled row still holds the previous entry's views, so both containers are
            // emptied before the new content is applied.
            holder.contentView.removeAllViews();
            holder.bigContentView.removeAllViews();

            if (item.viewSmall != null) {
                try {
                    // RemoteViews.apply builds a new view tree for this context; if it throws, the
                    // row is left empty.
                    View rv = item.viewSmall.apply(nContext, holder.contentView);
                    holder.contentView.addView(rv);

                    int color = getColor(rv);
                    boolean isSystemView = isSystemView(rv);
                    // Recolours when the content looks system-styled or has no solid background
                    // colour (getColor returned 0).
                    if (isSystemView || color == 0) {
                        traceView(rv, isSystemView);
                    }
                } catch (Exception e) {
                }
            }
            return convertView;
        }

        //region trace text content to make sure black color text
        public int getColor(View view) {
            // A fully transparent ColorDrawable also returns 0, so it is treated the same as
            // having no colour.
            Drawable background = view.getBackground();
            if (background instanceof ColorDrawable)
                return ((ColorDrawable) background).getColor();
            return 0;
        }

        /**
         * Depth-first and stops at the first match. It matches light text, a TextView with the
         * text1 or title id, or an ImageView with the icon id.
         */
        boolean isSystemView(View viewGroup) {
            if (viewGroup instanceof ViewGroup) {
                ViewGroup vG = (ViewGroup) viewGroup;
                int count = vG.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = vG.getChildAt(i);
                    if (isSystemView(view)) {
                        return true;
                    }
                }
            } else if (viewGroup instanceof TextView) {
                TextView temp = ((TextView) viewGroup);
                // The lightness check comes first, so light text matches whatever its id.
                if (isLight(temp.getCurrentTextColor()))
                    return true;
                if (viewGroup.getId() == android.R.id.text1)
                    return true;
                if (viewGroup.getId() == android.R.id.title)
                    return true;
            } else if (viewGroup instanceof ImageView) {
                if (viewGroup.getId() == android.R.id.icon)
                    return true;
            } else if (viewGroup instanceof ImageButton) {

            }
            return false;
        }

        /**
         * Weighted brightness compared with 186. White gives 255 and is light; a mid grey with 128
         * in each channel gives 128 and is not.
         */
        boolean isLight(int color) {
            return Color.red(color) * 0.299 +
                    Color.green(color) * 0.587 +
                    Color.blue(color) * 0.114 > 186;
        }

        /**
         * Handles children before the node itself. Every TextView becomes black, and every
         * ImageButton is tinted black. Other ImageViews except the icon are tinted only when
         * isSystemView is set.
         */
        private void traceView(View node, boolean isSystemView) {

            final int childCount = (node instanceof ViewGroup) ? ((ViewGroup) node).getChildCount() : 0;

            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    traceView(((ViewGroup) node).getChildAt(i), isSystemView);
                }
            }

            if (node instanceof TextView) {
                ((TextView) node).setTextColor(Color.BLACK);
            } else if (node instanceof ImageView && !(node instanceof ImageButton)) {
                if (node.getId() == android.R.id.icon)
                    return;
                if (isSystemView) {
                    // SRC_ATOP keeps the image's own alpha, so only its visible pixels take the
                    // tint.
                    int tint = 0xFF1A1A1A;
                    ((ImageView) node).setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
                }
            } else if (node instanceof ImageButton) {
                int tint = Color.BLACK;
                ((ImageButton) node).setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            }
        }
        //endregion

        public static class ViewHolder {
            /**
             * Stored in the row's tag so the two containers are looked up only when the row is
             * first inflated.
             */
            public ViewGroup contentView;
            public ViewGroup bigContentView;
        }
    }

    /**
     * Holds one notification's data, shared between the service's static map and the adapter list.
     */
    public static class NTBean {

        public int mId;
        public String mKey;
        public RemoteViews viewSmall;
        public PendingIntent pIntent;
        public boolean cancelable;
        /**
         * Defaults to false; add uses it to keep an existing entry that has a large view over a
         * new one without.
         */
        public boolean hasLarge = false;
        public String packageName;


        @Override
        public String toString() {
            return "{" +
                    "mId=" + mId +
                    ",packageName=" + packageName +
                    ",mKey=" + mKey +
                    ",cancelable=" + cancelable +
                    '}';
        }


        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NTBean) {
                NTBean bean = (NTBean) obj;
                try {
                    // Matches on id, key and package. A null key or package on the other bean
                    // throws, the exception is caught, and the comparison falls back to identity.
                    return bean.mId == mId && bean.mKey.equals(mKey) && bean.packageName.equals(packageName);
                } catch (Exception e) {
                }
            }
            return super.equals(obj);
        }
    }
}
