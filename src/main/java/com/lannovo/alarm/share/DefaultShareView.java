/*
 * Shows a full-screen popup share menu over a dimmed backdrop, filling numbered slots with the
 * icon and label of each enabled platform. A set of enabled platforms and a separate order list
 * can be edited before show(). show places the ordered entries first, then any leftovers, and tags
 * each slot with its platform and the content. Tapping a slot notifies the listener, hands the
 * share to ShareManager and dismisses the popup; tapping the backdrop cancels instead.
 */
package com.lannovo.alarm.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannovo.alarm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultShareView extends ShareView {
    private View mShareMenuView;
    private TextView mShareTitleView;
    private PopupWindow mShareView;
    private Dialog mLoadingDialog;
    private ShareManager mShareManager;
    private Set<SharePlatform> mSupportPlatforms;
    /**
     * Lookup tables for setupShareMenu; each of the four SharePlatform values has an entry in both
     * maps.
     */
    private static final Map<SharePlatform, Integer> sSharePlatform2Icon = new HashMap<SharePlatform, Integer>();
    private static final Map<SharePlatform, Integer> sSharePlatform2Text = new HashMap<SharePlatform, Integer>();

    static {
        sSharePlatform2Icon.put(SharePlatform.Weixin, R.drawable.share_btn_wechat);
        sSharePlatform2Icon.put(SharePlatform.WeixinPengyouquan, R.drawable.share_btn_wxcircle);
        sSharePlatform2Icon.put(SharePlatform.SinaWeibo, R.drawable.share_btn_sina_weibo);
        sSharePlatform2Icon.put(SharePlatform.QQ, R.drawable.share_btn_qq);

        sSharePlatform2Text.put(SharePlatform.Weixin, R.string.share_text_weixin);
        sSharePlatform2Text.put(SharePlatform.WeixinPengyouquan, R.string.share_text_weixin_circle);
        sSharePlatform2Text.put(SharePlatform.SinaWeibo, R.string.share_text_sina_weibo);
        sSharePlatform2Text.put(SharePlatform.QQ, R.string.share_text_qq);
    }

    private View.OnClickListener mOnMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set by setupShareMenu and carries the platform and the content from the
            // last show().
            ShareInfo si = (ShareInfo)v.getTag();
            if (getShareListener() != null) {
                getShareListener().onShareBefore(v.getContext(), si.sharePlatform, si.shareContent);
            }
            // Asked again with this menu's own screen, since a menu built on another screen may
            // have switched the shared manager to that screen.
            mShareManager = ShareManager.getInstance((Activity) getContext());
            mShareManager.share(si.sharePlatform, si.shareContent, getShareListener());
            mShareView.dismiss();
        }
    };

    /**
     * Preferred display order; show skips any entry that is not in mSupportPlatforms.
     */
    private List<SharePlatform> mPlatformOrderList = new ArrayList<SharePlatform>();

    public DefaultShareView(Activity context) {
        super(context);

        mPlatformOrderList.add(SharePlatform.Weixin);
        mPlatformOrderList.add(SharePlatform.WeixinPengyouquan);
        mPlatformOrderList.add(SharePlatform.SinaWeibo);
        mPlatformOrderList.add(SharePlatform.QQ);

        // Starts with all four platforms enabled, in the default order above.
        mShareManager = ShareManager.getInstance(context);
        mSupportPlatforms = new HashSet<SharePlatform>();
        for (SharePlatform pt : mPlatformOrderList) {
            mSupportPlatforms.add(pt);
        }

        mShareMenuView = LayoutInflater.from(context).inflate(R.layout.share_default_view, null);
        // An ACTION_UP reaching the root, i.e. a tap outside any clickable child, counts as
        // cancel; returning true consumes ACTION_DOWN too, which the root needs in order to
        // receive the later ACTION_UP.
        mShareMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (getShareListener() != null) {
                        getShareListener().onCancel();
                    }
                    mShareView.dismiss();
                }
                return true;
            }
        });

        mShareTitleView = (TextView)mShareMenuView.findViewById(R.id.share_content_title);
        // The empty click handler makes the title clickable, so taps on it are consumed there and
        // never reach the root's cancel handler.
        mShareTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

            }
        });
        mShareView = new PopupWindow(getContext());
        mShareView.setContentView(mShareMenuView);
        mShareView.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mShareView.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Being focusable with a background drawable lets the back key dismiss the popup; the
        // colour is a semi-transparent black that dims the screen behind.
        mShareView.setFocusable(true);
        mShareView.setBackgroundDrawable(new ColorDrawable(0x7f000000));
    }


    /**
     * Disables platforms for later show() calls; the order list is untouched, so re-adding a
     * platform restores its old position.
     */
    public void removePlatform(SharePlatform... platforms) {
        if (platforms == null || platforms.length == 0) {
            return;
        }

        for (SharePlatform pt : platforms) {
            mSupportPlatforms.remove(pt);
        }
    }

    /**
     * Enables platforms; one that is not in the order list is shown after the ordered ones, in
     * HashSet iteration order.
     */
    public void addPlatform(SharePlatform... platforms) {
        if (platforms == null || platforms.length == 0) {
            return;
        }

        for (SharePlatform pt : platforms) {
            mSupportPlatforms.add(pt);
        }
    }

    /**
     * Replaces the order list; a null or empty argument leaves the previous order in place.
     */
    public void setPlatformOrder(SharePlatform... platforms) {
        if (platforms == null || platforms.length == 0) {
            return;
        }

        mPlatformOrderList.clear();
        for (SharePlatform pt : platforms) {
            mPlatformOrderList.add(pt);
        }
    }

    public void setLoadingDialog(Dialog dlg) {
        mLoadingDialog = dlg;
    }

    @Override
    public void show(ShareContent content) {
        int index = 0;

        Resources res = getContext().getResources();
        // Works on a copy so the removals below mark placed platforms without changing the enabled
        // set; e.g. enabled {Weixin, QQ, SinaWeibo} with order [QQ, Weixin] fills slot 1 with QQ,
        // slot 2 with Weixin and slot 3 with SinaWeibo.
        Set<SharePlatform> tmpSet = new HashSet<SharePlatform>(mSupportPlatforms);
        int platformCount = tmpSet.size();
        if (mPlatformOrderList.size() > 0) {
            for (int i = 0; i < mPlatformOrderList.size(); i++) {
                SharePlatform pt = mPlatformOrderList.get(i);
                if (tmpSet.remove(pt)) {
                    setupShareMenu(res, index++, pt, content);
                }
            }
        }
        if (tmpSet.size() > 0) {
            Iterator<SharePlatform> iter = tmpSet.iterator();
            while (iter.hasNext()) {
                SharePlatform pt = iter.next();
                setupShareMenu(res, index++, pt, content);
            }
        }

        // Four or fewer platforms fit in the first row, so the second row share_layout2 is hidden;
        // with five or more it keeps its inflated visibility.
        if (platformCount <= 4) {
            mShareMenuView.findViewById(R.id.share_layout2).setVisibility(View.GONE);
        }

        mShareView.showAtLocation(mShareMenuView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mShareView.update();
    }

    /**
     * Resolves the slot id by name, so index 0 maps to share_menu_item1, and the layout must
     * define an id for every slot used; each show() re-tags the slot, replacing content from
     * earlier calls.
     */
    private void setupShareMenu(Resources res, int index, SharePlatform pt, ShareContent shareContent) {
        TextView tx = (TextView)mShareMenuView.findViewById(res.getIdentifier(
                "share_menu_item" + (index+1), "id", getContext().getPackageName()));
        tx.setCompoundDrawablesWithIntrinsicBounds(0, sSharePlatform2Icon.get(pt), 0, 0);
        tx.setText(sSharePlatform2Text.get(pt));
        tx.setTag(new ShareInfo(pt, shareContent));
        tx.setOnClickListener(mOnMenuItemClickListener);
    }

    /**
     * Tag payload pairing a slot's platform with the content captured when show() ran.
     */
    static class ShareInfo {
        SharePlatform sharePlatform;
        ShareContent shareContent;

        public ShareInfo(SharePlatform sharePlatform, ShareContent shareContent) {
            this.sharePlatform = sharePlatform;
            this.shareContent = shareContent;
        }
    }
}
