/*
 * Checks three framework rules with Robolectric, each on its own. BaseSinglePaneActivity must hand
 * its intent extras, including ones added during onCreatePane, to the pane fragment as arguments.
 * FlowLayout must wrap children that pass the width and start a new row for newLine.
 * EnhanceListView's load-more footer must call the listener only after performLoadError, and only
 * once until that retry finishes.
 */
package com.lannovo.alarm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.activity.BaseSinglePaneActivity;
import com.lannovo.alarm.ui.view.EnhanceListView;
import com.lannovo.alarm.ui.view.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the screen framework that screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFrameworkTest {

    /** Puts an extra on its own intent while creating the pane, as UserVisitListActivity does. */
    public static class PaneActivity extends BaseSinglePaneActivity {
        /**
         * The extra is added during onCreatePane, so the test passes only if the arguments are
         * copied from the intent after this returns.
         */
        @Override
        protected Fragment onCreatePane() {
            getIntent().putExtra("extra_view_type", 2);
            return new Fragment();
        }
    }

    @Test
    public void paneGetsTheIntentExtrasIncludingThoseAddedInOnCreatePane() {
        PaneActivity activity = Robolectric.buildActivity(PaneActivity.class,
                new Intent().putExtra("extra_title", "t")).setup().get();
        // The pane is looked up in R.id.root_container, the container the framework puts it in.
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
        assertEquals("t", pane.getArguments().getString("extra_title"));
        assertEquals(2, pane.getArguments().getInt("extra_view_type"));
        // Built without an intent of its own, the activity still gets one, and the extra added in
        // onCreatePane must give the pane non-null arguments.
        assertNotNull(Robolectric.buildActivity(PaneActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.root_container).getArguments());
    }

    @Test
    public void flowLayoutWrapsRowsAndStartsRowsOnNewLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowLayout flow = new FlowLayout(activity);
        View[] tiles = new View[4];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new View(activity);
            flow.addView(tiles[i], new FlowLayout.LayoutParams(100, 50));
        }
        ((FlowLayout.LayoutParams) tiles[3].getLayoutParams()).newLine = true;
        // The width is exact at 250 and the height is unspecified, so the height comes out as what
        // the rows need. Trace: tile 0 sits at x 0 and tile 1 at x 100; tile 2 would end at 300,
        // past 250, so it wraps to top 50; tile 3 has newLine set and starts top 100. Three rows
        // of 50 give 150.
        flow.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 250, flow.getMeasuredHeight());
        // two tiles fit in 250px, the third wraps, the fourth asks for its own row
        assertEquals(150, flow.getMeasuredHeight());
        assertEquals(100, tiles[1].getLeft());
        assertEquals(50, tiles[2].getTop());
        assertEquals(0, tiles[3].getLeft());
        assertEquals(100, tiles[3].getTop());
    }

    @Test
    public void footerRetriesOnlyAfterAnError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnhanceListView list = new EnhanceListView(activity);
        final int[] loads = {0};
        list.setOnLoadMoreListener(() -> loads[0]++);
        // Before any error, a tap on the footer must not load.
        list.getLoadMoreView().performClick();
        assertEquals(0, loads[0]);
        // Puts the footer into its retry state, so the next tap calls the listener once.
        list.performLoadError();
        list.getLoadMoreView().performClick();
        assertEquals(1, loads[0]);
        // the retry is loading again, so a second tap waits for its result
        list.getLoadMoreView().performClick();
        assertEquals(1, loads[0]);
    }
}
