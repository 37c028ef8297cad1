/*
 * Runs the home screen of a zipper-style lock screen. It handles first-run onboarding, a zipper
 * control that switches the lock service on and off, and a slide-up settings panel. onCreate
 * checks runtime and overlay permissions and shows a welcome layer until the policy is accepted
 * and nothing is missing. The settings panel is built from inflated rows whose view ids are small
 * integers. Each row's checkbox gets that id plus 100, and onClick and onCheckedChanged dispatch
 * on those ids to read and write PreferencesHelper. Results from settings screens, pickers, the
 * crop screen and the secure-lock screen come back through onActivityResult, matched by request
 * code. Subclasses supply the intents for the secure-lock, wallpaper and grid screens.
 */
package com.jalrilio.zipper.lock;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.jalrilio.zipper.lock.common.BlurTransform;
import com.jalrilio.zipper.lock.common.ColorPickerDialog;
import com.jalrilio.zipper.lock.common.FingerPrintManager;
import com.jalrilio.zipper.lock.common.ImageHelper;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.common.MobileInfoUtils;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.lockscreen.NotificationView;
import com.jalrilio.zipper.lock.services.LockActivity;
import com.jalrilio.zipper.lock.services.RebootReceiver;
import com.jalrilio.zipper.lock.services.ScreenRecieverService;
import com.jalrilio.zipper.lock.views.AppNextBanner;
import com.jalrilio.zipper.lock.widget.HomeZipperViewHelper;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.yalantis.ucrop.Crop;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so only a subclass providing the three intent factories can be launched. It is itself
 * the click listener for every settings row and the change listener for every row checkbox.
 */
public abstract  class PHomeActivity extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {


    /**
     * Section containers for the settings rows. A row is later found again with
     * findViewById(rowId) on its own section, so each id must be unique within its section.
     */
    private LinearLayout linLock, linClock, linStatus, linTheme,linOther;
    /**
     * Assigned at the start of initSlider, which onCreate calls before posting the zipper
     * runnable, so the runnable and later handlers can read it.
     */
    private PreferencesHelper preferenceHelper;

    /**
     * Alert icon next to the settings. initPref sets its tint and visibility from the
     * MobileInfoUtils.isAdvance result.
     */
    private ImageButton imageNotification;
    /**
     * Request code for the notification listener settings screen. It is matched in
     * onActivityResult and also passed there directly when that screen can't be opened.
     */
    private int REQUEST_OPEN_NOTIFICATIONSETTINGS = 267;

    public PHomeActivity() {
    }

    /**
     * Reloads the banner on every resume, including the first one after onCreate, so the layout
     * must contain R.id.banner.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppNextBanner bannerAppNext = findViewById(R.id.banner);
        bannerAppNext.reload();
    }

    /**
     * Only set inside the runnable posted in onCreate, so it stays null until the first layout
     * pass has run.
     */
    private HomeZipperViewHelper zipper;

    /**
     * Permissions that can still be asked for with the system dialog. Rebuilt from scratch by each
     * askablePermission call.
     */
    private final List<String> ask = new ArrayList<>();
    /**
     * Permissions that askablePermission classed as DISABLE, which the user can only grant from
     * the app details settings screen.
     */
    private final List<String> disabled = new ArrayList<>();
    /**
     * Starts true, and askablePermission returns before updating it below API 23, so on those
     * versions the overlay never counts as missing.
     */
    private boolean hasWindowPermission = true;

