/*
 * Shows one ring's detail page as a list. The title with play count, an audio or video preview,
 * the owner's view, a comment-count header and an empty-comments view sit in header views, with
 * the paged comment list below and a bottom bar for like, comment and set-alarm. The ring either
 * arrives in the arguments or is fetched in onActivityCreated under REQUEST_RING, and both paths
 * end in setRingData, which fills the views from mData and mExt. Comment, like, ring and delete
 * requests are registered with the cache manager, and their results come back through
 * onCacheSuccess and onCacheFailed, which branch on the request id. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, keeps the set-alarm count current.
 */
package com.lannovo.alarm.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.CommentAdapter;
import com.lannovo.alarm.ui.view.BaseRingDetailPreviewView;
import com.lannovo.alarm.ui.view.RingDetailAudioPreviewView;
import com.lannovo.alarm.ui.view.RingDetailCommentEmptyView;
import com.lannovo.alarm.ui.view.RingDetailUserView;
import com.lannovo.alarm.ui.view.RingDetailVideoPreviewView;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.SafeHandler;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.google.gson.reflect.TypeToken;

public class RingDetailFragment extends BaseListFragment {

  /**
   * Request ids registered with the cache manager. Each value selects one branch in onCacheSuccess
   * and onCacheFailed, and any other id is handed to the superclass handlers.
   */
  private static final int REQUEST_SEND_COMMENT = 1;
  private static final int REQUEST_ADD_LIKE = 2;
  private static final int REQUEST_RING = 3;
  private static final int REQUEST_RING_DELETE = 4;

  /**
   * Posts the delayed task that hides the like animation once it has run through.
   */
  protected Handler mBaseHandler = new SafeHandler();

  private Ring mData;
  private Ext mExt;
  private String mRingId;
  private String mResourceType;
  /**
   * Set false while the REQUEST_RING fetch is pending and true once ring data is in place, either
   * from the arguments or from a successful fetch.
   */
  private volatile boolean mRingDataLoaded;
  private CommentAdapter mAdapter;
  private ListBusiness mListBusiness;

  private TextView mTitleTextView;

  private TextView mPlayCountTextView;

  private RingDetailCommentEmptyView mCommentEmptyView;

  private RingDetailUserView mUserView;
  private TextView mCommentTotalCountTextView;

  private View mCountRootView;
  private TextView mCommentCountTextView;
  private TextView mLikeCountTextView;
  private TextView mAlarmCountTextView;
  protected ImageView mAlarmLikeImageView;
  protected AnimationDrawable mLikeDrawable;
  protected long mLikeAnimTime;

  private View mInputCommentRootView;
  private EditText mInputCommentEdit;
  private Button mSendCommentButton;

  private BaseRingDetailPreviewView mPreviewView;
  private View mLikeButton;
  private View mBottomRootView;

