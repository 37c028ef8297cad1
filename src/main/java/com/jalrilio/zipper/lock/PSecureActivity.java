package com.jalrilio.zipper.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.fragment.PassCodeFragment;
import com.jalrilio.zipper.lock.fragment.PatternLockFragment;
import com.jalrilio.zipper.lock.fragment.PrivacyFragment;
import com.jalrilio.zipper.lock.fragment.SetPassCodeFragment;
import com.jalrilio.zipper.lock.fragment.SetPatternLockFragment;
import com.jalrilio.zipper.lock.services.ScreenRecieverService;

public class PSecureActivity extends Activity {

    private boolean isVerifyUnlock = false;
    private PreferencesHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_security);
        preferenceHelper = PreferencesHelper.getInstance(this);
        preferenceHelper.reloadPref();

        isVerifyUnlock = getIntent().getBooleanExtra("unlock", false);

        if (preferenceHelper.isSecuredLockEnabled()) {
            hide();
            Fragment fragment = new PatternLockFragment();
            int lockStyle = preferenceHelper.getLockStyle();
            if (lockStyle == 0 && preferenceHelper.getPinPassword().length() == 4) {
                fragment = new PassCodeFragment();
            }
            getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "VERIFY").commit();
        } else {
            remove(false);
        }
    }

    public PreferencesHelper getAppPreference() {
        return preferenceHelper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void remove(boolean verify) {
        if (verify) {
            if (isVerifyUnlock) {
                sendBroadcast(new Intent(ScreenRecieverService.LOCK_DISABLE)
                        .setPackage(getPackageName()));
                preferenceHelper.setLockEnabled(false);

                setResult(RESULT_OK);
                overridePendingTransition(0, 0);
                finish();
                return;
            }
            final Fragment fragment = getFragmentManager().findFragmentByTag("VERIFY");
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        show();
        Fragment fragment = new PrivacyFragment();
        getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "SECURITY").commit();

    }

    private void hide() {
    }

    private void show() {
    }

    public void onPinFailedToCreate() {
        finish();
    }

    public void setNone() {
        preferenceHelper.setLockStyle(-1);
    }

    public void setPattern() {
        Fragment frgment = getFragmentManager().findFragmentByTag("VERIFY");
        if (frgment != null) {
            getFragmentManager().beginTransaction().remove(frgment).commit();
        }
        frgment = getFragmentManager().findFragmentByTag("SECURITY");
        if (frgment != null) {
            getFragmentManager().beginTransaction().remove(frgment).commit();
        }
        Fragment fragment = new SetPatternLockFragment();
        getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "CREATE").commit();

    }

    public void setPin() {
        hide();
        Fragment frgment = getFragmentManager().findFragmentByTag("VERIFY");
        if (frgment != null) {
            getFragmentManager().beginTransaction().remove(frgment).commit();
        }
        frgment = getFragmentManager().findFragmentByTag("SECURITY");
        if (frgment != null) {
            getFragmentManager().beginTransaction().remove(frgment).commit();
        }
        Fragment fragment = new SetPassCodeFragment();
        getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "CREATE").commit();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onLockCreated(final int type) {
        preferenceHelper.setLockStyle(type);
        finish();
    }
}