    /**
     * Builds the settings panel first, then defers the zipper setup until layout. It then chooses
     * between the review prompt and the welcome/permission layer.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        StartAppSDK.init(this, AdContainer.STARTAPPID, false);
        super.onCreate(savedInstanceState);
        // From API 21 the status bar is made translucent so the home layout can draw behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_home2);
        AdContainer.init(this);
        final ImageView imageViewZipper = findViewById(R.id.imageViewZipper);
        final ImageView imageViewBackground = findViewById(R.id.imageViewBackground);
        final ImageView imageViewPendant = findViewById(R.id.imageViewPendant);
        animImg = findViewById(R.id.arrow);
        // Must run before the posted runnable, because it sets preferenceHelper, which the
        // runnable reads.
        initSlider();
        RebootReceiver.initNotification(getApplicationContext());
        // Posting to a view defers the work until after layout, so relZiper already has a measured
        // height. Read earlier, getHeight would return 0.
        animImg.post(new Runnable() {
            @Override
            public void run() {
                // unlockZipper(true) enables the lock and sets the arrow to 0 degrees, and false
                // goes through onLockToggle(false) and sets 180. This matches the initial rotation
                // chosen from isLockEnabled below.
                zipper = new HomeZipperViewHelper(PHomeActivity.this, findViewById(R.id.relZiper).getHeight(), LockUtils.ScreenUtil.getScreenWidth(getApplicationContext()), imageViewZipper, imageViewBackground, imageViewPendant) {
                    @Override
                    protected void unlockZipper(boolean unlock) {
                        onLockToggle(unlock);
                        animImg.setRotation(unlock ? 0 : 180);
                    }
                };
                // A frame animation doesn't play when it is only set on the view, so start is
                // called explicitly after setImageDrawable.
                AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.anim_frame);
                animImg.setImageDrawable(animation);
                animation.start();
                animImg.setRotation(preferenceHelper.isLockEnabled() ? 0 : 180);
                zipper.init(preferenceHelper.isLockEnabled());
            }
        });
        // Fills ask and disabled and refreshes hasWindowPermission before needPermission is
        // computed from them.
        askablePermission();
        // True if any runtime permission is missing or refused, or drawing over other apps isn't
        // allowed.
        boolean needPermission = this.ask.size() > 0 || this.disabled.size() > 0 || !hasWindowPermission;
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
        // The welcome layer is skipped only when the policy flag was saved by onAgreed and no
        // permission is needed. Otherwise it is shown again, even on a later launch.
        if (pre.getBoolean("policy_accepted_new", false) && !needPermission) {
            findViewById(R.id.welcome).setVisibility(View.GONE);
            // Review prompt built with a threshold of 4 and a session count of 5. Submitted
            // feedback is sent on through onFeedback.
            new AppReviewDialog.Builder(this)
                    .threshold(4)
                    .session(5)
                    .onRatingBarFormSumbit(new AppReviewDialog.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(String feedback) {
                            onFeedback(PHomeActivity.this, feedback);
                        }
                    }).build().show();
        } else {
            // Welcome path: builds the agreement link, then labels the button by whether
            // permissions are still needed.
            setText();
            findViewById(R.id.permission_text).setVisibility(needPermission ? View.VISIBLE : View.GONE);
            ((Button) findViewById(R.id.btn_done)).setText(needPermission ? "Allow Permssion" : "Let's GO");
            // Re-checks permissions on every tap and handles the most blocking case first:
            // settings-only permissions, then requestable ones, then the overlay. onAgreed runs
            // only when all three are clear.
            findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askablePermission();
                    if (disabled.size() > 0) {
                        showPermissionAlert();
                    } else if (ask.size() > 0) {
                        // The first-time flag is cleared before requesting. After that, a refused
                        // permission with no rationale is classed DISABLE instead of ASK.
                        PermissionHelper.firstTimeAskingPermission(PHomeActivity.this, false);
                        ActivityCompat.requestPermissions(PHomeActivity.this, ask.toArray(new String[0]), 33331);
                    } else {
                        if (!hasWindowPermission) {
                            showAlertWindow();
                        } else
                            onAgreed(v);
                    }
                }
            });
            findViewById(R.id.welcome).setVisibility(View.VISIBLE);
            ImageView blurImageGuide = findViewById(R.id.blur_image_guide);
            // Shows a blurred copy of the first built-in wallpaper behind the welcome content.
            Glide.with(this).load(R.drawable.lock_wallpaper_1).asBitmap().transform(new BlurTransform(getApplicationContext())).into(blurImageGuide);
        }
    }

    /**
     * Sends the user to this package's app details settings. Cancel closes the activity, because
     * the lock can't work without these permissions.
     */
    private void showPermissionAlert() {
        new AlertDialog.Builder(this).setTitle("Requires Permission!!")
                .setMessage("This Lock Screen App requires permissions that is only used for app functions,We do not save or store any personal data,Proceed to allow Permission from Settings.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the settings screen fails to start, the exception is dropped and the
                        // dialog simply closes.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PHomeActivity.this.finish();
            }
        }).create().show();
    }

    /**
     * Opens the overlay permission screen for this package with request code 12. onActivityResult
     * re-checks the result and shows this dialog again if the permission is still missing. Cancel
     * finishes the activity.
     */
    private void showAlertWindow() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle("Need \"Draw over other Apps\" Permission")
                .setMessage("You also need to permit drawing over other apps to show Lock Screen,Please proceed by allow")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 12);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PHomeActivity.this.finish();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Sorts the three runtime permissions into ask or disabled using PermissionHelper states. Both
     * lists are cleared first so repeated calls don't pile up duplicates.
     */
    private void askablePermission() {
        ask.clear();
        disabled.clear();
        // Returns before hasWindowPermission is updated, so it keeps its previous value (true on
        // first use).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // below android M, nothing to ask
            return;
        }
        hasWindowPermission = Settings.canDrawOverlays(this.getApplicationContext());
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS};
        PermissionHelper.PermissionState state;
        // PERMITTED permissions go in neither list. For example, storage granted, phone state with
        // a rationale (DENY) and accounts refused after the flag was cleared (DISABLE) gives ask =
        // [phone state] and disabled = [accounts].
        for (String permission : permissions) {
            state = PermissionHelper.checkPermission(PHomeActivity.this, permission);
            if (state == PermissionHelper.PermissionState.ASK ||
                    state == PermissionHelper.PermissionState.DENY) {
                ask.add(permission);
            } else if (state == PermissionHelper.PermissionState.DISABLE) {
                disabled.add(permission);
            }
        }
    }


    /**
     * Only answers the request made from the welcome button. It re-sorts the permissions and
     * relabels the button, and leaves the next step to the next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (33331 == requestCode) {
            askablePermission();
            boolean needPermission = this.ask.size() > 0 || this.disabled.size() > 0 || !hasWindowPermission;
            ((Button) findViewById(R.id.btn_done)).setText(needPermission ? "Still Needs Permssion" : "Let's GO");
        }
    }



    /**
     * Close button, handled like Back, so an open settings panel slides away first.
     */
    public void onCross(View view) {
        onBackPressed();
    }

    /**
     * Rate prompt with a threshold of 5 and a session count of 1. Feedback goes to onFeedback.
     */
    public void onRateApp(View view) {
        new AppReviewDialog.Builder(this).title("How is your experience, Does this app deserve a 5-star?")
                .positiveButtonText("Later")
                .threshold(5).session(1)
                .onRatingBarFormSumbit(new AppReviewDialog.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        onFeedback(PHomeActivity.this, feedback);
                    }
                }).build().show();
    }

    /**
     * Opens an email chooser with the feedback text and the app name in the subject. Request code
     * 200 isn't matched in onActivityResult, so returning shows an ad through the final else
     * branch. Failures are ignored.
     */
    public static void onFeedback(Activity activity, String feedback) {
        if (activity == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@zipperlock.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + activity.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, feedback);
            activity.startActivityForResult(Intent.createChooser(intent, "via"), 200);
        } catch (Exception ignore) {
        }
    }

    public void onShareApp(View view) {
        share(this);
    }

    public void onMoreApp(View view) {
        moreApps(this);
    }


    /**
     * Records synchronously that the settings were opened, then makes the panel visible and plays
     * the slide-up animation. The listener's callbacks are empty.
     */
    public void onSlider(View view) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("settings_clicked", true).commit();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.layout_slide).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_slide).startAnimation(anim);
    }

    /**
     * Disabling with a secure lock set changes nothing yet. It opens the secure screen with an
     * unlock extra, and the zipper is turned off only when request 103 returns RESULT_OK. Without
     * a secure lock, the preference is cleared and the service stopped at once.
     */
    public void onLockToggle(boolean isLock) {
        Intent service = new Intent(this, ScreenRecieverService.class);
        if (!isLock) {
            if (preferenceHelper.isSecuredLockEnabled()) {
                Intent i = getSecureIntent();
                i.putExtra("unlock", true);
                startActivityForResult(i, 103);
                showMessage("Verify Passcode/Pattern to disable lock");
            } else {
                preferenceHelper.setLockEnabled(false);
                stopService(service);
                showMessage("Lock Disabled");
            }
            return;
        }
        preferenceHelper.setLockEnabled(true);
        // From API 26 (O) the service must be started as a foreground service.
        if (LockUtils.API >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
        showMessage("Lock Enabled");
        // setPackage limits the LOCK_ENABLE broadcast to receivers in this package.
        sendBroadcast(new Intent(ScreenRecieverService.LOCK_ENABLE).setPackage(getPackageName()));
    }

    /**
     * Row ids by section: 1–9 lock, 11–15 clock, 16–19 status bar, 31–37 theme and 51–53 other.
     * onClick and onCheckedChanged switch on these same numbers.
     */
    private void initSlider() {
        preferenceHelper = PreferencesHelper.getInstance(this);
        imageNotification = findViewById(R.id.image_notification);
        linLock = findViewById(R.id.general_list);
        linClock = findViewById(R.id.clock_list);
        linStatus = findViewById(R.id.status_list);
        linTheme = findViewById(R.id.theme_list);
        linOther = findViewById(R.id.other_list);
        linLock.addView(initItem(1, R.string.preview, "Click to preview Lock Screen"));
        linLock.addView(initItemSwitch(3, R.string.quick_unlock));
        linLock.addView(initItemSwitch(2, R.string.home_key));
        // Replaces the default Enabled/Disabled text for row 2. changeCheck skips summaries for id
        // 2 so this text stays.
        changeSummary(linLock, 2, getString(R.string.home_key_summary));
        // Row 9 exists only on devices that can use a fingerprint. changeCheck and changeSummary
        // return early when it is absent.
        if (FingerPrintManager.canUseFingerprint(this)) {
            linLock.addView(initItemSwitch(9, R.string.user_finger_key));
            changeSummary(linLock, 9, getString(R.string.user_finger_key_summary));
        }
        linLock.addView(initItem(4, R.string.disable_lock_sreen, "Disable other lock to avoid multiple LockScreen"));

        linLock.addView(initItem(5, R.string.security_lock_title));
        linLock.addView(initItemSwitch(6, R.string.vibrater));
        linLock.addView(initItemSwitch(7, R.string.sound));
        // Row 8 is added only from API 18, and initPref checks the same version before touching
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            linLock.addView(initItemSwitch(8, R.string.notification));
        linClock.addView(initItemSwitch(11, R.string.hr_format));
        linClock.addView(initItemSwitch(15, R.string.show_time));
        linClock.addView(initItem(13, R.string.time_color));
        linClock.addView(initItem(14, R.string.date_color));
        linStatus.addView(initItemSwitch(16, R.string.show_network));
        linStatus.addView(initItem(17, R.string.color_network));
        linStatus.addView(initItemSwitch(18, R.string.show_battery));
        linStatus.addView(initItem(19, R.string.color_battery));
        linTheme.addView(initItem(31, R.string.wallpaper));

        linTheme.addView(initItem(33, R.string.custom_wallpaper, "Set Wallpaper from Gallery"));
        linTheme.addView(initItemSwitch(37, R.string.no_wallpaper));
        linTheme.addView(initItem(35, R.string.pendant,"Choose from variety of Pendants"));
        linTheme.addView(initItem(36, R.string.zipper,"Choose from variety of Zippers"));
        linOther.addView(initItem(51, R.string.rate_app));
        linOther.addView(initItem(52, R.string.share_app));
        linOther.addView(initItem(53, R.string.title_privacy));
        // Runs after every row is added, because changeCheck and changeSummary find the rows by
        // id.
        initPref();
    }


    /**
     * Dispatches on request code. Branches that return early skip the refresh of the no-wallpaper
     * checkbox at the end.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Overlay permission screen: re-checks the permission, shows the request again if still
        // denied, and relabels the welcome button.
        if (12 == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasWindowPermission = Settings.canDrawOverlays(getApplicationContext());
                if (!hasWindowPermission) showAlertWindow();
                ((Button) findViewById(R.id.btn_done)).setText(!hasWindowPermission ? "Still Needs Permssion" : "Let's GO");
            }
            return;
        } else if (requestCode == 101) {
            preferenceHelper.reloadPref();
            boolean secure = preferenceHelper.isSecuredLockEnabled();
            changeSummary(linLock, 5, secure);
        } else if (requestCode == 100 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            int[] s = LockUtils.ScreenUtil.getScreenSize(this);
            Crop.of(data.getData(), Uri.fromFile(ImageHelper.createNewFile(this)))
                    .withAspectRatio(s[0], s[1])
                    .useInvertStatusBar()
                    .start(this, 102);
        } else if (requestCode == 105 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            int[] s = LockUtils.ScreenUtil.getScreenSize(this);
            Crop.of(data.getData(), Uri.fromFile(ImageHelper.createBackNewFile(this)))
                    .withAspectRatio(s[0], s[1])
                    .useInvertStatusBar()
                    .start(this, 106);
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            String b = data.getExtras().get("com.yalantis.ucrop.OutputUri").toString();
            Uri uri = Uri.parse(b);
            preferenceHelper.setBgPath(uri.getPath());
            ImageHelper.loadCache(this, ImageHelper.createNewFile(this).getAbsolutePath());
        } else if (requestCode == 106 && resultCode == RESULT_OK) {
            String b = data.getExtras().get("com.yalantis.ucrop.OutputUri").toString();
            Uri uri = Uri.parse(b);
            preferenceHelper.setBackBgPath(uri.getPath());
            ImageHelper.loadCache(this, ImageHelper.createBackNewFile(this).getAbsolutePath());
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            animImg.setRotation(180);
            zipper.setEnable(false);
        } else if (requestCode == REQUEST_OPEN_NOTIFICATIONSETTINGS) {
            boolean isLock = NotificationView.isEnabled(getApplicationContext());
            this.preferenceHelper.setNotification(isLock);
            changeCheck(linLock, 8, isLock);
            return;
        } else {
            AdContainer.showAd(this);
        }
        changeCheck(linTheme, 37, preferenceHelper.isNoBackground());
    }

    /**
     * Restarts the lock service if the lock is enabled, then copies each stored preference into
     * its row.
     */
    private void initPref() {
        Intent service = new Intent(this, ScreenRecieverService.class);
        if (preferenceHelper.isLockEnabled()) {
            if (LockUtils.API >= Build.VERSION_CODES.O) startForegroundService(service);
            else startService(service);
        }


        // changeCheck calls setChecked, which fires onCheckedChanged when the state changes, so
        // these calls also write the same values back to preferences.
        changeCheck(linLock, 3, preferenceHelper.isEmergencyEnabled());
        changeCheck(linLock, 2, preferenceHelper.canLockHomeKey());
        if (FingerPrintManager.canUseFingerprint(this)) {
            changeCheck(linLock, 9, preferenceHelper.canUserFingerprint());
        }

        changeCheck(linLock, 6, preferenceHelper.isVibrate());
        changeCheck(linLock, 7, preferenceHelper.isSound());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Shown as on only when the preference is set and notification listener access is also
            // granted.
            changeCheck(linLock, 8, preferenceHelper.isNotificationEnabled() && NotificationView.isEnabled(getApplicationContext()));
        }
        changeCheck(linClock, 11, preferenceHelper.isIs24());
        changeCheck(linClock, 15, preferenceHelper.isShowTime());

        changeCheck(linStatus, 16, preferenceHelper.isShowNetwork());
        changeCheck(linStatus, 18, preferenceHelper.isShowBattery());

        changeCheck(linTheme, 37, preferenceHelper.isNoBackground());
        final boolean secure = preferenceHelper.isSecuredLockEnabled();
        changeSummary(linLock, 5, secure);

        // Indicator states: a positive value with need_start still true marks isAdvance and shows
        // the icon in its own colours. A negative value hides it. Anything else, such as a
        // positive value after need_start was cleared, tints it cyan.
        int advance = MobileInfoUtils.isAdvance(this, false);
        imageNotification.setImageResource(R.drawable.alert);
        imageNotification.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        imageNotification.setVisibility(View.VISIBLE);
        if (advance > 0 && this.getSharedPreferences("advance", Context.MODE_PRIVATE).getBoolean("need_start", true)) {
            isAdvance = true;
            imageNotification.clearColorFilter();
        } else if (advance < 0) {
            imageNotification.setVisibility(View.INVISIBLE);
        } else {
            imageNotification.setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Set only by initPref. It decides whether onNotification passes the isAdvance value or 0 to
     * the dialog.
     */
    private boolean isAdvance = false;

    public void onNotification(View view) {
        if (isAdvance) {
            showAdvanceAlert(MobileInfoUtils.isAdvance(this, false));
        } else {
            showAdvanceAlert(0);
        }
    }


    /**
     * The int is passed to MobileInfoUtils for the title and message. Confirming always clears
     * need_start, and calls isAdvance with true only when the value is positive.
     */
    private void showAdvanceAlert(final int stringId) {
        final boolean hasAdvance = MobileInfoUtils.isAdvance(this, false) > 0;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(MobileInfoUtils.getTitle(stringId))
                .setMessage(MobileInfoUtils.getMessage(stringId))
                .setPositiveButton(hasAdvance ? "Allow" : "Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Once cleared, initPref stops marking isAdvance on later creates.
                            PHomeActivity.this.getSharedPreferences("advance", Context.MODE_PRIVATE).edit().putBoolean("need_start", false).commit();
                            if (hasAdvance) {
                                MobileInfoUtils.isAdvance(PHomeActivity.this, true);
                            }
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Screen for setting or verifying the passcode/pattern. It is started with request 101 from
     * row 5 and with 103 plus an unlock extra when disabling.
     */
    protected abstract Intent getSecureIntent();

    /**
     * Wallpaper chooser started from row 31 with request 333.
     */
    protected abstract Intent getWallIntent();

    /**
     * Shared grid screen. startAct adds a type extra to select its content.
     */
    protected abstract Intent getGridIntent();

    /**
     * Type 0 comes from the pendant row and type 1 from the zipper row, giving request codes 205
     * and 206. Neither is matched in onActivityResult, so both end in the ad branch.
     */
    private void startAct(int type) {
        Intent intent = getGridIntent();
        intent.putExtra("type", type);
        startActivityForResult(intent, 205 + type);
    }


    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Arrow over the zipper. Its rotation shows the lock state: 0 when enabled, 180 when disabled.
     */
    ImageView animImg;

    /**
     * Row clicks by id. Switch rows toggle their checkbox, so a row tap and a checkbox tap both
     * end in onCheckedChanged. Colour rows open a picker, and the other rows open screens or
     * dialogs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 1:
                LockActivity.startLock(this, true);
                break;
            case 2:
                changeCheckState(linLock, 2);
                break;
            case 3:
                changeCheckState(linLock, 3);
                break;
            // Opens the system security settings so the user can turn off another screen lock. If
            // that screen can't start, the toast is skipped.
            case 4:
                try {
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(intent);
                    Toast.makeText(this, R.string.disable_lock_screen_summary, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                break;
            case 5:
                startActivityForResult(getSecureIntent(), 101);
                break;

            case 6:
                changeCheckState(linLock, 6);
                break;
            case 7:
                changeCheckState(linLock, 7);
                break;
            case 8:
                changeCheckState(linLock, 8);
                break;
            case 9:
                changeCheckState(linLock, 9);
                break;
            case 11:
                changeCheckState(linClock, 11);
                break;
            case 13:
                changeColor(13);
                break;
            case 14:
                changeColor(14);
                break;
            case 15:
                changeCheckState(linClock, 15);
                break;
            case 17:
                changeColor(17);
                break;
            case 19:
                changeColor(19);
                break;
            case 16:
                changeCheckState(linStatus, 16);
                break;
            case 18:
                changeCheckState(linStatus, 18);
                break;
            case 21:
                changeCheckState(linStatus, 21);
                break;
            case 31:
                startActivityForResult(getWallIntent(), 333);
                break;
            // Opens a menu to choose whether the gallery image is for the foreground or the
            // background.
            case 33:
                animPopup(v);
                break;
            case 35:
                startAct(0);
                break;
            case 36:
                startAct(1);
                break;
            case 37:
                changeCheckState(linTheme, 37);
                break;
            case 51:
                onRateApp(v);
                break;
            case 52:
                onShareApp(v);
                break;
            // Shows the policy in read-only mode, so confirming doesn't call onAgreed.
            case 53:
                showAlert(true);
                break;
        }
    }

    /**
     * Checkbox ids are the row id plus 100, so case 6 + 100 handles row 6's box. Summaries are
     * updated only for the rows whose subtitle shows the state.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (view.getId()) {
            case 2 + 100:
                preferenceHelper.setCanLockHomeKey(isChecked);
                break;
            case 3 + 100:
                preferenceHelper.setEmergencyEnabled(isChecked);
                changeSummary(linLock, 3, !isChecked ? "Disabled" : "Enabled");
                break;
            case 9 + 100:
                preferenceHelper.setCanUserFingerprint(isChecked);
                break;
            case 6 + 100:
                preferenceHelper.setVibrate(isChecked);
                changeSummary(linLock, 6, !isChecked ? "Disabled" : "Enabled");
                break;
            case 7 + 100:
                preferenceHelper.setSound(isChecked);
                changeSummary(linLock, 7, !isChecked ? "Disabled" : "Enabled");
                break;
            // Turning notifications on without listener access returns before saving and opens the
            // access dialog. The preference and box are then set to the real access state by the
            // dialog's outcome.
            case 8 + 100:
                boolean enabledNotification = NotificationView.isEnabled(getApplicationContext());
                if (!enabledNotification && isChecked) {
                    handlerNotificationAlert();
                    return;
                }
                boolean showNotification = isChecked && enabledNotification;
                this.preferenceHelper.setNotification(showNotification);
                changeSummary(linLock, 8, !showNotification ? "Disabled" : "Enabled");
                break;
            case 11 + 100:
                preferenceHelper.setIs24(isChecked);
                break;
            case 15 + 100:
                preferenceHelper.setShowTime(isChecked);
                break;
            case 16 + 100:
                preferenceHelper.setShowNetwork(isChecked);
                break;
            case 18 + 100:
                preferenceHelper.setShowBattery(isChecked);
                break;
            case 121:
                preferenceHelper.setCustomTextEnable(isChecked);
                break;
            case 137:
                preferenceHelper.setNoBackground(isChecked);
                break;
        }
    }


    /**
     * Foreground picks request 100 and background picks 105. Any other menu item keeps 100.
     */
    private void animPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.speed, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int pos = 100;
                if (item.getItemId() == R.id.foreground) {
                } else if (item.getItemId() == R.id.background) {
                    pos = 105;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        popup.show();
    }


    /**
     * Called with a null view from the policy dialog, so it must not use its argument. It enables
     * the lock and starts the service, turns on the zipper and drops the blurred image. The
     * welcome layer fades over 300 ms and is hidden when the fade ends.
     */
    public void onAgreed(View view) {
        Intent service = new Intent(this, ScreenRecieverService.class);
        preferenceHelper.setLockEnabled(true);
        if (LockUtils.API >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
        this.showMessage("Lock Enabled");
        zipper.setEnable(true);
        ((ImageView) findViewById(R.id.blur_image_guide)).setImageResource(0);
        final View welcome = findViewById(R.id.welcome);
        ObjectAnimator animator = ObjectAnimator.ofFloat(welcome, "alpha", 1, 0);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                welcome.setVisibility(View.GONE);
            }
        });
        animator.start();
        // commit writes synchronously, so the accepted flag is on disk before the activity can be
        // recreated.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("policy_accepted_new", true).commit();
    }

    /**
     * Appends " Privacy Policy" (15 characters) to the agreement text. The whole suffix is set
     * bold italic, and tapping it opens the policy dialog in agree mode.
     */
    private void setText() {
        String s = getString(R.string.welcome_agreement_text);
        TextView textView = findViewById(R.id.text_agreement);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showAlert(false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFFCFCFCF);
            }
        };
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(s);
        spannableStringBuilder.append(" Privacy Policy");
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                s.length(), spannableStringBuilder.length(),
                0);

        // Starting at length − 14 leaves out the leading space, so only the words "Privacy Policy"
        // are tappable.
        spannableStringBuilder.setSpan(clickableSpan, spannableStringBuilder.length() - 14,
                spannableStringBuilder.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

    }

    /**
     * Shows the bundled policy page in a WebView. With approved false, the positive button reads
     * "I Agree" and calls onAgreed. With true, it only closes.
     */
    protected void showAlert(final boolean approved) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Privacy Policy");
        WebView wv = new WebView(this);
        alertDialogBuilder.setView(wv);
        wv.setWebChromeClient(new WebChromeClient());
        wv.loadUrl("file:///android_asset/diy_privacy_new.html");
        alertDialogBuilder.setPositiveButton(approved ? "Got It" : "I Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!approved)
                    onAgreed(null);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        // Posted to the UI thread so the dialog is shown on the main thread.
        runOnUiThread(new Runnable() {

            public void run() {
                alertDialogBuilder.create().show();
            }
        });
    }

    /**
     * Does nothing if listener access is already granted. The dialog can't be cancelled, so the
     * user must choose Allow or Later.
     */
    private void handlerNotificationAlert() {
        if (!NotificationView.isEnabled(getApplicationContext())) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_notification_title).
                    setCancelable(false).
                    setMessage(getResources().getString(R.string.dialog_notification_message)).
                    setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent navigationSettingIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                PHomeActivity.this.startActivityForResult(navigationSettingIntent, REQUEST_OPEN_NOTIFICATIONSETTINGS);
                            } catch (Exception exception) {
                                // If the settings screen can't open, this runs the same result
                                // handling directly, so the preference and box still match the
                                // real access.
                                onActivityResult(REQUEST_OPEN_NOTIFICATIONSETTINGS, RESULT_CANCELED, null);
                            }
                        }
                    }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Later keeps the stored value and the checkbox in line with the
                            // current access, which unticks the box when access is missing.
                            boolean isEnabled = NotificationView.isEnabled(getApplicationContext());
                            PHomeActivity.this.preferenceHelper.setNotification(isEnabled);
                            changeCheck(linLock, 8, isEnabled);
                        }
                    });


            alertDialog.create().show();
        }
    }

    /**
     * Looks for the checkbox in the row, or else by id + 100. Summaries are written only for ids
     * up to 8 other than 2. For example, (linLock, 6, true) shows "Enabled", while ids 9 and 11
     * keep their text.
     */
    private void changeCheck(LinearLayout linear, int id, boolean check) {
        View view = linear.findViewById(id);
        if (view == null) return;
        CheckBox checkBox = view.findViewById(R.id.cb_item);
        if (checkBox == null) checkBox = findViewById(id + 100);
        if (checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(check);
            if (id != 2 && id <= 8)
                changeSummary(linear, id, check ? "Enabled" : "Disabled");
        }

    }

    /**
     * toggle fires onCheckedChanged, which saves the new value, so row taps need no extra saving.
     */
    private void changeCheckState(LinearLayout linear, int id) {
        View view = linear.findViewById(id);
        if (view == null) return;
        CheckBox checkBox = view.findViewById(R.id.cb_item);
        if (checkBox == null) checkBox = findViewById(id + 100);
        if (checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.toggle();
        }
    }

    private View initItem(int id, int title) {
        return initItem(id, getString(title));
    }

    /**
     * Shows On or Off in the row subtitle. Used for the secure-lock row 5.
     */
    private void changeSummary(LinearLayout linear, int id, boolean summary) {
        View view = linear.findViewById(id);
        if (view == null) return;
        TextView textView = view.findViewById(R.id.subtitle);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(summary ? "On" : "Off");
        }
    }

    /**
     * Logs with the row id and returns when the row is missing, such as row 9 on devices without
     * fingerprint.
     */
    private void changeSummary(LinearLayout linear, int id, String summary) {
        View view = linear.findViewById(id);
        if (view == null) {
            Log.e("NULL:" + id, summary);
            return;
        }
        TextView textView = view.findViewById(R.id.subtitle);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(summary);
        }
    }

    /**
     * Plain row. Its id is both the onClick switch key and the key later used to find it in its
     * section.
     */
    private View initItem(int id, String title) {
        View view = getLayoutInflater().inflate(R.layout.item_setting, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        view.setId(id);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Same as the two-argument version, with the subtitle filled in from the start.
     */
    private View initItem(int id, int title, String summary) {
        View view = getLayoutInflater().inflate(R.layout.item_setting, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        view.setId(id);
        ((TextView) view.findViewById(R.id.subtitle)).setText(summary);
        view.setOnClickListener(this);
        return view;
    }

    private View initItemSwitch(int id, int title) {
        return initItemSwitch(id, getString(title));
    }

    /**
     * Switch row. The whole row and its checkbox both react, through onClick and onCheckedChanged.
     */
    private View initItemSwitch(int id, String title) {
        View view = getLayoutInflater().inflate(R.layout.item_setting_switch, null);
        TextView textView = view.findViewById(R.id.title);
        CheckBox checkBox = view.findViewById(R.id.cb_item);
        if (checkBox != null) {
            // The +100 offset keeps the checkbox id apart from its row's id, and onCheckedChanged
            // relies on it.
            checkBox.setId(id + 100);
            checkBox.setOnCheckedChangeListener(this);
        }
        textView.setText(title);
        view.setId(id);
        view.setOnClickListener(this);
        return view;
    }


    /**
     * Maps a colour row to its getter and setter. The listener saves the chosen colour only for
     * ids 13, 14, 17 and 19.
     */
    public void changeColor(final int id) {
        ColorPicker.OnColorSelectedListener listener = new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                switch (id) {
                    case 13:
                        preferenceHelper.setTimeTextColor(color);
                        break;
                    case 14:
                        preferenceHelper.setDateTextColor(color);
                        break;
                    case 17:
                        preferenceHelper.setNetworkColor(color);
                        break;
                    case 19:
                        preferenceHelper.setBatteryColor(color);
                        break;
                }
            }
        };
        // Defaults used for any other id: the time colour title and -1 as the starting colour.
        int title = R.string.time_color;
        int color = -1;
        switch (id) {
            case 13:
                title = R.string.time_color;
                color = preferenceHelper.getTimeTextColor();
                break;
            case 14:
                title = R.string.date_color;
                color = preferenceHelper.getDateTextColor();
                break;
            case 17:
                title = R.string.color_network;
                color = preferenceHelper.getNetworkColor();
                break;
            case 19:
                title = R.string.color_battery;
                color = preferenceHelper.getBatteryColor();
                break;
        }

        showColorDialog(color, title, listener);
    }

    /**
     * Opens the picker at the current colour. Set calls the listener, and Cancel has none.
     */
    private void showColorDialog(int selectColor, int title, ColorPicker.OnColorSelectedListener listener) {
        ColorPickerDialog dialog = ColorPickerDialog.with(this);
        dialog.builder(selectColor);
        dialog.setTitle(getString(title));
        dialog.setPositiveButton(getString(R.string.btn_set), listener);
        dialog.setNegativeButton(getString(R.string.keypad_cancel), null);
        dialog.show();
    }


    /**
     * Tries the store app's link for this package, then falls back to the store web page if that
     * fails.
     */
    public static void rate(Activity a) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName())));
        } catch (Exception e) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + a.getPackageName())));
        }
    }

    /**
     * Back first slides the settings panel down and hides it at the end of the animation. Only
     * when the panel is already hidden does the activity's default Back run.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.layout_slide).getVisibility() == (View.VISIBLE)) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.layout_slide).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            findViewById(R.id.layout_slide).startAnimation(anim);
        } else super.onBackPressed();
    }

    /**
     * Opens the store's publisher search, with a web page fallback. Returns on a null activity.
     */
    public static void moreApps(Activity a) {
        if (a == null) return;
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + "Example Studio")));
        } catch (Exception e) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + "Example Studio")));
        }
    }

    /**
     * Shares a text message with the app name and its store page for this package. Request 200
     * leads to the ad branch on return, and failures are ignored.
     */
    public static void share(Activity activity) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Have a look a new Lock Screen ");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey Check out this new Lock Screen App - " + activity.getString(R.string.app_name) + " \nAvailable on Google play store,You can also download it from \"https://play.google.com/store/apps/details?id=" + activity.getPackageName() + "\"");
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Share via"), 200);
        } catch (Exception e) {
        }
    }

    /**
     * Classifies a permission as PERMITTED, DENY, ASK or DISABLE. It combines the grant state, the
     * platform's rationale flag and a stored first-time flag.
     */
    static class PermissionHelper {

        /**
         * Runtime permissions exist only from API 23 (M). Below that every permission counts as
         * granted.
         */
        public static boolean shouldAskPermission() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        private static boolean shouldAskPermission(Context context, String permission) {
            if (shouldAskPermission()) {
                int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
                return permissionResult != PackageManager.PERMISSION_GRANTED;
            }
            return false;
        }

        /**
         * Not granted with a rationale gives DENY. Not granted without one gives ASK while the
         * first-time flag is still true, otherwise DISABLE, which only the settings screen can
         * resolve.
         */
        public static PermissionState checkPermission(Context mContext, String permission) {
            if (PermissionHelper.shouldAskPermission(mContext, permission)) {
                // The context must be an Activity, because the rationale check belongs to
                // Activity.
                if (((Activity) mContext).shouldShowRequestPermissionRationale(permission)) {
                    return PermissionState.DENY;
                } else {
                    if (PermissionHelper.isFirstTimeAskingPermission(mContext)) {
                        return PermissionState.ASK;
                    } else {
                        return PermissionState.DISABLE;
                    }
                }
            } else {
                return PermissionState.PERMITTED;
            }
        }

        /**
         * Saved with apply, so the write finishes in the background. The welcome button calls this
         * just before requesting permissions.
         */
        public static void firstTimeAskingPermission(Context mContext, boolean isFirstTime) {
            SharedPreferences sharedPreference = mContext.getSharedPreferences("lock_permission", Context.MODE_PRIVATE);
            sharedPreference.edit().putBoolean("ask_isFirstTime", isFirstTime).apply();
        }

        /**
         * Defaults to true until firstTimeAskingPermission stores a value.
         */
        public static boolean isFirstTimeAskingPermission(Context mContext) {
            SharedPreferences sharedPreference = mContext.getSharedPreferences("lock_permission", Context.MODE_PRIVATE);
            return sharedPreference.getBoolean("ask_isFirstTime", true);
        }

        /**
         * ASK and DENY both go in the ask list. DISABLE goes in the disabled list, and PERMITTED
         * in neither.
         */
        public enum PermissionState {
            ASK,
            DENY,
            DISABLE,
            PERMITTED
        }
    }
}
