/*
 * Guides the user through choosing a four-digit lock code that is typed into one EditText and
 * mirrored as four dot images. Each text change runs a small state machine in the TextWatcher: in
 * edit mode the code must first match the one stored in Settings, then a new code is entered and
 * entered again, and only a matching second entry is saved before the host activity finishes.
 * changeMode and showAlert update the status prompt and clear the field between steps, and tapping
 * any dot toggles the soft keyboard.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.util.StringUtil;

public class LockSetupFragment extends BaseFragment implements View.OnClickListener{
    private TextView mStatusTextView;
    private ImageView mPasswordImageView1;
    private ImageView mPasswordImageView2;
    private ImageView mPasswordImageView3;
    private ImageView mPasswordImageView4;

    private Handler mHandler = new Handler();
    /**
     * True while the current code still has to be verified; it starts from the "extra_modify"
     * argument and is cleared once verification succeeds.
     */
    private boolean mEditMode;
    /**
     * True after a first new code has been captured, so the next four digits are compared against
     * mPassword.
     */
    private boolean mInputAgainMode;
    /**
     * Holds the first entry of the new code between the two entry steps, and is null otherwise.
     */
    private String mPassword;

    private EditText mPasswordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        mEditMode = getArguments().getBoolean("extra_modify", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lock_setup, null);
        setupViews(inflater , rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        mStatusTextView = (TextView) rootView.findViewById(R.id.lock_status_text);
        mPasswordImageView1 = (ImageView) rootView.findViewById(R.id.password0);
        mPasswordImageView2 = (ImageView) rootView.findViewById(R.id.password1);
        mPasswordImageView3 = (ImageView) rootView.findViewById(R.id.password2);
        mPasswordImageView4 = (ImageView) rootView.findViewById(R.id.password3);
        mPasswordImageView1.setOnClickListener(this);
        mPasswordImageView2.setOnClickListener(this);
        mPasswordImageView3.setOnClickListener(this);
        mPasswordImageView4.setOnClickListener(this);
        mPasswordEdit = (EditText) rootView.findViewById(R.id.password);
        mPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageView[] passwordImageViews = new ImageView[]{mPasswordImageView1,
                        mPasswordImageView2,mPasswordImageView3,mPasswordImageView4};
                int i = 0;
                // Fills the dots left to right with the filled image, one per typed character and
                // at most four; for example, "12" fills dots 1 and 2.
                for(; i < s.length() && i < passwordImageViews.length; i++) {

                    passwordImageViews[i].setImageResource(R.drawable.password1);
                }
                // i continues from where the first loop stopped, so the remaining dots get the
                // empty image.
                for(; i < passwordImageViews.length; i++) {
                    passwordImageViews[i].setImageResource(R.drawable.password);
                }
                // Clearing the field with setText(null) calls this method again with empty text,
                // which only empties all the dots and does not reach this branch.
                if (s.length() >= 4) {
                    if(mEditMode) {
                        if (StringUtil.equals(mPasswordEdit.getText().toString(),
                                Settings.getInstance(getActivity()).getPassword())) {
                            mEditMode = false;
                            changeMode(false);
                        } else {
                            showAlert(getString(R.string.password_error), getString(R.string.password_input));
                            mPasswordEdit.setText(null);
                        }
                    } else if(mInputAgainMode) {
                        if(!mPassword.equals(mPasswordEdit.getText().toString())) {
                            // A mismatch discards the first entry and restarts from new code
                            // entry.
                            changeMode(false);
                            showAlert(getString(R.string.password_not_match), getString(R.string.password_new));
                        } else {
                            Settings.getInstance(getActivity()).setPassword(mPassword);
                            getActivity().finish();
                        }
                    } else {
                        changeMode(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if(mEditMode) {
            mStatusTextView.setText(R.string.password_input);
        } else {
            mStatusTextView.setText(R.string.password_new);
        }
    }

    private void showAlert(String alertText, final String normalText) {
        // The alert is shown in red through an HTML font tag, with alertText inserted into the
        // markup as given.
        mStatusTextView.setText(Html.fromHtml("<font color=\"#ff0000\">" + alertText + "</font>"));
        if(StringUtil.isNotEmpty(normalText)) {
            // After 1800 ms the prompt reverts to normalText; an empty normalText leaves the alert
            // in place.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStatusTextView.setText(normalText);
                }
            }, 1800);
        }
    }

    private void changeMode(boolean toInputAgain) {
        if(toInputAgain) {
            // The text must be read here, before the field is cleared at the end of this method.
            mPassword = mPasswordEdit.getText().toString();
            mStatusTextView.setText(R.string.password_again);
        } else {
            mPassword = null;
            mStatusTextView.setText(R.string.password_new);
        }
        mInputAgainMode = toInputAgain;
        mPasswordEdit.setText(null);
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm =
                (InputMethodManager) mPasswordImageView1.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

        // A tap on any dot shows or hides the keyboard, since the digits are typed into the
        // EditText rather than into the dots.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