  /**
   * Id of the comment being replied to, or null for a top-level comment. A list item click sets
   * it, the comment button clears it, and sendComment passes it to the request.
   */
  private String mSendCommentReplyToId;
  /**
   * Handles set-alarm broadcasts for this ring. Until mData and its count object exist, broadcasts
   * are ignored.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("cxwx.action.SET_ALARM")) {
        if (mData != null && mData.mCount != null) {
          String ringId = intent.getStringExtra("id");
          if (StringUtil.equals(ringId, mRingId)) {
            // increaseUseCount returns the updated count, so a shown 4 becomes 5 for each matching
            // broadcast.
            mAlarmCountTextView.setText("" + mData.mCount.increaseUseCount(mRingId));
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A caller coming from a list passes a full Ring and Ext; otherwise only the id and resource
    // type are given and the ring is fetched later.
    mData = (Ring) getArguments().getSerializable("extra_data");
    mExt = (Ext) getArguments().getSerializable("extra_ext");
    mRingId = getArguments().getString("extra_id");
    mResourceType = getArguments().getString("resource_type");


    // A passed Ring's own id and type take precedence over the plain id and type arguments.
    if (mData != null) {
      mRingId = mData.mRingId;
      mResourceType = mData.mResourceType;
    }

    // The comment list request is built from mRingId, so the id has to be resolved before this
    // point.
    mListBusiness = new ListBusiness(
        ApiRequest.getRingDetailCommentListRequest(mRingId),
        new TypeToken<ItemList<Comment>>() {}.getType());
    mListBusiness.setBusinessListener(this);
    // The adapter is given the business's page list and ext, so it renders whatever the business
    // loads into them.
    mAdapter =
        new CommentAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt());

    // Registered for the fragment's whole lifetime and unregistered in onDestroy.
    getLocalBroadcastManager().registerReceiver(mReceiver, new IntentFilter("cxwx.action.SET_ALARM"));
  }

  @Override
  public void onDestroy() {
    getLocalBroadcastManager().unregisterReceiver(mReceiver);
    // Null when onCreateView never ran.
    if (mPreviewView != null) {
      mPreviewView.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_ring_detail, null);
    setupViews(inflater, rootView);
    return rootView;
  }

  @Override
  protected void setupViews(LayoutInflater inflater, View rootView) {
    super.setupViews(inflater, rootView);

    View titleRootView = inflater.inflate(R.layout.include_ring_detail_title, null);
    mTitleTextView = (TextView) titleRootView.findViewById(R.id.title_txt);
    mPlayCountTextView = (TextView) titleRootView.findViewById(R.id.play_count_txt);
    // Headers are added in this order: title, preview, user, comment-count header, empty view.
    // None of them is selectable.
    getListView().addHeaderView(titleRootView, null, false);

    // 点击评论进行回复
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts a list position into an index in the page data by skipping the headers. With
        // five headers, position 5 is comment 0.
        int i = position - getListView().getHeaderViewsCount();

        final Comment comment = (Comment) getListBusiness().getPageDataList().get(i);
        // Replying is refused with a toast when the clicked comment is by the ring's owner and the
        // user view reports the relation "black_by".
        if (mData != null && StringUtil.equals(comment.mUserId, mData.mUserId)
            && StringUtil.equals(mUserView.getLikeRelation(), "black_by")) {
          UIHelper.shortToast(getActivity(), R.string.toast_blacklist_comment);
        } else {
          mSendCommentReplyToId = comment.mCommentId;
          changeInputCommentViewState(true);

          String content = "";
          // Only the text before the first "//" is quoted in the hint, so "nice//@a: old" shows as
          // "nice".
          if (comment.mContent != null && comment.mContent.contains("//")) {
            content = comment.mContent.substring(0, comment.mContent.indexOf("//"));
          } else {
            content = comment.mContent;
          }


          mInputCommentEdit.setHint("回复@" + comment.mUser.mNickName + "：" + content);
        }
      }
    });

    // Resource type "V" gets the video preview; any other value gets the audio preview.
    if (StringUtil.equals(mResourceType, "V")) {
      mPreviewView = new RingDetailVideoPreviewView(getActivity());
      getListView().addHeaderView(mPreviewView, null, false);
    } else {
      mPreviewView = new RingDetailAudioPreviewView(getActivity());
      getListView().addHeaderView(mPreviewView, null, false);
    }

    mUserView = new RingDetailUserView(getActivity());
    mUserView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mData != null && mData.mUser != null) {
          TaUserInfoActivity.launch(v.getContext(), mData.mUser.mUserId, mData.mUser);
        }
      }
    });
    getListView().addHeaderView(mUserView, null, false);

    getPullToRefreshListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll that leaves the idle state closes the comment input and the keyboard.
        if (scrollState != SCROLL_STATE_IDLE) {
          changeInputCommentViewState(false);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {

      }
    });
    View commentHeaderView = inflater.inflate(R.layout.include_ring_detail_comment_header, null);
    mCommentTotalCountTextView =
        (TextView) commentHeaderView.findViewById(R.id.comment_total_count_txt);
    getListView().addHeaderView(commentHeaderView, null, false);

    mCommentEmptyView = new RingDetailCommentEmptyView(getActivity());
    // Stays hidden until onDataLoaded finds an empty page.
    mCommentEmptyView.hide();
    getListView().addHeaderView(mCommentEmptyView, null, false);

    // Header and footer views are added before setAdapter, which older Android versions require.
    getListView().addFooterView(
        inflater.inflate(R.layout.include_ring_detail_bottom_space, null), null, false);
    getListView().setAdapter(mAdapter);

    mBottomRootView = rootView.findViewById(R.id.bottom_root);
    mCountRootView = rootView.findViewById(R.id.count_root);
    mLikeCountTextView = (TextView) rootView.findViewById(R.id.like_count_txt);

    // 点赞
    mLikeButton = rootView.findViewById(R.id.like_button);
    mLikeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Account.getInstance(v.getContext()).isLogin()) {
          startLogin();
        } else {
          // The tag holds the liked state set by setRingData and by a successful like. A null tag,
          // before data is shown, counts as not liked.
          Boolean like = (Boolean) mLikeButton.getTag();
          if (like != null && like) {
            UIHelper.shortToast(v.getContext(), R.string.ring_detail_toast_liked);
          } else {
            addLike();
          }
        }
      }
    });
    // 赞动画
    mAlarmLikeImageView = (ImageView) rootView.findViewById(R.id.like_anim_image);
    mLikeDrawable = (AnimationDrawable) mAlarmLikeImageView.getDrawable();
    // Sums the frame durations to get the length of one run of the like animation. For example,
    // frames of 50, 50 and 100 ms give 200 ms.
    int animTime = 0;
    for (int i = 0; i < mLikeDrawable.getNumberOfFrames(); i++) {
      animTime += mLikeDrawable.getDuration(i);
    }
    mLikeAnimTime = animTime;

    mCommentCountTextView = (TextView) rootView.findViewById(R.id.comment_count_txt);
    // 评论
    View commentButton = rootView.findViewById(R.id.comment_button);
    commentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Account.getInstance(v.getContext()).isLogin()) {
          startLogin();
        } else if(StringUtil.equals(mUserView.getLikeRelation(), "black_by")){
          UIHelper.shortToast(getActivity(), R.string.toast_blacklist_comment);
        }else {
          // Clearing the hint and the reply id makes the next send a top-level comment.
          mInputCommentEdit.setHint(null);
          mSendCommentReplyToId = null;
          changeInputCommentViewState(true);
        }
      }
    });

    mAlarmCountTextView = (TextView) rootView.findViewById(R.id.alarm_count_txt);
    View recordButton = rootView.findViewById(R.id.alarm_button);
    recordButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!Account.getInstance(v.getContext()).isLogin()) {
          startLogin();
        } else {
          AddAlarmActivity.launch(v.getContext(), mData, true);
        }
      }
    });

    // 发布评论
    mInputCommentRootView = rootView.findViewById(R.id.input_comment_root);
    mInputCommentEdit = (EditText) rootView.findViewById(R.id.input_comment_edit);
    mSendCommentButton = (Button) rootView.findViewById(R.id.send_comment_btn);
    mSendCommentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendComment();
      }
    });
  }

  /**
   * Requires mData and the views to exist. When mExt is present, its count object replaces
   * mData.mCount. Each count shows 0 when there is no count object. The like state from mExt picks
   * the icon and the like button's tag.
   */
  private void setRingData() {
    mTitleTextView.setText(mData.mTitle);
    if (mExt != null) {
      mData.mCount = mExt.mCount;
    }
    int playCount = 0;
    if (mData.mCount != null) {
      playCount = mData.mCount.getPlayCount(mData.mRingId);
    }
    mPlayCountTextView.setText(String.valueOf(playCount));



    int commentCount = 0;
    int likeCount = 0;
    int useCount = 0;
    if (mData.mCount != null) {
      commentCount = mData.mCount.getCommentCount(mData.mRingId);
      likeCount = mData.mCount.getLikeCount(mData.mRingId);
      useCount = mData.mCount.getUseCount(mData.mRingId);
    }
    mCommentCountTextView.setText(String.valueOf(commentCount));
    mAlarmCountTextView.setText(String.valueOf(useCount));
    mLikeCountTextView.setText(String.valueOf(likeCount));

    if (mExt.isLike(mData.mRingId)) {
      mLikeCountTextView.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.btn_detail_like_focused, 0, 0, 0);
      mLikeButton.setTag(true);
    } else {
      mLikeCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_detail_like_normal,
          0, 0, 0);
      mLikeButton.setTag(false);
    }

    if (mData.mUser != null) {
      mUserView.setData(mData.mUser);
    }

    mPreviewView.setData(mData, mExt);
  }

  private void changeInputCommentViewState(boolean isShow) {
    // Swaps the count bar for the input bar. Showing the input bar also clears the text, focuses
    // it and opens the keyboard; hiding it closes the keyboard.
    if (isShow) {
      // 显示
      mCountRootView.setVisibility(View.GONE);
      mInputCommentRootView.setVisibility(View.VISIBLE);
      mInputCommentEdit.setText(null);
      mInputCommentEdit.requestFocus();
      GlobalUtil.showKeyboard(getActivity());
    } else {
      // 隐藏
      mCountRootView.setVisibility(View.VISIBLE);
      mInputCommentRootView.setVisibility(View.GONE);
      GlobalUtil.hideKeyboard(getActivity());
    }
  }

  /**
   * 发布评论
   */
  private void sendComment() {
    // The input is stripped first, so whitespace-only text is rejected like empty text.
    String comment = StringUtil.strip(mInputCommentEdit.getText().toString());
    if (StringUtil.isEmpty(comment)) {
      UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_input_comment);
    } else {
      showLoadingDialog(getString(R.string.ring_detail_dialog_comment_sending));

      // mSendCommentReplyToId is null for a top-level comment and otherwise names the comment
      // being replied to.
      RequestInfo requestInfo =
          ApiRequest.getSendRingComment(mRingId, comment, mSendCommentReplyToId);
      getCacheManager().register(REQUEST_SEND_COMMENT, requestInfo, this);
    }
  }

  /**
   * 点赞
   */
  private void addLike() {
    // The animation starts together with the request and does not wait for the result. The count
    // and icon change only in onCacheSuccess.
    showLoadingDialog();
    RequestInfo requestInfo = ApiRequest.getRingAddLike(mRingId);
    getCacheManager().register(REQUEST_ADD_LIKE, requestInfo, this);

    // 出现赞动画
    mLikeDrawable.start();
    // Hides the image after mLikeAnimTime ms. The image is made visible right after the task is
    // posted, well before the delay runs out.
    mBaseHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        mAlarmLikeImageView.setVisibility(View.GONE);
      }
    }, mLikeAnimTime);
    mAlarmLikeImageView.setVisibility(View.VISIBLE);
  }


  @Override
  public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object data) {
    if (requestId == REQUEST_SEND_COMMENT) {
      // On a sent comment, the input bar closes, the local comment count rises by one and the list
      // refreshes so the new comment appears.
      dismissLoadingDialog();
      changeInputCommentViewState(false);
      UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_send_comment_success);

      if (mData != null && mData.mCount != null) {
        int count = mData.mCount.increaseCommentCount(mData.mRingId);
        mCommentCountTextView.setText(String.valueOf(count));
      }

      // 刷新评论列表
      refresh();
    } else if (requestId == REQUEST_ADD_LIKE) {
      dismissLoadingDialog();
      UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_add_like_success);

      if (mData != null && mData.mCount != null) {
        int count = mData.mCount.increaseLikeCount(mData.mRingId);
        mLikeCountTextView.setText(String.valueOf(count));
      }

      // After a successful like, the focused icon is shown and the tag is set to true, so later
      // taps only show the already-liked toast.
      mLikeCountTextView.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.btn_detail_like_focused, 0, 0, 0);
      mLikeButton.setTag(true);
    } else if (requestId == REQUEST_RING) {
      // Parses the response string. The ring is applied only when result and ext are both present;
      // otherwise the response is ignored.
      Item<Ring> item = ApiResponse.getRingDetail(((String) data));
      if (item != null && item.result != null && item.ext != null) {
        mRingDataLoaded = true;
        mData = item.result;
        try {
          // An empty or blank resource name marks a removed ring: a toast is shown, the activity
          // finishes and the rest is skipped. Exceptions here are only printed.
          if (StringUtil.isEmptyOrWhitespace(mData.mResourceName)) {
            UIHelper.shortToast(getActivity(), R.string.toast_alarm_removed);
            getActivity().finish();
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        mExt = item.ext;
        // The owner's user object is looked up in the ext using the ring's user id.
        if (StringUtil.isNotEmpty(mData.mUserId) && mExt != null) {
          mData.mUser = mExt.getUser(mData.mUserId);
        }
        // The hosting activity is cast to RingDetailActivity and given the loaded ring.
        if (getActivity() != null) {
          ((RingDetailActivity) getActivity()).setRing(mData);
          ((RingDetailActivity) getActivity()).setRightButton();
        }
        setRingData();
      }
    } else if (requestId == REQUEST_RING_DELETE) {
      dismissLoadingDialog();
      UIHelper.shortToast(getActivity(), R.string.toast_remove_ring_success);
      getActivity().finish();
    } else {
      super.onCacheSuccess(requestId, requestInfo, data);
    }
  }

  @Override
  public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException exception) {
    if (requestId == REQUEST_SEND_COMMENT) {
      dismissLoadingDialog();
      UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_send_comment_failure);
    } else if (requestId == REQUEST_ADD_LIKE) {
      dismissLoadingDialog();
      UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_add_like_failure);
    } else if (requestId == REQUEST_RING) {
      // A failed ring load goes to the base class's error-view handling.
      changeErrorViewState(false);
    } else if (requestId == REQUEST_RING_DELETE) {
      dismissLoadingDialog();
      UIHelper.shortToast(getActivity(), R.string.toast_remove_ring_failure);
    } else {
      super.onCacheFailed(requestId, requestInfo, exception);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onCreateView, so the views exist. With no ring passed in, it is fetched;
    // otherwise the views are filled immediately.
    if (mData == null) {
      mRingDataLoaded = false;
      getCacheManager().register(REQUEST_RING, ApiRequest.getRingRequest(mRingId), this);
    } else {
      mRingDataLoaded = true;
      setRingData();
    }
  }

  @Override
  public ListBusiness getListBusiness() {
    return mListBusiness;
  }

  @Override
  public BaseAdapter getAdapter() {
    return mAdapter;
  }

  @Override
  public void onDataLoaded() {
    // Attaches each loaded comment's user, replied-to user and replied-to comment. The replied-to
    // comment is searched only among the loaded comments, so a target outside them stays null.
    for (int i = 0; i < getListBusiness().getDataSize(); i++) {
      Comment comment = (Comment) getListBusiness().getPageDataList().get(i);
      comment.mUser = getListBusiness().getExtUser(comment.mUserId);
      if (StringUtil.isNotEmpty(comment.mReplyToUserId)) {
        comment.mReplyToUser = getListBusiness().getExtUser(comment.mReplyToUserId);
      }
      if (StringUtil.isNotEmpty(comment.mReplyToId)) {
        comment.mReplyTo = findComment(comment.mReplyToId);
      }
    }

    // The header shows the server's total count, not the number of comments loaded so far.
    mCommentTotalCountTextView.setText(getString(R.string.ring_detail_total_comment, getListBusiness().getTotalNum()));
    if(getListBusiness().getPageDataList().size() == 0){
      mCommentEmptyView.show();
    }else{
      mCommentEmptyView.hide();
    }

    // Called after the comments are linked, so the base handling works on the completed data.
    super.onDataLoaded();
  }

  /**
   * Linear search over the loaded comments; returns null when the id is not among them.
   */
  private Comment findComment(String commentId) {
    for (int i = 0; i < getListBusiness().getDataSize(); i++) {
      Comment comment = (Comment) getListBusiness().getPageDataList().get(i);
      if (StringUtil.equals(comment.mCommentId, commentId)) {
        return comment;
      }
    }
    return null;
  }

  public void deleteRing() {
    // Asks for confirmation first. OK registers the delete request; cancel has no listener and
    // only closes the dialog.
    Dialog dialog = DialogHelper.getDialog(getActivity(), null, getString(R.string.dialog_ring_delete),
        getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showLoadingDialog();
            getCacheManager().register(REQUEST_RING_DELETE, ApiRequest.getRingDeleteRequest(mRingId),
                RingDetailFragment.this);
          }
        }, getString(R.string.btn_cancel), null);
    dialog.show();
  }

  /**
   * Left empty so the base empty page never shows; the empty-comments header view is used instead.
   */
  @Override
  public void changeEmptyViewState(boolean hideEmptyView) {
    // 不使用默认空页面
  }

  @Override
  public View[] getContentViews() {
    // Both the list and the bottom bar count as content views.
    return new View[] {getListView(), mBottomRootView};
  }

  /**
   * Returns true when an open comment input was closed, telling the caller the back press was
   * handled.
   */
  public boolean onBackPressed() {
    boolean isConsume = false;
    if (mInputCommentRootView.getVisibility() == View.VISIBLE) {
      changeInputCommentViewState(false);
      isConsume = true;
    }
    return isConsume;
  }

  @Override
  public void onStart() {
    // Passes the start and stop lifecycle calls on to the preview view.
    mPreviewView.onStart();
    super.onStart();
  }

  @Override
  public void onStop() {
    mPreviewView.onStop();
    super.onStop();
  }

}
