/*
 * Builds a security settings list in code and routes row taps to the host activity and to
 * preferences. onCreateView inflates five rows into lin_passcode, each with a small constant as
 * its view id. It marks the row matching the stored lock style (-1 none, 0 passcode, 1 pattern) by
 * showing its image, and sets the random-keyboard checkbox from preferences. onClick switches on
 * those ids: none, pattern and passcode call setNone, setPattern or setPin on the activity. The
 * switch row toggles its checkbox, whose listener saves the random-lock preference, and the theme
 * row opens a color picker that stores the chosen color.
 */
package com.jalrilio.zipper.lock.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.jalrilio.zipper.lock.PSecureActivity;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.ColorPickerDialog;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.larswerkman.holocolorpicker.ColorPicker;

public class PrivacyFragment extends Fragment implements View.OnClickListener {

    // View ids of the setting rows; a row's checkbox gets the row id + 100.
    private static final int ITEM_NONE = 1;
    private static final int ITEM_PASSCODE = 2;
    private static final int ITEM_RANDOM = 3;
    private static final int ITEM_PATTERN = 4;
    private static final int ITEM_THEME = 5;

    private LinearLayout linLock;
    /**
     * Saves the random-lock preference only for the checkbox renamed to 100 + ITEM_RANDOM, which
     * is 103; other boxes are ignored. A row tap toggles the box, so this listener is where that
     * choice is saved.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == 100 + ITEM_RANDOM) {
                PSecureActivity mActivity = (PSecureActivity) getActivity();
                PreferencesHelper.getInstance(mActivity).setRandomLock(isChecked);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security, container, false);
        linLock = view.findViewById(R.id.lin_passcode);
        // Each row is 50 dp high, converted to pixels for the layout params.
        int height = (int) LockUtils.DpiUtil.dipToPx(getActivity(), 50);
        // Rows appear in the order they are added: none, pattern, passcode, random keyboard,
        // theme.
        linLock.addView(initItem(ITEM_NONE, R.string.none), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));
        linLock.addView(initItem(ITEM_PATTERN, R.string.pattern), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));
        linLock.addView(initItem(ITEM_PASSCODE, R.string.passcode), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));
        linLock.addView(initItemSwitch(ITEM_RANDOM, R.string.pref_random_kayboard), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));

        linLock.addView(initItem(ITEM_THEME, R.string.passcode_theme), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));
        boolean noPass = false, pin = false, pattern = false;
        // Any other stored value marks no row.
        int state = PreferencesHelper.getInstance(getActivity()).getLockStyle();
        noPass = state == -1;
        pin = state == 0;
        pattern = state == 1;
        changeSummary(linLock, ITEM_NONE, noPass);
        changeSummary(linLock, ITEM_PASSCODE, pin);
        changeSummary(linLock, ITEM_PATTERN, pattern);

        // Restores the checkbox from the saved flag. If this changes the checked state,
        // changeListener runs and stores the same value again.
        changeCheck(linLock, ITEM_RANDOM, PreferencesHelper.getInstance(getActivity()).isRandomLock());
        return view;
    }

    @Override
    public void onClick(View v) {
        PSecureActivity mActivity = (PSecureActivity) getActivity();
        switch (v.getId()) {
            case ITEM_RANDOM:
                // Tapping the switch row toggles its box, and changeListener then saves the new
                // state.
                changeCheckState(linLock, ITEM_RANDOM);
                break;
            case ITEM_NONE:
                // Only the none choice moves the marks here. The pattern and passcode rows hand
                // off to the activity and leave the marks unchanged.
                changeSummary(linLock, ITEM_NONE, true);
                changeSummary(linLock, ITEM_PASSCODE, false);
                changeSummary(linLock, ITEM_PATTERN, false);
                mActivity.setNone();
                break;
            case ITEM_PATTERN:
                mActivity.setPattern();
                break;
            case ITEM_PASSCODE:
                mActivity.setPin();
                break;
            case ITEM_THEME:
                // Passed as the positive button's listener; it stores the picked color as the
                // passcode theme color.
                ColorPicker.OnColorSelectedListener colorSelectedListener = new ColorPicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(@ColorInt int color) {
                        PreferencesHelper.getInstance(getActivity()).setPasscodeThemeColor(color);
                    }
                };
                // The dialog opens on the currently saved theme color.
                showColorDialog(PreferencesHelper.getInstance(getActivity()).getPasscodeThemeColor(), R.string.passcode_theme, colorSelectedListener);
                break;
        }
    }

    private void showColorDialog(@ColorInt int initialColor, int title, ColorPicker.OnColorSelectedListener selectedListener) {
        ColorPickerDialog colorPickerDialog = ColorPickerDialog.with(getActivity());
        colorPickerDialog.builder(initialColor);
        colorPickerDialog.setTitle(getActivity().getResources().getString(title));
        colorPickerDialog.setPositiveButton(getString(R.string.btn_set), selectedListener);
        colorPickerDialog.setNegativeButton(getString(R.string.keypad_cancel), null);
        colorPickerDialog.show();
    }

    private void changeCheck(LinearLayout linearLayout, int id, boolean check) {
        // Finds the row by id, then its checkbox. Switch rows renamed their checkbox to id + 100,
        // so when cb_item is not found the fallback searches the whole list for that id. A missing
        // row or checkbox is ignored.
        View v = linearLayout.findViewById(id);
        if (v == null) {
            return;
        }
        CheckBox checkBox = v.findViewById(R.id.cb_item);
        if (checkBox == null) {
            checkBox = linearLayout.findViewById(id + 100);
        }
        if (checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(check);
        }
    }

    /**
     * Uses the same lookup as changeCheck, but flips the current state instead of setting one.
     */
    private void changeCheckState(LinearLayout linearLayout, int id) {
        View v = linearLayout.findViewById(id);
        if (v == null) {
            return;
        }
        CheckBox checkBox = v.findViewById(R.id.cb_item);
        if (checkBox == null) {
            checkBox = linearLayout.findViewById(id + 100);
        }
        if (checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.toggle();
        }
    }

    private View initItem(int id, int title) {
        // Inflated with no parent; the addView calls in onCreateView supply the layout params.
        View mainView = LayoutInflater.from(getActivity()).inflate(R.layout.item_setting_image, null);
        TextView tv = mainView.findViewById(R.id.title);
        tv.setText(title);
        // This id is what onClick switches on.
        mainView.setId(id);
        mainView.setOnClickListener(this);
        return mainView;
    }

    private View initItemSwitch(int id, int title) {
        // Resolves the string resource and delegates to the String overload.
        return initItemSwitch(id, getString(title));
    }

    private void changeSummary(LinearLayout linearLayout, int id, boolean visible) {
        View v = linearLayout.findViewById(id);
        if (v == null) {
            return;
        }
        // INVISIBLE rather than GONE, so an unmarked row keeps the image's space.
        View imgView = v.findViewById(R.id.img_item);
        if (imgView != null)
            imgView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private View initItemSwitch(int id, String title) {
        View mainView = LayoutInflater.from(getActivity()).inflate(R.layout.item_setting_switch, null);
        TextView tv = mainView.findViewById(R.id.title);
        CheckBox checkBox = mainView.findViewById(R.id.cb_item);
        if (checkBox != null) {
            // The checkbox gets id + 100, the id that changeListener, changeCheck and
            // changeCheckState use to find it.
            checkBox.setId(id + 100);
            checkBox.setOnCheckedChangeListener(changeListener);
        }
        tv.setText(title);
        mainView.setId(id);
        mainView.setOnClickListener(this);
        return mainView;
    }
}
