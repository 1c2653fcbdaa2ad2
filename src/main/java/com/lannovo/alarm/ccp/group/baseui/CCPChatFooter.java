/*
 * Builds a chat input bar that switches between typing and hold-to-talk recording, and between
 * three panel states: none, a tools grid and an emoji panel. Text changes flip the right-hand
 * button between a send action and a tools toggle. setMode and resetChatFooter keep the mode
 * field, panel visibility and soft keyboard in step. During a voice gesture, onTouch drives the
 * popup built by showVoiceDialog; amplitudes arrive through displayAmplitude or ChatFooterHandle
 * message 8221, and removePopuWindow, called directly or through tooShortPopuWindow, closes the
 * popup and re-arms the button that onTouch disables on release. User actions reach the host
 * through OnChattingLinstener callbacks.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.utils.RecordPopupWindow;
import com.lannovo.alarm.ccp.tools.CCPUtil;
import com.hisun.phone.core.voice.util.Log4Util;

import java.io.File;

@SuppressLint("InflateParams")
public class CCPChatFooter extends LinearLayout implements View.OnTouchListener, View.OnClickListener, EmojiGrid.OnEmojiItemClickListener{
    private static final String TAG = "CCPChatFooter";
    /**
     * Lower bounds of the amplitude bands: a value in [ampValue[i], ampValue[i+1]) picks
     * ampIcon[i], so five bounds cover four icons and a value of 100 or more matches no band.
     */
    private static final int[] ampValue = {0, 25, 50, 75, 100};
    private static final int[] ampIcon = {R.drawable.voice_interphone01,R.drawable.voice_interphone02,
    	R.drawable.voice_interphone03,	R.drawable.voice_interphone04 };
    private Context mContext;
    private InputMethodManager mInputMethodManager;
    private LayoutInflater mInflater;
    private OnChattingLinstener mRecordingLinstener;
    private onActivityActionListener mActionListener;
    
    private TextView rVoiceCancleText;
    private Button mVoiceReocrding;

    private RecordPopupWindow popupWindow=null;
    private ChatFooterHandle mHandle = new ChatFooterHandle();
    private ImageView ampImage;
    private View mCancleIcon;	    
    
    private View mVoiceLoading;	    
    private View mVoiceRecRy;			
    private View mRecordImg;			
    private View mRecordAnim; 
        
    private View mVoiceShortLy;
    
    /**
     * Screen top of the record button, set on each accepted touch event; MOVE measures the
     * finger's raw Y against this edge, not against where the finger went down.
     */
    private float mTouchStartY = 0;
    private float mDistance = 0;
    /**
     * Pixel offset above the button's top edge past which a drag means cancel; with the top at
     * 1700 and the finger at 1630 the distance is -70, which is below -60.
     */
    private static final int CANCLE_DANSTANCE = -60;

    /**
     * Whether the current recording ends as cancelled; written by DOWN, by each MOVE through
     * cancelRecodPopuWindow and by CANCEL, and read on release.
     */
    private boolean isCancle = false;
    /**
     * True from an accepted DOWN until removePopuWindow's delayed reset, so UP and CANCEL only act
     * after a DOWN.
     */
    private boolean doReocrdAction = false;
    /**
     * Mirrors whether the edit text is non-empty and decides whether im_send_btn sends text or
     * toggles the tools stub.
     */
    private boolean mIsSendBtn = false;
    
    private LinearLayout mChatPanel; 	
    private RelativeLayout mToolsStub;  
    private View mImEmoji;		
    private Button mImVoiceSwitch;		
    private Button mIMsend;		
    private View mLayoutRoot;
    private CCPEditText mImEditText;  

    private View mEmojiLayout;
    private SelfEmojiPanel mEmojiPanel;
    private ImageView mBack;
    private ImageView mClassical;
    private ImageView mHoney;
    private ImageView mClock;
    /**
     * Currently highlighted emoji tab, kept so a tab click can deselect the old one; starts as the
     * classical tab.
     */
    private View mLastEmoji;

    /**
     * Last mode passed to setMode; onBackPressed steps back from it.
     */
    private int mode;
    public static final int MODE_NONE = 1;		
    public static final int MODE_TOOLS_STUB = 2;    	
    public static final int MODE_EMOTION_PANNEL = 3;    
    /**
     * Debounce stamp: onTouch ignores events within 300 ms of it. It is set when the record button
     * is re-armed and on each ignored event, and cleared by onDistory.
     */
    long currentTimeMillis = 0;


    @Override
    public boolean isInEditMode() {
        return super.isInEditMode();
    }

    /**
     * Passes only context and attrs to the superclass, so defStyle is not applied. From Honeycomb
     * on, software layering is turned on, and all child views are inflated and wired before the
     * constructor returns.
     */
    @SuppressLint("NewApi") public CCPChatFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.mContext = context;
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInflater = LayoutInflater.from(getContext());
        mHandle = new ChatFooterHandle();
        initChatFooter();

    }
    public CCPChatFooter(Context context) {
        this(context, null);
    }
    public CCPChatFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    @SuppressLint("ClickableViewAccessibility") 
    private void initChatFooter() { 
        // Inflates into this view as root, so the ids below are looked up among the footer's own
        // children.
        mLayoutRoot = inflate(mContext, R.layout.ccp_chatting_footer, this);
        mChatPanel = (LinearLayout) mLayoutRoot.findViewById(R.id.chatting_bottom_panel);		
        mImEditText = (CCPEditText) mLayoutRoot.findViewById(R.id.im_content_et);		
        // Any touch on the edit text closes the tools and emoji panels and asks for the keyboard;
        // returning false lets the edit text still handle the touch normally.
        mImEditText.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event){
                setMode(MODE_NONE);
                return false;
            }
        });
        
        mImEmoji = mLayoutRoot.findViewById(R.id.im_emoji);
        mImEmoji.setOnClickListener(this);
        
        mImVoiceSwitch = (Button) mLayoutRoot.findViewById(R.id.im_voice);		
        mImVoiceSwitch.setOnClickListener(this);
        
        mIMsend = (Button) mLayoutRoot.findViewById(R.id.im_send_btn);			
        mIMsend.setOnClickListener(this);
        
        mImEditText.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {

                // Empty text turns the button into the tools toggle with a blank label and hides
                // the emoji key; any text turns it into Send and shows the key.
                mIsSendBtn = !TextUtils.isEmpty(s); 
                if (mIsSendBtn) {
                    mIMsend.setText(R.string.str_im_send);
                    mIMsend.setBackgroundResource(R.drawable.ccp_chat_send_blue);
                    mImEmoji.setVisibility(View.VISIBLE);
                } else {
                    mIMsend.setText("");
                    mIMsend.setBackgroundResource(R.drawable.ccp_tools_more);
                    mImEmoji.setVisibility(View.GONE);
                }
            }
        });
       initToolsBar();
    }
    
    
    /**
     * Wires the tools grid, the record button and the three emoji tabs to this view's handlers,
     * marks the classical tab selected, then starts in MODE_NONE with the keyboard hidden.
     */
    private void initToolsBar(){
        mToolsStub=(RelativeLayout) mLayoutRoot.findViewById(R.id.tools_stub);
        mLayoutRoot.findViewById(R.id.ccp_btn_the_truth).setOnClickListener(this);
        mLayoutRoot.findViewById(R.id.ccp_btn_open_truth).setOnClickListener(this);
        mLayoutRoot.findViewById(R.id.ccp_btn_bet).setOnClickListener(this);
        mLayoutRoot.findViewById(R.id.ccp_btn_emoji).setOnClickListener(this);
        mLayoutRoot.findViewById(R.id.ccp_btn_photo).setOnClickListener(this);
        
        mVoiceReocrding = (Button)mLayoutRoot.findViewById(R.id.im_content_voice);
        mVoiceReocrding.setOnTouchListener(this);
        
        mEmojiLayout=findViewById(R.id.ccp_emoji_layout);
        mEmojiPanel=(SelfEmojiPanel) findViewById(R.id.chatting_app_panel);
        mEmojiPanel.setOnEmojiItemClickListener(this);
        
        mBack=(ImageView) findViewById(R.id.ccp_tools_emoji_back);
        mBack.setOnClickListener(this);
        mClassical=(ImageView) findViewById(R.id.ccp_tools_emoji_classical);
        mClassical.setOnClickListener(this);
        mClassical.setSelected(true);
        mLastEmoji=mClassical;
        mHoney=(ImageView) findViewById(R.id.ccp_tools_emoji_honey);
        mHoney.setOnClickListener(this);
        mClock=(ImageView) findViewById(R.id.ccp_tools_emoji_clock);
        mClock.setOnClickListener(this);
        setMode(MODE_NONE,false);
    }
    
	/**
	 * Creates the popup on first use and caches its child views, which the other recording methods
	 * rely on; on every call it resets the popup to the loading state before showing it.
	 */
	public void showVoiceDialog(int screenHeight) {
        // 180 dp in pixels: at densityDpi 320 this is 180*320/160 = 360.
        int dialogHeight = Math.round(180 * getResources().getDisplayMetrics().densityDpi / 160.0f);
    	int iceHeight = CCPUtil.getMetricsDensity(getContext(),50);
        if (popupWindow == null){
            View menuView = mInflater.inflate(R.layout.ccp_voice_rec_dialog, null);
            popupWindow = new RecordPopupWindow(menuView, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

            ampImage = (ImageView) popupWindow.getContentView().findViewById(R.id.dialog_img);
            
            mRecordImg = popupWindow.getContentView().findViewById(R.id.imageView1);
            mRecordAnim = popupWindow.getContentView().findViewById(R.id.voice_red_anim);
            
            mCancleIcon = (ImageView) popupWindow.getContentView().findViewById(R.id.voice_rcd_cancle_icon);
            rVoiceCancleText = (TextView) popupWindow.getContentView().findViewById(R.id.voice_rcd_cancel);
            
            mVoiceLoading = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_loading);
            mVoiceRecRy = popupWindow.getContentView().findViewById(R.id.voice_rcd_rl);
            mVoiceShortLy = popupWindow.getContentView().findViewById(R.id.voice_rcd_tooshort);
        }
        // Loading stays visible until the first amplitude arrives, which is how displayAmplitude
        // detects the start of recording.
        mVoiceLoading.setVisibility(View.VISIBLE);
        mVoiceShortLy.setVisibility(View.GONE);
        mVoiceRecRy.setVisibility(View.GONE);
        mRecordAnim.setVisibility(View.VISIBLE);
        mRecordImg.setVisibility(View.VISIBLE);
        ampImage.setBackgroundResource(ampIcon[0]);
        mCancleIcon.setVisibility(View.GONE);
        // Centres a dialog of that height vertically, then shifts it down by iceHeight;
        // screenHeight 1920 with dialogHeight 360 gives (1920-360)/2 = 780 plus iceHeight.
        popupWindow.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (screenHeight - dialogHeight)/2+iceHeight);
    }

    /**
     * Hides the popup and puts its views back to the recording layout. After 100 ms it re-enables
     * the record button and restores its touch listener, both of which onTouch removed on release;
     * this delayed part runs even if the popup was never created.
     */
    synchronized public void removePopuWindow() {
        if (popupWindow!=null ) {
            popupWindow.dismiss();
            mVoiceRecRy.setVisibility(View.VISIBLE);
            mRecordAnim.setVisibility(View.VISIBLE);
            mRecordImg.setVisibility(View.VISIBLE);	
            mCancleIcon.setVisibility(View.GONE);
            mVoiceLoading.setVisibility(View.GONE);
            mVoiceShortLy.setVisibility(View.GONE);
            rVoiceCancleText.setText(R.string.voice_cancel_rcd);
        }
        mHandle.postDelayed(new Runnable(){
            
            @Override
            public void run() {
                mVoiceReocrding.setEnabled(true);
                mVoiceReocrding.setOnTouchListener(CCPChatFooter.this);
                doReocrdAction = false;
                // The new stamp makes onTouch ignore events for the next 300 ms, so a tap right
                // after re-arming does not start a new recording.
                currentTimeMillis = System.currentTimeMillis();
                Log4Util.d(TAG, "CCPChatFooter remove recording window , set enable true");
            }
        }, 100);
    }

    /**
     * Shows the too-short notice and keeps the button disabled; 500 ms later message 8266 runs
     * removePopuWindow, so the button returns after about 600 ms in all.
     */
    synchronized public void tooShortPopuWindow() {
        Log4Util.d(TAG, "CCPChatFooter voice to short , then set enable false");
        mVoiceReocrding.setEnabled(false);
        if (popupWindow!=null) {
            mVoiceShortLy.setVisibility(View.VISIBLE);
            mVoiceLoading.setVisibility(View.GONE);
            mVoiceRecRy.setVisibility(View.GONE);
            popupWindow.update();
        }
        if (mHandle!=null) {
            // Dropping any pending 8266 first means repeated calls restart the 500 ms wait instead
            // of queueing several removals.
            mHandle.removeMessages(8266);
            mHandle.sendEmptyMessageDelayed(8266, 500);
        }
    }
    
	/**
	 * Switches the popup between the normal record view and the release-to-cancel view and stores
	 * the choice in isCancle; with no popup yet, isCancle is left unchanged.
	 */
	private void cancelRecodPopuWindow(boolean isCancel) {
        if (popupWindow != null) {
            this.isCancle = isCancel;
            if (isCancel) {
                if(rVoiceCancleText!=null){                		
                    rVoiceCancleText.setText(R.string.voice_cancel_rcd_release);
                    mCancleIcon.setVisibility(View.VISIBLE);
                    mRecordAnim.setVisibility(View.GONE);
                    mRecordImg.setVisibility(View.GONE);
                }
            } else {
                rVoiceCancleText.setText(R.string.voice_cancel_rcd);
                mCancleIcon.setVisibility(View.GONE);
                mRecordAnim.setVisibility(View.VISIBLE);
                mRecordImg.setVisibility(View.VISIBLE);
            }
            popupWindow.update();
        }
    }

    /**
     * Treats the first amplitude after showVoiceDialog as the start of recording: while the
     * loading view is visible it fires onRecordStart, then hides that view, so later calls do not
     * fire it again. Before the popup exists the call does nothing.
     */
    public void displayAmplitude(double amplitude) {
        if (mVoiceLoading!=null) {
            if (mVoiceLoading.getVisibility()==View.VISIBLE && mRecordingLinstener != null) {
                mRecordingLinstener.onRecordStart();
            }
            mVoiceRecRy.setVisibility(View.VISIBLE);
            mVoiceLoading.setVisibility(View.GONE);
            mVoiceShortLy.setVisibility(View.GONE);

            // Picks the band holding the value: 60 falls in [50,75), so i = 2 and the third icon
            // shows; a value below 0 or at least 100 leaves the previous icon.
            for(int i = 0; i < ampValue.length - 1; i++) {
                if(amplitude >= ampValue[i] && amplitude < ampValue[i + 1]) {
                    ampImage.setBackgroundResource(ampIcon[i]);
                    break;
                }
            }
        }
    }
 
    /**
     * Releases the emoji panel and drops the reference, and clears the debounce stamp so the next
     * touch is not ignored.
     */
    public void onDistory() {
        if(mEmojiPanel!=null){
            mEmojiPanel.releaseAppPanel();
            mEmojiPanel.release();
            mEmojiPanel = null; 
        }
        currentTimeMillis = 0;
    }

    @SuppressLint("HandlerLeak")
    final class ChatFooterHandle extends Handler {
        @Override 
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 8221:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    double amplitude =bundle.getDouble("com.ccp.phone.amplitude");
                    displayAmplitude(amplitude);
                }
                break;
            case 8266:
                removePopuWindow();
                break;
            default:
                break;
            }
        }
    }
    /**
     * Routes every clickable child of the footer; a button that reports to the host does nothing
     * when no listener is set.
     */
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.im_voice:
            // Switching to voice hides the text field and the keyboard. Switching back shows the
            // keyboard and restores the emoji key only if text is already typed, matching the text
            // watcher's rule.
            if (mImEditText.getVisibility() == View.VISIBLE) {
                mImEditText.setVisibility(View.GONE);
                mImEmoji.setVisibility(View.GONE);
                mVoiceReocrding.setVisibility(View.VISIBLE);
                mImVoiceSwitch.setBackgroundResource(R.drawable.ccp_tools_text);
                setMode(MODE_NONE,false);
            } else { 
                mImEditText.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(mImEditText.getText())){
                    mImEmoji.setVisibility(View.VISIBLE);
                }
                mVoiceReocrding.setVisibility(View.GONE);
                mImVoiceSwitch.setBackgroundResource(R.drawable.ccp_tools_voice);
                setMode(MODE_NONE,true);
            }
            break;
        
        case R.id.im_send_btn:
            // With text present, this sends it with signal 1 and clears the field; with no
            // listener the text is kept. Without text, the button opens or closes the tools stub.
            if (mIsSendBtn) {
                if (mRecordingLinstener != null) {
					String msgText=mImEditText.getText().toString();
                    mRecordingLinstener.onSendTextMesage(msgText,1);
                    mImEditText.setText("");
                }
            } else {
                if (mToolsStub.getVisibility() == View.VISIBLE) {
                    setMode(MODE_NONE,false);
                } else {
                    setMode(MODE_TOOLS_STUB,false);
                }
            }
            break;
            
        case R.id.im_emoji:
        case R.id.ccp_btn_emoji:
            setMode(MODE_EMOTION_PANNEL,false);
            break;
        // Goes through onBackPressed, so from the emoji panel this returns to the tools stub.
        case R.id.ccp_tools_emoji_back:
        	onBackPressed();
        	break;
        case R.id.ccp_tools_emoji_classical:
        	// A tab acts only when it is not already selected: it selects itself, shows its panel
        	// number (1, 2 or 3), deselects the previous tab and becomes the remembered one.
        	if (mLastEmoji!=mClassical) {
				mClassical.setSelected(true);
				mEmojiPanel.swicthToPanel(1);
				mLastEmoji.setSelected(false);
				mLastEmoji=mClassical;
			}
        	break;
        case R.id.ccp_tools_emoji_honey:
        	if (mLastEmoji!=mHoney) {
				mHoney.setSelected(true);
				mEmojiPanel.swicthToPanel(2);
				mLastEmoji.setSelected(false);
				mLastEmoji=mHoney;
			}
        	break; 
        case R.id.ccp_tools_emoji_clock:
        	if (mLastEmoji!=mClock) {
				mClock.setSelected(true);
				mEmojiPanel.swicthToPanel(3);
				mLastEmoji.setSelected(false);
				mLastEmoji=mClock;
			}
        	break;
        	
        // These buttons send fixed text and signal pairs (signals 5, 6 and 1000) and have no other
        // effect here.
        case R.id.ccp_btn_the_truth:
            if (mRecordingLinstener != null) {
                mRecordingLinstener.onSendTextMesage("", 5);
            }
            break;
        case R.id.ccp_btn_open_truth:
            if (mRecordingLinstener != null) {
                mRecordingLinstener.onSendTextMesage("", 6);
            }
            break;
        case R.id.ccp_btn_bet:
            if (mRecordingLinstener != null) {
                mRecordingLinstener.onSendTextMesage("start", 1000);
            }
            break;
        case R.id.ccp_btn_photo:
            if (mRecordingLinstener != null) {
                mRecordingLinstener.onSelectPhoto();
            }
            break;
		default:
			break;
        }        
    }
    
    /**
     * @return if close tool bar or emoji panel returns true or return false
     */
    public boolean onBackPressed(){
		// Steps back one level: from the emoji panel to the tools stub, and from the tools stub to
		// none with the keyboard shown. In MODE_NONE it returns false so the caller can handle
		// back itself.
		boolean back = true;
    	if (mode==MODE_EMOTION_PANNEL) {
    		setMode(MODE_TOOLS_STUB,false);
		}else if(mode==MODE_TOOLS_STUB){
			setMode(MODE_NONE);
		}else {
			back = false;
		}
    	return back;
    }
    
    /**
     * Three guards run on every event of the gesture, in this order: under 10 MB free shows a
     * toast, an event within 300 ms of the stamp is dropped, and missing external storage shows a
     * toast. Any of them skips the switch for that event, MOVE and UP included. Always returning
     * false lets the Button's own handling run too; because the Button is clickable, it consumes
     * the DOWN, which keeps later events coming here.
     */
    @SuppressLint("ClickableViewAccessibility") 
    @Override
    public boolean onTouch(View view, MotionEvent motionevent) {
        if(getAvailaleSize() < 10) { 
            Log4Util.i(TAG, "sdcard no memory ");
            Toast.makeText(mContext, R.string.media_no_memory, Toast.LENGTH_LONG).show();
        } else if(System.currentTimeMillis()-currentTimeMillis <= 300) {
            Log4Util.i(TAG, "Invalid click ");
            // Each ignored event re-stamps the time, so a burst of quick events stays ignored
            // until 300 ms pass with none.
            currentTimeMillis = System.currentTimeMillis();
        } else if(!CCPUtil.isExistExternalStore()) {
            Toast.makeText(mContext, R.string.media_ejected, Toast.LENGTH_LONG).show();
        } else {
            int[] position = new int[2];
            view.getLocationOnScreen(position);
            mTouchStartY = position[1];
            
            switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN: 
                doReocrdAction = true;
                Log4Util.d(TAG, "cccccccc. onTouch. 开始录音");
                if (mRecordingLinstener != null) {
                    // Clears any cancel state left from an earlier gesture, then asks the host to
                    // prepare recording; without a listener, isCancle is not reset.
                    setCancle(false);
                   mRecordingLinstener.onRecordInit();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the recording as cancelled, then takes the UP path.
                if(doReocrdAction) {
                    setCancle(true);
                }
                // falls through
            case MotionEvent.ACTION_UP: 
                // Only an UP or CANCEL that follows an accepted DOWN ends a recording. The button then stays
                // disabled with no touch listener until removePopuWindow restores it, so a second
                // recording cannot start in the meantime.
                if(doReocrdAction) { 
                    Log4Util.d(TAG, "cccccccc. onTouch. 录音完成");
                    mVoiceReocrding.setEnabled(false);
                    mVoiceReocrding.setOnTouchListener(null);
                    Log4Util.d(TAG, "CCPChatFooter voice recording action up , then set enabel false");
                    if (mRecordingLinstener != null) {
                        // isCancle holds the last MOVE verdict, or the true value set by CANCEL
                        // just before.
                        if (isCancle) {
                            mRecordingLinstener.onRecordCancle();
                        } else {
                            mRecordingLinstener.onRecordOver();
                        }
                    }
                } 
                break;
            case MotionEvent.ACTION_MOVE: 
                // Negative when the finger is above the button's top edge.
                mDistance = motionevent.getRawY()-mTouchStartY;
                boolean isCancel = true;
                if (mDistance < CANCLE_DANSTANCE) {
                    isCancel = true;
                } else {
                    isCancel = false;
                }
                // Each MOVE decides again, so sliding back within 60 px returns the popup to the
                // recording view.
                cancelRecodPopuWindow(isCancel);
                break;
            }
        }
        return false;
    }

    public void onResume() {
    }
    public void onPause() {
    }
    
    /**
     * Reports the cancel state that the next release acts on.
     */
    public boolean isVoiceRecordCancle() {
        return isCancle;
    }
    public void setCancle(boolean isCancel) {
        this.isCancle = isCancel;
    }

    /**
     * Notified at the end of every setMode call.
     */
    public interface onActivityActionListener {
        void onHideTitleMenu();
    }

    /**
     * Host callbacks: onRecordInit on an accepted DOWN, onRecordStart on the first amplitude,
     * onRecordOver or onRecordCancle on release, plus the send and photo calls from the buttons
     * and the emoji panel.
     */
    public interface OnChattingLinstener {
        void onRecordInit();
        void onRecordCancle();
        void onRecordStart();
        void onRecordOver();
        void onSendEmoji(String gif, String path);
        void onSendImageMessage(String fileName,String path);
        void onSendTextMesage(String text,int signal);
        void onSelectPhoto();
    }
    /**
     * Same as setMode(mode, true), so the keyboard is shown.
     */
    public void setMode(int mode) {
        CCPChatFooter.this.setMode(mode, true);
    }
    
    /**
     * Stores the mode, sets panel visibility to match, then shows or hides the keyboard and
     * notifies the action listener. An unknown mode is still stored but only makes the footer
     * visible, leaving the panels as they were.
     */
    public void setMode(int mode, boolean show) {
        this.mode = mode;
        switch (mode) {
        case MODE_NONE:
            mImEditText.requestFocus();
            resetChatFooter(false);
            break;
        case MODE_TOOLS_STUB:
            resetChatFooter(true,false);
            break;
        case MODE_EMOTION_PANNEL:
           resetChatFooter(true, true);
            break;
        default:
            setVisibility(View.VISIBLE);
        }

        if (show) {
            mInputMethodManager.showSoftInput(mImEditText, 0);
        } else {
            mInputMethodManager.hideSoftInputFromWindow(mImEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (mActionListener != null) {
            mActionListener.onHideTitleMenu();
        } 
    }
   
    private void resetChatFooter(boolean isShowTools){
    	resetChatFooter(isShowTools, false);
    }
    
    /**
     * Keeps at most one of the tools stub and the emoji layout visible, while the chat row is
     * always shown. Opening the emoji panel switches it to panel 0 and does not change which tab
     * is highlighted.
     */
    private void resetChatFooter(boolean isShowTools,boolean isShowEmoji){
        mChatPanel.setVisibility(View.VISIBLE);
        if (!isShowTools) {
            mToolsStub.setVisibility(View.GONE);
            mEmojiPanel.setPanelGone();
            mEmojiLayout.setVisibility(View.GONE);
        } else if(isShowEmoji){
        	mEmojiPanel.swicthToPanel(0);
        	mEmojiLayout.setVisibility(View.VISIBLE);
        	mToolsStub.setVisibility(View.GONE);
        } else{
            mEmojiPanel.setPanelGone();
        	mEmojiLayout.setVisibility(View.GONE);
            mToolsStub.setVisibility(View.VISIBLE);
        }
    }
    
    public int getMode() {
        return mode;
    }

    /**
     * Register a callback to be invoked chatting footer .
     */
    public void setOnChattingLinstener(OnChattingLinstener listener) {
        mRecordingLinstener = listener;
    }

    public void setOnActionLinstener(onActivityActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Panel type 1, the number the classical tab passes to swicthToPanel, inserts the emoji name
     * into the text. Other panel types send the emoji at once, with its file path under the emoji
     * cache directory.
     */
    @Override
    public void onEmojiItemClick(CCPEmoji emojiInfo) {
        if(mEmojiPanel.mPanelType==1){
            mImEditText.setEmojiText(emojiInfo.getEmojiName());	
        }else{
            if (mRecordingLinstener != null) {
                mRecordingLinstener.onSendEmoji(emojiInfo.getEmojiName(), Constants.Path.EMOJI_CACHE+emojiInfo.mEmojiFileName);
            }
        }
    }
    @Override
    public void onEmojiDelClick() {
        // Sends a full delete key press, DOWN then UP, through the edit text's input connection,
        // so it acts like the keyboard's backspace.
        mImEditText.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        mImEditText.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }


    /**
     * Free space on external storage in whole megabytes, rounded down: 262144 free blocks of 4096
     * bytes give 1073741824 bytes, which returns 1024. The multiplication is done in long, so
     * large volumes do not overflow.
     */
    @SuppressWarnings("deprecation")
    public long getAvailaleSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024 / 1024;
    }
}
