/*
 * Shows GuideInfoFragment full screen with no action bar, outside the first-run guide. Its
 * launcher puts extra_from_guide as false on the intent, while GuideActivity passes true as a
 * fragment argument, so the two entry points carry opposite values under the same key.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.ui.fragment.GuideInfoFragment;

/**
 * Asks a user without a sex to choose one, over the main screen.
 */
public class GuideInfoActivity extends BaseSinglePaneActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, GuideInfoActivity.class);
        intent.putExtra("extra_from_guide", false);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarVisibility(View.GONE);
    }

    @Override
    protected Fragment onCreatePane() {
        return new GuideInfoFragment();
    }
}
