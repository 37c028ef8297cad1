package com.jalrilio.zipper.lock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

public class AppReviewDialog extends Dialog {

    private static final String PREFS_NAME = "RatingDialog";
    private static final String KEY_SESSION_COUNT = "session_count";
    private static final String KEY_SHOW_NEVER = "show_never";

    private final Context mContext;
    private final Builder mBuilder;
    private final SharedPreferences mPreferences;

    private TextView mTitle;
    private RatingBar mRatingBar;
    private View mButtons;
    private TextView mFeedbackTitle;
    private EditText mFeedback;
    private View mFeedbackButtons;

    private AppReviewDialog(Context context, Builder builder) {
        super(context);
        mContext = context;
        mBuilder = builder;
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rating);
        Window window = getWindow();
        if (window != null) {
            int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.9f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        mTitle = findViewById(R.id.dialog_rating_title);
        mRatingBar = findViewById(R.id.dialog_rating_rating_bar);
        mButtons = findViewById(R.id.dialog_rating_buttons);
        mFeedbackTitle = findViewById(R.id.dialog_rating_feedback_title);
        mFeedback = findViewById(R.id.dialog_rating_feedback);
        mFeedbackButtons = findViewById(R.id.dialog_rating_feedback_buttons);
        Button negative = findViewById(R.id.dialog_rating_button_negative);
        Button positive = findViewById(R.id.dialog_rating_button_positive);
        Button feedbackCancel = findViewById(R.id.dialog_rating_button_feedback_cancel);
        Button feedbackSubmit = findViewById(R.id.dialog_rating_button_feedback_submit);

        mTitle.setText(mBuilder.title);
        positive.setText(mBuilder.positiveText);

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (!fromUser || rating <= 0) {
                    return;
                }
                if (rating >= mBuilder.threshold) {
                    PHomeActivity.rate((Activity) mContext);
                    setShowNever();
                    dismiss();
                } else {
                    openForm();
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShowNever();
                dismiss();
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        feedbackCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        feedbackSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = mFeedback.getText().toString().trim();
                if (TextUtils.isEmpty(feedback)) {
                    mFeedback.setError("Please write your feedback");
                    mFeedback.requestFocus();
                    return;
                }
                if (mBuilder.formListener != null) {
                    mBuilder.formListener.onFormSubmitted(feedback);
                }
                setShowNever();
                dismiss();
            }
        });
    }

    private void openForm() {
        mRatingBar.setVisibility(View.GONE);
        mButtons.setVisibility(View.GONE);
        mFeedbackTitle.setVisibility(View.VISIBLE);
        mFeedback.setVisibility(View.VISIBLE);
        mFeedbackButtons.setVisibility(View.VISIBLE);
        mFeedback.requestFocus();
    }

    private void setShowNever() {
        mPreferences.edit().putBoolean(KEY_SHOW_NEVER, true).apply();
    }

    /**
     * A session of 1 means "show now". Otherwise the dialog never shows again once the user
     * has rated, sent feedback or chosen "Never", and every call adds one to the stored count;
     * when the count reaches the session value the count goes back to 0 and the dialog is shown.
     */
    private boolean checkIfSessionMatches() {
        if (mBuilder.session == 1) {
            return true;
        }
        if (mPreferences.getBoolean(KEY_SHOW_NEVER, false)) {
            return false;
        }
        int count = mPreferences.getInt(KEY_SESSION_COUNT, 0) + 1;
        if (count >= mBuilder.session) {
            mPreferences.edit().putInt(KEY_SESSION_COUNT, 0).apply();
            return true;
        }
        mPreferences.edit().putInt(KEY_SESSION_COUNT, count).apply();
        return false;
    }

    @Override
    public void show() {
        if (checkIfSessionMatches()) {
            super.show();
        }
    }

    public interface RatingDialogFormListener {
        void onFormSubmitted(String feedback);
    }

    public static class Builder {
        private final Context context;
        private String title = "How was your experience with us?";
        private String positiveText = "Later";
        private int threshold = 4;
        private int session = 1;
        private RatingDialogFormListener formListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButtonText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener formListener) {
            this.formListener = formListener;
            return this;
        }

        public AppReviewDialog build() {
            return new AppReviewDialog(context, this);
        }
    }
}
