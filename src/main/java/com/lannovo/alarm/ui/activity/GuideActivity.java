/*
 * Runs the first-run guide: a ViewPager over the three layouts in PAGES, fed by an inline
 * PagerAdapter that inflates a page when the pager asks for it and removes it when the pager drops
 * it. A page that contains the guide3_bottom view gets a click handler. That handler hides the
 * pager and adds GuideInfoFragment to the root container with extra_from_guide set to true. The
 * guide_welcome flag is written through GuideHelper in onDestroy.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.GuideInfoFragment;
import com.lannovo.alarm.util.GuideHelper;

/**
 * First-run guide: three intro pages, then the sex choice of GuideInfoFragment. Leaving it in any
 * way marks the guide as seen.
 */
public class GuideActivity extends BaseActivity {

    private static final int[] PAGES = {
            R.layout.fragment_guide_page1, R.layout.fragment_guide_page2, R.layout.fragment_guide_page3
    };

    public static void launch(Context context) {
        Intent intent = new Intent(context, GuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_guide);
        final ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated with attachToRoot false and added by hand below, so the same View is
                // both the page in the container and the key object that isViewFromObject
                // compares.
                View page = getLayoutInflater().inflate(PAGES[position], container, false);
                // Only a layout holding this view gets the handler; on the other pages the lookup
                // returns null and the page stays plain.
                View next = page.findViewById(R.id.guide3_bottom);
                if (next != null) {
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The pager is hidden, not removed, so the fragment added next takes
                            // its place inside the same root container.
                            pager.setVisibility(View.GONE);
                            showGuideInfo();
                        }
                    });
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    private void showGuideInfo() {
        Fragment fragment = new GuideInfoFragment();
        Bundle args = new Bundle();
        // Tells the fragment it came from this guide; GuideInfoActivity puts false under the same
        // key on its intent.
        args.putBoolean("extra_from_guide", true);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        // Written before super.onDestroy on every destroy, whether the activity finishes by back
        // or after the info step.
        GuideHelper.setGuide("guide_welcome", true);
        super.onDestroy();
    }
}
