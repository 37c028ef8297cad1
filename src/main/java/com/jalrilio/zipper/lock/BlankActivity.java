package com.jalrilio.zipper.lock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalrilio.zipper.lock.common.HomeWatcher;
import com.jalrilio.zipper.lock.common.IOnHomePressedListener;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.lockscreen.IUnlockDelegate;
import com.jalrilio.zipper.lock.lockscreen.Locker;
import com.jalrilio.zipper.lock.services.LockActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BlankActivity extends Activity {

    public static final String EXTRA_LOCK_KEY = "key";
    public static final String EXTRA_LOCK_CAMERA = "open_camera";
    public static final String EXTRA_LOCK_ALARM = "open_alarm";
    public static final String EXTRA_LOCK_EMER = "open_emergency";
    public static final String EXTRA_LOCK_CALC = "open_calculator";
    public static final String EXTRA_LOCK_FRGT = "open_forget";
    long startTime = 0;
    private CustomViewGroup disableStatusBarView;
    private WindowManager manager;
    private static BlankActivity instance;
    private HomeWatcher mHomeWatcher;

    public static BlankActivity getInstance() {
        return instance;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void startUp() {
        instance = BlankActivity.this;
        if (!getIntent().hasExtra(EXTRA_LOCK_KEY)) {
            instance.onFinish();
            return;
        }

        startTime = System.currentTimeMillis();
        String key = getIntent().getStringExtra(EXTRA_LOCK_KEY);
        try {
            Locker.getInstance().showHide(false);
            disableStatusBar();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        if (key != null) {
            if (key.equalsIgnoreCase(EXTRA_LOCK_CALC)) {
                startCalculator();
            } else if (key.equalsIgnoreCase(EXTRA_LOCK_ALARM)) {
                startAlarmclock();
            } else if (key.equalsIgnoreCase(EXTRA_LOCK_CAMERA)) {
                startCamera();
            } else if (key.equalsIgnoreCase(EXTRA_LOCK_EMER)) {
                startEmergencyDialer();
            } else if (key.equalsIgnoreCase(EXTRA_LOCK_FRGT)) {
                forgetPass();
            }
        }
    }

    private void disableStatusBar() {
        try {
            manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

            disableStatusBarView = new CustomViewGroup(this);

            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    LockUtils.ScreenUtil.getStatusBarHeight(this),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);

            localLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            localLayoutParams.gravity = Gravity.TOP;
            localLayoutParams.type = LockUtils.API > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            manager.addView(disableStatusBarView, localLayoutParams);
        } catch (Exception ignored) {
        }
    }

    public void forgetPass() {
        try {
            mHomeWatcher.startWatch();
            AccountManager mAccountManager = AccountManager.get(this);
            Account[] googleAccArr = mAccountManager.getAccountsByType("com.google");
            Account googleAcc = googleAccArr[0];
            if (googleAcc == null) {
                initLock();
            } else {
                mAccountManager.confirmCredentials(googleAcc, null, this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                        try {
                            if (accountManagerFuture.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
                                mHandler.sendEmptyMessage(0);
                            else mHandler.sendEmptyMessage(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            initLock();
        }
    }

    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (instance == null)
                return;
            if (msg.what == 100)
                instance.initLock();
            else {
                instance.remove();
                instance.sendBroadcast(new Intent(IUnlockDelegate.ACTION_FINISH).setPackage(instance.getPackageName()));
                Locker.getInstance().unlockScreen(true);
                instance.onFinish();
            }
        }
    };

    public static class CustomViewGroup extends ViewGroup {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }

        public CustomViewGroup(Context context) {
            super(context);
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }

    @Override
    public void onBackPressed() {
        initLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if ((System.currentTimeMillis() - startTime) > 1000) {
                initLock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if ((System.currentTimeMillis() - startTime) > 200) {
                initLock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(0, 0);
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new IOnHomePressedListener() {
            @Override
            public void onHomePressed() {
                initLock();
            }

            @Override
            public void onHomeLongPressed() {
                initLock();
            }
        });

        startUp();
    }

    public void onFinish() {
        try {
            if (mHomeWatcher != null) {
                mHomeWatcher.stopWatch();
                mHomeWatcher = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
        overridePendingTransition(0, 0);
        instance = null;
    }

    public void startAlarmclock() {
        try {
            mHomeWatcher.startWatch();
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 202);
        } catch (Exception ignored) {
            initLock();
        }
    }

    public void startCalculator() {
        try {
            mHomeWatcher.startWatch();
            List<String> list = new ArrayList<>();
            PackageManager packageManager = getPackageManager();
            List<PackageInfo> packageInfos = packageManager
                    .getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);

                if (packageInfo.packageName.toLowerCase(Locale.ENGLISH)
                        .contains("calcul")) {
                    list.add(packageInfo.packageName);
                }
            }

            if (list.size() > 0) {
                Intent intent = null;
                for (int j = 0; j < list.size(); j++) {
                    intent = packageManager
                            .getLaunchIntentForPackage(list.get(j));
                    if (intent != null) {
                        break;
                    }
                }

                if (intent == null) {
                    initLock();
                } else {
                    intent.setFlags(0);
                    startActivityForResult(intent, 201);
                }
            } else {
                initLock();
            }
        } catch (Exception ignored) {
            initLock();
        }
    }

    private void remove() {
        try {
            if (manager != null && disableStatusBarView != null) {
                manager.removeViewImmediate(disableStatusBarView);
            }
            disableStatusBarView = null;
        } catch (Exception ignored) {
        }
    }

    private void initLock() {
        remove();
        if (Locker.getInstance() != null) {
            Locker.getInstance().initLocker(((WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)));
        } else {
            LockActivity.startLock(this, false);
        }
        onFinish();
    }

    public void startCamera() {
        try {
            mHomeWatcher.startWatch();
            Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> listCam = packageManager
                    .queryIntentActivities(cameraIntent, 0);
            if (listCam.size() > 0) {
                ArrayList<Intent> cameraIntents = new ArrayList<>();
                boolean foundSystemCamera = false;
                for (ResolveInfo res : listCam) {
                    String packageName = res.activityInfo.packageName;
                    ApplicationInfo applicationInfo = packageManager
                            .getApplicationInfo(packageName,
                                    PackageManager.GET_META_DATA);
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        foundSystemCamera = true;
                        Intent systemCameraIntent = new Intent(
                                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                        systemCameraIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        systemCameraIntent.setPackage(packageName);
                        cameraIntents.add(systemCameraIntent);
                        break;
                    }
                }
                if (foundSystemCamera && (cameraIntents.size() > 0)) {
                    Intent intent = cameraIntents.get(0);
                    startActivityForResult(intent, 200);
                } else {
                    startActivityForResult(cameraIntent, 200);
                }
            } else {
                startActivityForResult(cameraIntent, 200);
            }
        } catch (Exception ignored) {
            initLock();
        }
    }

    public void startEmergencyDialer() {
        try {
            mHomeWatcher.startWatch();
            Intent intent = new Intent(
                    "com.android.phone.EmergencyDialer.DIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 203);
        } catch (Exception ignored) {
            initLock();
        }
    }
}
