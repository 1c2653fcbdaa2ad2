/*
 * Shows emoji pages in a flipper with a dot indicator, for three sets: a built-in classical set
 * and two downloadable sets (honey and clock). swicthToPanel picks the set. If a downloadable set
 * has no cached emojis, it shows a download tip with either a button or a progress bar instead of
 * the grids. Pressing the button starts Helper.downloadFile. A successful start registers a local
 * broadcast receiver for completion and a content observer for progress. On completion the
 * receiver saves the file path, reloads the EmotionUtil cache and redraws the panel. Grids are
 * built on first display and kept per set. Call release() to unregister the receiver and observer.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.utils.EmotionUtil;
import com.lannovo.alarm.download.PackageInfos;
import com.lannovo.alarm.util.Helper;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.UIHelper;
import com.hisun.phone.core.voice.util.Log4Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the flipper's page listener to keep the dot indicator in step, and as the click listener
 * of the download button.
 */
public class SelfEmojiPanel extends LinearLayout implements CCPFlipper.OnFlipperPageListener, View.OnClickListener {


	public static final int PANEL_TYPE_CLASSICAL = 1;
	public static final int PANEL_TYPE_HONEY = 2;
	public static final int PANEL_TYPE_CLOCK = 3;
	/**
	 * Passing this to swicthToPanel keeps the current mPanelType and just re-shows it.
	 */
	public static final int PANEL_TYPE_LAST = 0;
	public static int APP_PANEL_HEIGHT_MAX = 179;

	private CCPFlipper mFlipper;
	private CCPDotView mDotView;
	/**
	 * Currently selected set; the receiver and observer read it to decide whether to redraw or to
	 * filter progress updates.
	 */
	public int mPanelType = PANEL_TYPE_CLASSICAL;
	private EmojiGrid.OnEmojiItemClickListener mItemClickListener;
	/**
	 * Grids already built for each set, filled by doEmoji() the first time a set is shown and
	 * reused on later switches.
	 */
	private ArrayList<EmojiGrid> mArrayList;
	private ArrayList<EmojiGrid> mHoneyList;
    private ArrayList<EmojiGrid> mClockList;
	private View mEmojiPanel;
	private View mDownloadTip;
	private Button mDownload;
	private TextView mEmojiName;
	private ProgressBar mDownloadProgress;

