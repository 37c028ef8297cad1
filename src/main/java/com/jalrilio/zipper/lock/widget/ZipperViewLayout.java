/*
 * Builds a lock screen view with a zipper that unlocks when dragged open, a clock and date,
 * battery and carrier readouts, a sliding notification panel and an optional passcode or pattern
 * overlay. getZipperLayout inflates the view, and onFinishInflate then finds the child views and
 * creates the zipper helper. openLayout must come next: it registers a broadcast receiver for the
 * readouts enabled in preferences, applies the colours and loads the background. Broadcasts are
 * turned into Handler messages that refresh the text. unRegister releases the helper, the action
 * layout, the notification view and the receiver, and resetLayout closes the zipper again so the
 * view can be reused.
 */
package com.jalrilio.zipper.lock.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalrilio.lockscreen.action.ActionLayout;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.BlurTransform;
import com.jalrilio.zipper.lock.common.ImageHelper;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.lockscreen.Locker;
import com.jalrilio.zipper.lock.lockscreen.NotificationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared state lives in fields set first by initViews and then by openLayout, so openLayout
 * depends on initViews having run.
 */
public class ZipperViewLayout extends FrameLayout {

    /**
     * Message codes posted by mReceiver and mapped to a handler method by the switch in mHandler.
     */
    private static final int MSG_TIME_UPDATE = 100;
    private static final int MSG_BATTERY_UPDATE = 101;
    private static final int MSG_NETWORK_CHANGE = 102;
    public SlidingUpPanelLayout mSlidingUpLayout;
    /**
     * Badge bitmap cached by updateCount, rebuilt only when the count changes.
     */
    Bitmap iconNotification;
    View mNotificationView;
    /**
     * Read from preferences in initViews and passed to the time formatter on every clock refresh.
     */
    private boolean is24 = false;
    private ImageView mImgArrow;
    private Handler mHandler;
    private TelephonyManager mTelephonyManager;
    private final String dateFormat = "EEEE, MMM dd ";
    private TextView tvDate, tvTime1, tvTime2, tvTimea;
    private ActionLayout mActionLayout;
    private PreferencesHelper preferenceHelper;
    private ZipperViewHelper zipperHelper;
    /**
     * Overwritten with the newest view on each getZipperLayout call.
     */
    private static ZipperViewLayout _instance;
    private FrameLayout frameLock;
    /**
     * Volume presses counted by hit(); hitTime is the time of the last press, in milliseconds.
     */
    private int count = 0;
    private long hitTime = 0;
    private int width, height;
    private View relZip;
    boolean isDownFromStart = false;
    private TextView tvNetwork = null;
    private ImageView imNetwork = null, imBattery = null;
    private TextView tvBatteryStat = null;
    private TextView tvBatteryPerc = null;
    private ImageButton pending;
    private View pendingBg;
    /**
     * True while the notification panel is expanded; it gates the pending-icon click, the
     * view_click touch and badge redraws.
     */
    private boolean touch = false;
    /**
     * Result of NotificationView init; when false, no panel listeners are attached and updateCount
     * does nothing.
     */
    private boolean notificationVisible = false;
    private Animation animation;
    public ZipperViewLayout(Context context) {
        super(context);
    }

