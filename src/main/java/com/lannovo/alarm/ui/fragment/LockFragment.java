/*
 * Unlocks the app with a password of four characters. A TextWatcher on the password field mirrors
 * the input length into four dot images. Once four characters are reached, it compares the text
 * with the password stored in Settings. A match launches MainActivity and finishes this activity;
 * a mismatch shows a red error in the status line, clears the field and restores the prompt after
 * 1.8 s. Tapping any dot toggles the soft keyboard so the user can type.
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
import com.lannovo.alarm.ui.activity.MainActivity;
import com.lannovo.alarm.util.StringUtil;

public class LockFragment extends BaseFragment implements View.OnClickListener {

    private ImageView mPasswordImageView1;
    private ImageView mPasswordImageView2;
    private ImageView mPasswordImageView3;
    private ImageView mPasswordImageView4;

    private TextView mStatusTextView;

    private EditText mPasswordEdit;

    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and wired here directly, and setupViews sets up the listeners
        // before it is returned.
        final View rootView = inflater.inflate(R.layout.fragment_lock_setup, null);
        setupViews(inflater, rootView);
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The dots are rebuilt in order on each change, so index i matches the i-th typed
                // character.
                ImageView[] passwordImageViews = new ImageView[] {
                        mPasswordImageView1,
                        mPasswordImageView2,
                        mPasswordImageView3,
                        mPasswordImageView4
                };
                
                // i continues from the first loop into the second. E.g. with 2 characters, dots 0
                // and 1 are filled and dots 2 and 3 are emptied; past 4 characters only the four
                // dots are filled.
                int i = 0;
                for (; i < s.length(); i++) {
                    if (i < passwordImageViews.length) {
                        passwordImageViews[i].setImageResource(R.drawable.password1);
                    }
                }
                
                for (; i < passwordImageViews.length; i++) {
                    passwordImageViews[i].setImageResource(R.drawable.password);
                }
                
                // The whole text is compared, not only its first four characters; a null stored
                // password is handed to StringUtil.equals as it is.
                if (s.length() >= 4) {
                    String pwd = Settings.getInstance(getActivity()).getPassword();
                    if (!StringUtil.equals(pwd, mPasswordEdit.getText().toString())) {
                        showAlert(getString(R.string.password_error), getString(R.string.password_input));
                        // Clearing the field calls this watcher again with empty text, which
                        // resets all four dots to empty.
                        mPasswordEdit.setText(null);
                    } else {
                        // On success the main screen opens and the lock activity is closed so it
                        // is not left behind it.
                        MainActivity.launch(getActivity());
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
        
        mStatusTextView.setText(R.string.password_input);
    }
    
    /**
     * Shows alertId in red through an HTML font tag, then restores normalId 1800 ms later; with an
     * empty normalId the red text stays.
     */
    private void showAlert(String alertId, final String normalId) {
        mStatusTextView.setText(Html.fromHtml(new StringBuilder().append("<font color=\"#ff0000\">").append(alertId).append("</font>").toString()));
        
        if (StringUtil.isNotEmpty(normalId)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStatusTextView.setText(normalId);
                }
            }, 1800);
        }
    }

    @Override
    public void onClick(View v) {
        // Any dot click toggles the keyboard; HIDE_NOT_ALWAYS applies when the toggle hides it.
        InputMethodManager im = (InputMethodManager) mPasswordImageView1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
    }
}