	/**
	 * On API 11 and above the view is forced to a software layer; defStyle is accepted but only
	 * attrs reach the superclass.
	 */
	@SuppressLint("NewApi")
	public SelfEmojiPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		initAppPanel();
	}

	public SelfEmojiPanel(Context context) {
		this(context, null);
	}

	public SelfEmojiPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    /**
     * Tracks one pending download; a non-null instance means that set is downloading, mUri is
     * matched against observer URIs, and mProgress restores the bar when the user switches back to
     * the set.
     */
    class DownloadInfo {
        long mId;
        int mProgress = 0;
        Uri mUri;
    }

    /**
     * Null whenever no download of that set is pending, which makes swicthToPanel show the
     * download button instead of the progress bar.
     */
    private DownloadInfo mHoneyInfo;
    private DownloadInfo mClockInfo;

	/**
	 * The three lists must exist before initAppPanelChildView runs, because it clears them
	 * unconditionally.
	 */
	private void initAppPanel() {
        View.inflate(getContext(), R.layout.ccp_tools_emoji_panel_self, this);
		mFlipper = (CCPFlipper) findViewById(R.id.app_panel_flipper);
		mDotView = (CCPDotView) findViewById(R.id.app_panel_dot);
		mFlipper.setOnFlipperListner(this);
        mDownloadTip = findViewById(R.id.app_panel_download_tip);
        mEmojiPanel = findViewById(R.id.app_panel_display_view);
        mDownload = (Button) mDownloadTip.findViewById(R.id.app_panel_emoji_download);
        mDownload.setOnClickListener(this);
        mDownloadProgress = (ProgressBar) mDownloadTip.findViewById(R.id.app_panel_emoji_progress);
        mEmojiName = (TextView) findViewById(R.id.app_panel_emoji_name);

		mArrayList = new ArrayList<EmojiGrid>();
		mHoneyList = new ArrayList<EmojiGrid>();
        mClockList = new ArrayList<EmojiGrid>();
		initAppPanelChildView();
        setBackgroundResource(R.color.ccp_tools_bg);
	}

	/**
	 * Releases any grid views, empties all three lists and hides the panel; at construction the
	 * lists are still empty, so in practice this only resets the flipper and hides the view until
	 * swicthToPanel is called.
	 */
	private void initAppPanelChildView() {
		mFlipper.removeAllViews();
		mFlipper.setOnFlipperListner(this);
		if (mArrayList != null && mArrayList.size() > 0) {
			Iterator<EmojiGrid> iterator = mArrayList.iterator();
			while (iterator.hasNext()) {
				EmojiGrid emojiGrid = iterator.next();
				if (emojiGrid != null) {
					emojiGrid.releaseEmojiView();
				}
			}
		}
		if (mHoneyList != null && mHoneyList.size() > 0) {
			Iterator<EmojiGrid> iterator = mHoneyList.iterator();
			while (iterator.hasNext()) {
				EmojiGrid emojiGrid = iterator.next();
				if (emojiGrid != null) {
					emojiGrid.releaseEmojiView();
				}
			}
		}

        if (mClockList != null && mClockList.size() > 0) {
            Iterator<EmojiGrid> iterator = mClockList.iterator();
            while (iterator.hasNext()) {
                EmojiGrid emojiGrid = iterator.next();
                if (emojiGrid != null) {
                    emojiGrid.releaseEmojiView();
                }
            }
        }

		mArrayList.clear();
		mHoneyList.clear();
        mClockList.clear();

        setVisibility(View.GONE);
	}

	/**
	 * The panel becomes visible even when the type is rejected; any type outside 0 to 3 returns
	 * before touching the layout, and 0 re-shows whatever set was last selected.
	 */
	public void swicthToPanel(int type) {
        setVisibility(View.VISIBLE);
		if (type < 0 || type > 3) {
			return;
		}
		if (type != PANEL_TYPE_LAST) {
			mPanelType = type;
		}
		Log4Util.d("######. swicthToPanel. type = " + mPanelType);

		// When the view has no layout params yet, fresh full-width wrap-content params are
		// created; the width is always forced to the screen width afterwards.
		LinearLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        if (null == params) {
            params = new LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
		params.width = getResources().getDisplayMetrics().widthPixels;
		if (mPanelType == PANEL_TYPE_HONEY) {
			// A cached honey set shows the grids at natural height; without one the panel gets a
			// fixed 289:640 height, e.g. a 1080 px wide screen gives 1080 * 289 / 640 = 487 px.
			if (emojiExist()) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mEmojiPanel.setVisibility(View.VISIBLE);
                mDownloadTip.setVisibility(View.GONE);
                setBackgroundResource(R.color.ccp_tools_bg);
				doEmoji(mHoneyList);
			} else {
                params.height = params.width * 289 / 640;
                // A pending download shows the progress bar at the last stored percent instead of
                // the button, so switching sets mid-download does not offer a second download.
                if (mHoneyInfo != null) {
                    mDownload.setTag(PANEL_TYPE_HONEY);
                    mEmojiPanel.setVisibility(View.GONE);
                    mDownload.setVisibility(View.GONE);
                    mDownloadProgress.setVisibility(View.VISIBLE);
                    mDownloadProgress.setProgress(mHoneyInfo.mProgress);
                } else {
                    // The tag records which set the button belongs to; onClick reads it back to
                    // choose the download.
                    mDownload.setTag(PANEL_TYPE_HONEY);
                    mEmojiPanel.setVisibility(View.GONE);
                    mDownload.setVisibility(View.VISIBLE);
                    mDownload.setBackgroundResource(R.drawable.ccp_chat_send_blue);
                    mDownloadProgress.setVisibility(View.GONE);
                }
                mEmojiName.setVisibility(View.VISIBLE);
                mDownloadTip.setVisibility(View.VISIBLE);
                setBackgroundResource(R.drawable.ccp_emoji_honey_bg);
			}
		} else if (mPanelType == PANEL_TYPE_CLOCK) {
            // Same flow as the honey branch, except the download button is yellow and the name
            // label is hidden.
            if (emojiExist()) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mEmojiPanel.setVisibility(View.VISIBLE);
                mDownloadTip.setVisibility(View.GONE);
                setBackgroundResource(R.color.ccp_tools_bg);
                doEmoji(mClockList);
            } else {
                params.height = params.width * 289 / 640;
                if (mClockInfo != null) {
                    mDownload.setTag(PANEL_TYPE_CLOCK);
                    mEmojiPanel.setVisibility(View.GONE);
                    mDownload.setVisibility(View.GONE);
                    mDownloadProgress.setVisibility(View.VISIBLE);
                    mDownloadProgress.setProgress(mClockInfo.mProgress);
                } else {
                    mDownload.setTag(PANEL_TYPE_CLOCK);
                    mEmojiPanel.setVisibility(View.GONE);
                    mDownload.setVisibility(View.VISIBLE);
                    mDownload.setBackgroundResource(R.drawable.ccp_chat_send_yellow);
                    mDownloadProgress.setVisibility(View.GONE);
                }
                mEmojiName.setVisibility(View.GONE);
                mDownloadTip.setVisibility(View.VISIBLE);
                setBackgroundResource(R.drawable.ccp_emoji_clock_bg);
            }
        } else if (mPanelType == PANEL_TYPE_CLASSICAL) {
            // The classical set never needs a download, so the tip is always hidden and the grids
            // are shown directly.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mDownload.setTag(PANEL_TYPE_CLASSICAL);
            mEmojiPanel.setVisibility(View.VISIBLE);
            mDownloadTip.setVisibility(View.GONE);
            setBackgroundResource(R.color.ccp_tools_bg);
            doEmoji(mArrayList);
		}
        // Applied last so the width and the height chosen above take effect together.
        setLayoutParams(params);
	}

	/**
	 * Only the clock and honey sets are looked up; for any other type the list stays null and the
	 * result is false, which is why it is only called from those two branches.
	 */
	private boolean emojiExist() {
        List<CCPEmoji> tmpList = null;
        if (mPanelType == PANEL_TYPE_CLOCK) {
            tmpList = EmotionUtil.getInstace().getEmojiCache(PANEL_TYPE_CLOCK);
        } else if (mPanelType == PANEL_TYPE_HONEY) {
            tmpList = EmotionUtil.getInstace().getEmojiCache(PANEL_TYPE_HONEY);
        }
        return tmpList != null && !tmpList.isEmpty();
	}

	/**
	 * Reuses grids already built for the set; an empty list falls through to doEmoji() to build
	 * them. The flipper is always emptied first, because a grid can only be added to it once.
	 */
	private void doEmoji(ArrayList<EmojiGrid> arrayList) {
		Log4Util.d("######. doEmoji. size = " + arrayList.size() + ", array list = " + arrayList
		        + ", panel type = " + mPanelType);
		mFlipper.removeAllViews();
		mFlipper.releaseFlipper();
		if (arrayList == null || arrayList.isEmpty()) {
		    doEmoji();
		    return;
		}
		Iterator<EmojiGrid> it = arrayList.iterator();
		while (it.hasNext()) {
			EmojiGrid eg = it.next();
			mFlipper.addView(eg, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			eg.setOnEmojiItemClickListener(mItemClickListener);
		}
		// Dots show only for two or more pages. For the downloadable sets the visible index is
		// capped at 2 before it goes to the flipper's processVelocity with -1, and the dot is then
		// synced to the flipper's resulting index.
		if (arrayList.size() > 1) {
			mDotView.setVisibility(View.VISIBLE);
			mDotView.setDotCount(arrayList.size());
            if (mPanelType == PANEL_TYPE_HONEY || mPanelType == PANEL_TYPE_CLOCK) {
                int index = mFlipper.getVisiableIndex();
                if (index > 2) {
                    index = 2;
                }
                mFlipper.processVelocity(index, -1);
            }
			mDotView.setSelectedDot(mFlipper.getVisiableIndex());
		} else {
			mDotView.setVisibility(View.INVISIBLE);
		}
    }

	/**
	 * Builds grids from scratch for the current set and stores them in its list for reuse.
	 * Classical pages hold 20 emojis, the others 8. The float cast keeps the division from
	 * truncating: 45 classical emojis give ceil(2.25) = 3 pages, and 17 honey emojis give
	 * ceil(2.125) = 3. An empty cache gives 0 pages, so no grid is added and the dots are hidden.
	 */
	private void doEmoji() {
		Log4Util.d("######. doEmoji. panel type = " + mPanelType);
		int numOfPage;
		if (mPanelType == PANEL_TYPE_CLASSICAL) {
			numOfPage = 20;
		} else {
			numOfPage = 8;
		}
		int pages = (int) Math.ceil((float) EmotionUtil.getInstace().getEmojiSize(mPanelType) / numOfPage);
		if (mPanelType == PANEL_TYPE_CLASSICAL) {
			for (int i = 0; i < pages; i++) {
				EmojiGrid eg = new EmojiGrid(getContext(), mPanelType);
				// Classical grids pass 7 where the downloadable sets pass 4; the page index, page
				// count and getWidth() are passed through unchanged.
				eg.initEmojiGrid(numOfPage, i, pages, i + 1, 7, getWidth());
				eg.setOnEmojiItemClickListener(mItemClickListener);
				mFlipper.addView(eg, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				mFlipper.setInterceptTouchEvent(true);
				mArrayList.add(eg);
			}
			// With zero or one page the method returns early, so the dot count is never set and
			// the dots stay invisible.
			if (mArrayList.size() <= 1) {
				mDotView.setVisibility(View.INVISIBLE);
				return;
			}
		} else if (mPanelType == PANEL_TYPE_HONEY) {
			for (int i = 0; i < pages; i++) {
				EmojiGrid eg = new EmojiGrid(getContext(), mPanelType);
				eg.initEmojiGrid(numOfPage, i, pages, i + 1, 4, getWidth());
				eg.setOnEmojiItemClickListener(mItemClickListener);
				mFlipper.addView(eg, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				mFlipper.setInterceptTouchEvent(true);
				mHoneyList.add(eg);
			}
			if (mHoneyList.size() <= 1) {
				mDotView.setVisibility(View.INVISIBLE);
				return;
			}
        } else if (mPanelType == PANEL_TYPE_CLOCK) {
            for (int i = 0; i < pages; i++) {
                EmojiGrid eg = new EmojiGrid(getContext(), mPanelType);
                eg.initEmojiGrid(numOfPage, i, pages, i + 1, 4, getWidth());
                eg.setOnEmojiItemClickListener(mItemClickListener);
                mFlipper.addView(eg, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                mFlipper.setInterceptTouchEvent(true);
                mClockList.add(eg);
            }
            if (mClockList.size() <= 1) {
                mDotView.setVisibility(View.INVISIBLE);
                return;
            }
		}
		// Reached only with at least two pages; the first page is selected, matching a freshly
		// filled flipper.
		mDotView.setVisibility(View.VISIBLE);
		mDotView.setDotCount(pages);
		mDotView.setSelectedDot(0);
	}

	/**
	 * Empties the flipper and the dot indicator but keeps the built grids in their lists.
	 */
	public void setPanelGone() {
		mFlipper.removeAllViews();
		mDotView.removeAllViews();
	}

	/**
	 * Nulls the flipper and dot view at the end, so after this call the panel must not be switched
	 * or rebuilt. It does not unregister the receiver or observer; release() does that.
	 */
	public void releaseAppPanel() {
		setPanelGone();
		mFlipper.setOnFlipperListner(null);
		mFlipper.setOnCCPFlipperMeasureListener(null);
		if (mArrayList != null && mArrayList.size() > 0) {
			Iterator<EmojiGrid> iterator = mArrayList.iterator();
			while (iterator.hasNext()) {
				EmojiGrid emojiGrid = iterator.next();
				if (emojiGrid != null) {
					emojiGrid.releaseEmojiView();
				}
			}
		}
		if (mHoneyList != null && mHoneyList.size() > 0) {
			Iterator<EmojiGrid> iterator = mHoneyList.iterator();
			while (iterator.hasNext()) {
				EmojiGrid emojiGrid = iterator.next();
				if (emojiGrid != null) {
					emojiGrid.releaseEmojiView();
				}
			}
		}

        if (mClockList != null && mClockList.size() > 0) {
            Iterator<EmojiGrid> iterator = mClockList.iterator();
            while (iterator.hasNext()) {
                EmojiGrid emojiGrid = iterator.next();
                if (emojiGrid != null) {
                    emojiGrid.releaseEmojiView();
                }
            }
        }

		mArrayList.clear();
		mHoneyList.clear();
        mClockList.clear();

		mFlipper = null;
		mDotView = null;
	}

	public void setOnEmojiItemClickListener(EmojiGrid.OnEmojiItemClickListener itemClickListener) {
		mItemClickListener = itemClickListener;
	}

	final public EmojiGrid.OnEmojiItemClickListener getOnEmojiItemClickListener() {
		return mItemClickListener;
	}

	/**
	 * The dot view is null after releaseAppPanel, so late page events are ignored. An index above
	 * the dot count is clamped to it.
	 */
	@Override
	public void onFlipperPage(int mLastPageIndex, int mCurrPageIndex) {
		if (mDotView != null) {
			if (mCurrPageIndex > mDotView.getDotCount()) {
				mCurrPageIndex = mDotView.getDotCount();
			}
			mDotView.setSelectedDot(mCurrPageIndex);
		}
	}

    /**
     * The tag set by swicthToPanel picks the set; a classical tag does nothing. The DownloadInfo
     * is created before the download starts so the callback can fill in its id and URI.
     */
    @Override
    public void onClick(View v) {
	    if (v == mDownload) {
	        int tag = (Integer) v.getTag();
            if (tag == PANEL_TYPE_HONEY) {
                Log4Util.d("######. onClick. download honey");
                mHoneyInfo = new DownloadInfo();
                mHoneyInfo.mProgress = 0;
                doDownload(Constants.Url.EMOJI_HONEY_DOWNLOAD_URL, "honey_emojis", "honey_emojis");
            } else if (tag == PANEL_TYPE_CLOCK) {
                Log4Util.d("######. onClick. download clock");
                mClockInfo = new DownloadInfo();
                mClockInfo.mProgress = 0;
                doDownload(Constants.Url.EMOJI_ALARM_DOWNLOAD_URL, "clock_emojis", "clock_emojis");
            }
	    }
    }

    /**
     * Starts the download and handles its start result in the callback. On failure the matching
     * info is cleared so the button shows again. The package record is deleted, and for honey any
     * file at the honey path is removed. On a start with download type 0 the id and URI are stored
     * and the progress tracking is registered.
     */
    private void doDownload(String url, final String pkgName, final String name) {
        Helper.downloadFile(getContext(), 0, url, pkgName, name, "", new Helper.OnDownloadFileListener() {
            @Override
            public void onDownload(long downloadId, int error) {
                PackageInfos packageInfos = PackageInfos.getPackageInfo(getContext().getContentResolver(), pkgName);
                // A negative id counts as failure even when error is 0. Error values 3, 5 and 2
                // each select a specific toast, and any other value the generic failure toast.
                if (error != 0 || downloadId < 0) {
                    if (error == 3) {
                        UIHelper.shortToast(getContext(), R.string.toast_download_no_network);
                    } else if (error == 5) {
                        UIHelper.shortToast(getContext(), R.string.toast_download_no_sdcard);
                    } else if (error == 2) {
                        UIHelper.shortToast(getContext(), R.string.toast_download_sdcard_not_enough);
                    } else {
                        UIHelper.shortToast(getContext(), R.string.toast_download_failed);
                    }
                    File file = null;
                    // Only the honey branch sets a file to delete; the clock branch only clears
                    // its info.
                    if ("honey_emojis".equals(name)) {
                        mHoneyInfo = null;
                        file = new File(Constants.Path.EMOJI_HONEY);
                    } else if ("clock_emojis".equals(name)) {
                        mClockInfo = null;
                    }
                    if (packageInfos != null) {
                        packageInfos.deleteDownload(getContext());
                    }
                    if (file != null && file.exists() && file.isFile()) {
                        file.delete();
                    }
                    return;
                }
                // Any other download type leaves the button visible and registers nothing, so no
                // completion or progress will reach this panel.
                if (packageInfos != null && packageInfos.getDownloadType() == 0) {

                    if ("honey_emojis".equals(pkgName)) {
                        mHoneyInfo.mId = downloadId;
                        mHoneyInfo.mUri = packageInfos.getDownloadUri();
                    } else if ("clock_emojis".equals(pkgName)) {
                        mClockInfo.mId = downloadId;
                        mClockInfo.mUri = packageInfos.getDownloadUri();
                    }
                    mDownload.setVisibility(View.GONE);
                    mDownloadProgress.setVisibility(View.VISIBLE);
                    mDownloadProgress.setProgress(0);

                    // Listens for both completion actions on the application-wide local broadcast
                    // manager. The observer watches the download URI including descendants, which
                    // feeds the progress bar.
                    IntentFilter itf = new IntentFilter("cxwx.action.DOWNLOAD_FINISH");
                    itf.addAction("cxwx.intent.action.DOWNLOAD_COMPLETED");
                    LocalBroadcastManager.getInstance(AlarmApplication.getInstance()).registerReceiver(mReceiver, itf);
                    getContext().getContentResolver().registerContentObserver(packageInfos.getDownloadUri(), true, mObserver);
                }
            }
        });
    }

    /**
     * Expects the package name in extra_id and the downloaded path in extra_data, and ignores the
     * broadcast if either is empty. For a download of type 0 it clears the pending info, persists
     * the path under the set's preference key and reinitialises that set's emoji cache. It redraws
     * only if that set is on screen; otherwise the next switch finds the cache filled.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String pckName = intent.getStringExtra("extra_id");
            final String filePath = intent.getStringExtra("extra_data");
            if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(pckName)) {
                return;
            }
            final PackageInfos packageInfos = PackageInfos.getPackageInfo(context.getContentResolver(), pckName);
            if (packageInfos != null && packageInfos.getDownloadType() == 0) {
                Log4Util.d("onReceive. pck name = " + pckName + ", panel type = " + mPanelType);
                if ("honey_emojis".equals(pckName)) {
                    mHoneyInfo = null;
                    PreferenceManager.getInstance(context).putSharedString("key_emoji_paht_honey", filePath);
                    EmotionUtil.initEmoji(PANEL_TYPE_HONEY);
                    if (mPanelType == PANEL_TYPE_HONEY) {
                        swicthToPanel(PANEL_TYPE_HONEY);
                    }
                } else if ("clock_emojis".equals(pckName)) {
                    mClockInfo = null;
                    PreferenceManager.getInstance(context).putSharedString("key_emoji_paht_clock", filePath);
                    EmotionUtil.initEmoji(PANEL_TYPE_CLOCK);
                    if (mPanelType == PANEL_TYPE_CLOCK) {
                        swicthToPanel(PANEL_TYPE_CLOCK);
                    }
                }
            }
        }
    };

    /**
     * Turns download-row changes into a percentage on the progress bar and remembers it in the
     * matching DownloadInfo.
     */
    private ContentObserver mObserver = new ContentObserver(getHandler()) {

        // Column order matters: the cursor reads current bytes at index 1 and total bytes at index
        // 2.
        private final String[] DOWNLOAD_PROJECTION = new String[] {
                "_id", // 0
                "current_bytes", // 1
                "total_bytes", // 2
        };

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // For honey and clock panels, changes to any URI other than the shown set's pending
            // download are dropped. A classical panel applies no filter, so its hidden progress
            // bar may still be updated.
            if (uri != null) {
                if (mPanelType == PANEL_TYPE_HONEY) {
                    if (mHoneyInfo == null ||  !uri.equals(mHoneyInfo.mUri)) {
                        return;
                    }
                } else if (mPanelType == PANEL_TYPE_CLOCK) {
                    if (mClockInfo == null || !uri.equals(mClockInfo.mUri)) {
                        return;
                    }
                }
                Cursor cursor = null;
                try {
                    cursor = getContext().getContentResolver().query(uri, DOWNLOAD_PROJECTION, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            long totalSize = cursor.getLong(2);
                            long currSize = cursor.getLong(1);
                            // A total of 0 is skipped to avoid dividing by zero. Multiplying
                            // before dividing keeps precision: 300000 of 1200000 bytes gives
                            // 30000000 / 1200000 = 25 percent.
                            if (totalSize > 0 && currSize >= 0) {
                                int percent = (int) (currSize * 100 / totalSize);
                                mDownloadProgress.setProgress(percent);
                                // The percent is stored on whichever pending download owns the
                                // URI, so switching back to that set restores the bar at the same
                                // value.
                                if (mHoneyInfo != null && uri.equals(mHoneyInfo.mUri)) {
                                    mHoneyInfo.mProgress = percent;
                                } else if (mClockInfo != null && uri.equals(mClockInfo.mUri)) {
                                    mClockInfo.mProgress = percent;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Query failures are only logged; the bar keeps its last value.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };

    /**
     * Unregisters the completion receiver and the progress observer; call it when the panel is
     * discarded.
     */
    public void release() {
        LocalBroadcastManager.getInstance(AlarmApplication.getInstance()).unregisterReceiver(mReceiver);
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
}