    public ZipperViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZipperViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ZipperViewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Inflation runs onFinishInflate, so the returned view already has its children wired up.
     */
    public static ZipperViewLayout getZipperLayout(Context context) {
        return _instance = (ZipperViewLayout) LayoutInflater.from(context)
                .inflate(R.layout.layout_zipper, null, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skipped in the layout preview, since initViews needs the Locker singleton.
        if (!isInEditMode()) {
            initViews();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // With no Locker, or with emergency unlock off, keys behave as usual.
        if (Locker.getInstance() == null || !Locker.getInstance().getPreferenceHelper().isEmergencyEnabled()) {
            return super.dispatchKeyEvent(event);
        }
        switch (keyCode) {
            // Both volume keys are consumed on down and up, so the volume does not change; only
            // the down event counts as a press.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) hit();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) hit();
                return true;
            case KeyEvent.KEYCODE_HOME:
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * A press counts toward unlocking only if it comes within 1000 ms of the previous one.
     * Example: a press at t=5000 after a long gap sets count to 1, and a press at t=5600 makes
     * count 2 and unlocks. count is not reset after unlocking, so a third quick press unlocks
     * again. Each branch returns true.
     */
    private boolean hit() {
        if (System.currentTimeMillis() - hitTime < 1000) {
            count++;
            hitTime = System.currentTimeMillis();
            if (count > 1) {
                if (Locker.getInstance() != null)
                    Locker.getInstance().unlockScreen(true);
                return true;
            } else {
                return true;
            }
        } else {
            count = 1;
            hitTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Init UI layout.
     */
    private void initViews() {
        mSlidingUpLayout = findViewById(R.id.sp_unlock);
        mImgArrow = findViewById(R.id.img_layout_unlock_slideup);

        pending = findViewById(R.id.img_pending_notification);
        pendingBg = findViewById(R.id.bg_pending_notification);

        // Tints the slide arrow white over whatever drawable it holds.
        mImgArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mNotificationView = findViewById(R.id.notifiation_container);
        tvDate = findViewById(R.id.tv_date);
        tvTime1 = findViewById(R.id.tv_time_1);
        tvTime2 = findViewById(R.id.tv_time_2);
        tvTimea = findViewById(R.id.tv_time_a);
        tvNetwork = findViewById(R.id.tv_network);
        imNetwork = findViewById(R.id.im_network);
        imBattery = findViewById(R.id.im_battery);
        tvBatteryStat = findViewById(R.id.tv_battery_stat);
        tvBatteryPerc = findViewById(R.id.tv_battery_per);
        frameLock = findViewById(R.id.passcodeview);
        relZip = findViewById(R.id.relZiper);
        // Visible screen size; note that the helper below takes height before width.
        int[] dim = LockUtils.ScreenUtil.getScreenVisibleSize(getContext());
        width = dim[0];
        height = dim[1];
        mTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Needs Locker.getInstance() to be set before inflation, or this dereference fails.
        preferenceHelper = Locker.getInstance().getPreferenceHelper();
        mActionLayout = findViewById(R.id.action_layout);
        mActionLayout.load();

        ImageView zip = findViewById(R.id.imageViewZipper);
        ImageView back = findViewById(R.id.imageViewBackground);
        ImageView pendant = findViewById(R.id.imageViewPendant);
        // The subclass hooks the helper: an opened zipper leads to exit(), and a closed zipper
        // hides the action layout (alpha 0) so it shows only while the zipper is open.
        zipperHelper = new ZipperViewHelper(getContext(), height, width, zip, back, pendant, preferenceHelper) {
            @Override
            protected void unlockZipper() {
                super.unlockZipper();
                ZipperViewLayout.this.exit();
            }

            @Override
            public void onStatusChange(boolean closed) {
                super.onStatusChange(closed);
                ZipperViewLayout.this.mActionLayout.setAlpha(closed ? 0 : 1);
            }
        };
        is24 = preferenceHelper.isIs24();
        // Reports whether the notification panel is in use; the wiring below happens only if it
        // is.
        notificationVisible = NotificationView.getInstance().init(getContext(), this, Locker.getInstance());

        if (notificationVisible) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_shake);
            final View content = findViewById(R.id.zipper_content);
            final View noti = findViewById(R.id.linnotification);
            // Tapping the pending icon expands the panel, but only while it is collapsed.
            pending.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!touch) {
                        mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            });

            // While the panel is expanded, a touch here collapses it and consumes the event;
            // otherwise the touch passes through.
            findViewById(R.id.view_click).setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (touch) {
                        mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        return true;
                    }
                    return false;
                }
            });
            mSlidingUpLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    // Keeps touch, the clickability of view_click and the arrow icon in step with
                    // the panel; other states such as DRAGGING leave them unchanged.
                    if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        touch = false;
                        findViewById(R.id.view_click).setClickable(touch);
                        mImgArrow.setImageResource(R.drawable.ic_slideup);
                    } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        touch = true;
                        findViewById(R.id.view_click).setClickable(touch);
                        mImgArrow.setImageResource(R.drawable.ic_slidedown);
                    }
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    // Cross-fades by offset: at 0 (collapsed) the clock content and badge are
                    // fully shown; at 0.25 content is 0.75 and the notifications 0.25; at 1 only
                    // the notifications show.
                    pendingBg.setAlpha(1 - slideOffset);
                    content.setAlpha(1 - slideOffset);
                    noti.setAlpha(slideOffset);
                    // Mid-drag icon; the end icons are set by onPanelStateChanged.
                    if (slideOffset < 1 && slideOffset > 0)
                        mImgArrow.setImageResource(R.drawable.ic_slide_scroll);
                }
            });
        }
    }


    /**
     * Hides the zipper. With a secured lock, the passcode or pattern frame under it stays and
     * decides the unlock; otherwise the screen unlocks at once.
     */
    void exit() {
        relZip.setVisibility(View.GONE);
        if (!preferenceHelper.isSecuredLockEnabled() && Locker.getInstance() != null)
            Locker.getInstance().unlockScreen(true);
    }

    public void openLayout() {


        // Re-initialises the zipper each time the layout opens.
        if (zipperHelper != null)
            zipperHelper.init();

        // The action layout's action leads to the same exit path as the zipper.
        mActionLayout.setListener("24950fb5-4ce6-4320-b9ef-4dfe7f2415e9", new ActionLayout.IOnAction() {
            @Override
            public void onAction() {
                exit();
            }
        });

        // The no-argument Handler binds to the calling thread's Looper, so openLayout must run on
        // a Looper thread. It is created before the receiver is registered, because onReceive
        // posts to it.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TIME_UPDATE:
                        handleTimeUpdate();
                        break;
                    case MSG_BATTERY_UPDATE:
                        handleBatteryUpdate(msg.arg1, msg.arg2);
                        break;
                    case MSG_NETWORK_CHANGE:
                        handleNetworkChanges();
                        break;
                }
            }
        };


        //start listener
        IntentFilter filter = new IntentFilter();
        // The filter holds only the actions for readouts enabled in preferences.
        if (preferenceHelper.isShowTime()) {
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
        }

        if (preferenceHelper.isShowBattery()) {
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }

        if (preferenceHelper.isShowNetwork()) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        // Registers only if at least one action was added; otherwise mReceiver is nulled so
        // unRegister skips unregistering. ACTION_BATTERY_CHANGED is sticky, so registering
        // delivers the current battery state at once, which is how the battery readout gets its
        // first value.
        if (filter.countActions() > 0) {
            getContext().registerReceiver(mReceiver, filter);
        } else {
            mReceiver = null;
        }

        tvTime1.setTextColor(preferenceHelper.getTimeTextColor());
        tvTime2.setTextColor(preferenceHelper.getTimeTextColor());
        tvTimea.setTextColor(preferenceHelper.getTimeTextColor());
        tvDate.setTextColor(preferenceHelper.getDateTextColor());
        tvNetwork.setTextColor(preferenceHelper.getNetworkColor());
        tvBatteryStat.setTextColor(preferenceHelper.getBatteryColor());
        tvBatteryPerc.setTextColor(preferenceHelper.getBatteryColor());
        // MULTIPLY tints the icons with the chosen colour.
        imNetwork.setColorFilter(preferenceHelper.getNetworkColor(), PorterDuff.Mode.MULTIPLY);
        imBattery.setColorFilter(preferenceHelper.getBatteryColor(), PorterDuff.Mode.MULTIPLY);


        // INVISIBLE rather than GONE keeps the space of each hidden block.
        if (!preferenceHelper.isShowBattery()) {
            findViewById(R.id.lin_batteryInfo).setVisibility(INVISIBLE);
        }

        if (!preferenceHelper.isShowNetwork()) {
            findViewById(R.id.lin_networkInfo).setVisibility(INVISIBLE);
        } else {
            // Network and time are filled in at once rather than waiting for a broadcast;
            // TIME_TICK comes only once a minute.
            handleNetworkChanges();
        }

        if (!preferenceHelper.isShowTime()) {
            findViewById(R.id.lin_timeinfo).setVisibility(INVISIBLE);
        } else {
            handleTimeUpdate();
        }


        // A null builder means there is no background image, and each branch below falls back for
        // that case.
        BitmapRequestBuilder bm = ImageHelper.loadImageWithPlaceHolder(getContext(), preferenceHelper);
        // Secured mode shows the frame with a dark background and adds the lock view by style: 0
        // gives a passcode, 1 a pattern, and any other value adds nothing.
        if (preferenceHelper.isSecuredLockEnabled()) {
            frameLock.setVisibility(VISIBLE);
            frameLock.setBackgroundColor(0xFF1E1E1E);
            if (preferenceHelper.getLockStyle() == 0) {
                frameLock.addView(PasscodeView.fromXml(getContext(), frameLock));
            } else if (preferenceHelper.getLockStyle() == 1) {
                frameLock.addView(PatternLocker
                        .fromXml(getContext(), null));
            }


            if (bm != null) {
                // The background is blurred behind the lock view; if no bitmap comes back, the
                // frame goes solid black.
                bm.transform(new BlurTransform(getContext())).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        if (resource != null) {
                            ((ImageView) findViewById(R.id.back_image)).setImageBitmap(resource);
                        } else {
                            frameLock.setBackgroundColor(Color.BLACK);
                        }
                    }
                });
            } else {
                frameLock.setBackgroundColor(Color.BLACK);
            }
        } else {
            // Without a secured lock, the frame only carries the background, and it is hidden when
            // no image loads.
            if (bm != null) {
                bm.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        if (resource != null) {
                            ((ImageView) findViewById(R.id.back_image)).setImageBitmap(resource);
                        } else {
                            frameLock.setVisibility(GONE);
                        }
                    }
                });
            } else {
                frameLock.setVisibility(GONE);
            }
        }
    }

    /**
     * Uses the network operator name only when the SIM is ready, then falls back to the SIM
     * operator name. If both are empty, for example with no SIM, it shows the no-service icon and
     * text.
     */
    protected void handleNetworkChanges() {
        if (tvNetwork == null || mTelephonyManager == null)
            return;
        String netName = mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY ? null : mTelephonyManager.getNetworkOperatorName();
        if (TextUtils.isEmpty(netName)) netName = mTelephonyManager.getSimOperatorName();

        if (!TextUtils.isEmpty(netName)) {
            tvNetwork.setText(netName);
            imNetwork.setImageResource(R.drawable.network);
        } else {
            imNetwork.setImageResource(R.drawable.no_network);
            tvNetwork.setText(R.string.no_service);
        }


    }

    /**
     * Handle battery update
     * 更新电池信息
     *
     * @param status
     * @param level
     */

    private void handleBatteryUpdate(int status, int level) {
        if (tvBatteryPerc == null) return;
        tvBatteryPerc.setText(String.valueOf(level) + "%");
        // While charging, the charging icon replaces the level icon.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            tvBatteryStat.setText("Charging");
            imBattery.setImageResource(R.drawable.charging);
        } else {
            int res = 0;
            // Full text only at 100. Icon bands: 12 or below gives battery_10, 13–24 battery_25,
            // 25–49 battery_50, 50–74 battery_75 and 75 or above battery_100; for example, level
            // 30 gives battery_50.
            tvBatteryStat.setText((level < 100) ? "Battery" : "Battery Full");
            if (level <= 12) {
                res = R.drawable.battery_10;
            } else if (level < 25) {
                res = R.drawable.battery_25;
            } else if (level < 50) {
                res = R.drawable.battery_50;
            } else if (level < 75) {
                res = R.drawable.battery_75;
            } else {
                res = R.drawable.battery_100;
            }
            imBattery.setImageResource(res);
        }
    }

    /**
     * handle time update .
     */
    @SuppressLint("SimpleDateFormat")
    private void handleTimeUpdate() {
        if (tvTime1 != null) {
            // getTimes returns three parts for the three clock views; the tvTime1 check guards all
            // three.
            String[] times = LockUtils.TimeUtils.getTimes(is24);
            tvTime1.setText(times[0]);
            tvTime2.setText(times[1]);
            tvTimea.setText(times[2]);
        }
        // Fixed US locale, so day and month names stay in English whatever the device language;
        // for example, "Monday, Jan 05 " with the pattern's trailing space.
        String date = new SimpleDateFormat(dateFormat, Locale.US)
                .format(new Date());
        if (tvDate != null)
            tvDate.setText(date);
    }


    /**
     * Reverses exit(): resets the helper, shows the zipper again and reloads the actions.
     */
    public void resetLayout() {
        if (zipperHelper != null)
            zipperHelper.reset();
        relZip.setVisibility(VISIBLE);

        mActionLayout.load();
    }

    public void stop() {

    }

    /**
     * Releases what openLayout and initViews set up; the receiver is unregistered only if it was
     * registered.
     */
    public void unRegister() {
        if (zipperHelper != null)
            zipperHelper.release();

        if (mActionLayout != null)
            mActionLayout.destroy();

        NotificationView.getInstance().unregister(getContext());

        if (getContext() != null && mReceiver != null)
            getContext().unregisterReceiver(mReceiver);
    }


    /**
     * Runs on the main thread and posts a message rather than updating views directly. Time
     * actions map to MSG_TIME_UPDATE. Battery status and level go into arg1 and arg2, with UNKNOWN
     * and 0 as defaults. Connectivity maps to MSG_NETWORK_CHANGE, and other actions are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action == null) return;
            if (!Intent.ACTION_TIME_TICK.equals(action) &&
                    !Intent.ACTION_TIME_CHANGED.equals(action) &&
                    !Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {

                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    Message msg = mHandler.obtainMessage(MSG_BATTERY_UPDATE,
                            status, level);
                    mHandler.sendMessage(msg);
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_CHANGE));
                }
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_UPDATE));
            }
        }
    };

    /**
     * Starts at -1 so the first call always builds a bitmap, even for a count of 0.
     */
    private int lastCount = -1;

    /**
     * The badge is rebuilt and the shake cleared only when the count changes. While the panel is
     * expanded the new bitmap is only cached, and a later call applies it. Each call with the
     * panel collapsed sets the bitmap again and restarts the shake if the count is positive.
     */
    public void updateCount(int count) {
        if (!notificationVisible)
            return;
        if (lastCount != count) {
            lastCount = count;
            pendingBg.setVisibility(count == 0 ? INVISIBLE : VISIBLE);
            pending.clearAnimation();

            iconNotification = createIconBitmap(getContext(), count);
        }
        if (!touch) {
            if (iconNotification != null) {
                pending.setImageBitmap(iconNotification);
                if (animation != null && count > 0)
                    pending.startAnimation(animation);
            }
        }
    }

    private static final Canvas sCanvas = new Canvas();

    static {
        // The filter clears dithering and turns on bitmap filtering for drawing on the shared
        // canvas.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * A count of 0 or less returns the plain bell icon. Otherwise the icon is copied into a new
     * ARGB bitmap with a red rounded badge at top right that holds the count, shown as "99+" from
     * 100 up.
     */
    private static Bitmap createIconBitmap(Context context, int count) {
        Resources resources = context.getResources();
        String text;
        Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.ic_notifications_white);
        if (count <= 0) return icon;
        int width = icon.getWidth();
        Bitmap mask = Bitmap.createBitmap(width, icon.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mask);

        float textSize = LockUtils.DpiUtil.dipToPx(context, 12);

        Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        text = String.valueOf(count);
        if (count >= 100) {
            text = "99+";
        }


        float bubleHeight = LockUtils.DpiUtil.dipToPx(context, 18);
        float bubbleRadius = LockUtils.DpiUtil.dipToPx(context, 6);
        float arc = LockUtils.DpiUtil.dipToPx(context, 9);
        // Adds 1 and truncates, which rounds the measured width up to a whole pixel.
        float textWidth = (int) (textPaint.measureText(text) + 1);

        // The badge gets 6dp of padding on each side but is never narrower than 18dp. Example at
        // 1x density: a text of 7.3px gives textWidth 8, and max(12+8, 18) = 20.
        float bubleWidth = Math.max(2 * bubbleRadius + textWidth, LockUtils.DpiUtil.dipToPx(context, 18));

        // Inset 1px from the top and right edges, and 18dp tall.
        RectF bound = new RectF(width - bubleWidth - 1, 1, width - 1, bubleHeight + 1);
        Paint bubleBack = new Paint();
        bubleBack.setAntiAlias(true);

        bubleBack.setColor(Color.RED);
        canvas.drawBitmap(icon, 0, 0, null);
        // The icon is drawn first so that the badge covers its corner.
        canvas.drawRoundRect(bound, arc, arc, bubleBack);


        // x centres the text in the badge: the badge's left edge width-bubleWidth-1 plus
        // (bubleWidth-textWidth)/2 simplifies to this expression. The baseline sits at textSize
        // from the top.
        canvas.drawText(text, width - (bubleWidth + textWidth) / 2 - 1, textSize, textPaint);

        return mask;
    }

}
