/*
 * Shows the login screen and wires three buttons to the QQ Zone, Sina Weibo and Weixin login
 * starters inherited from BaseLoginFragment, after letting the base class set up its own views.
 * When a login completes, the host activity is closed.
 */
package com.lannovo.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.RegisterResponse;

public class LoginFragment extends BaseLoginFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so no layout parameters come from the
        // container; the lint warning for this is suppressed above.
        View rootView = inflater.inflate(R.layout.fragment_login, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        // The base class's setupViews runs first on the same root view, before the three provider
        // buttons are bound.
        super.setupViews(inflater, rootView);

        rootView.findViewById(R.id.qq_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQQZoneLogin();
            }
        });

        rootView.findViewById(R.id.sina_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSinaWeiboLogin();
            }
        });

        rootView.findViewById(R.id.weixin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWeixinLogin();
            }
        });
    }

    @Override
    public void onLoginComplete(RegisterResponse response) {
        // The response is not inspected, so any completion ends the activity.
        getActivity().finish();
    }
}
