/*
 * Extends the platform Activity directly, so none of the app's base action bar helpers apply. The
 * guide_ring flag is written in onCreate, before any tap, so the hint counts as shown even if the
 * user leaves by back. A click anywhere on the root container calls finish.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.GuideHelper;

/**
 * One-time hint over the ring tab; a tap closes it.
 */
public class GuideRingActivity extends Activity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, GuideRingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_ring);
        GuideHelper.setGuide("guide_ring", true);
        findViewById(R.id.root_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
