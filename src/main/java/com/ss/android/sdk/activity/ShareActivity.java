/*
 * Shows a screen where the user writes a message of up to 140 characters, picks which logged-in
 * platforms to send it to, and reads a paged list of comments for the item given in the launch
 * extras. onCreate reads the extras, builds a top input panel with one toggle view per platform,
 * and starts the first comment load. Worker threads receive mHandler, and their result codes come
 * back to handleMsg on the UI thread. Shared state is the mLogin and mSelected flags on each
 * PlatformItem, the current mSession, and the mList, mTotalNumber and mLoading paging fields.
 * Tapping a platform that is not logged in opens AuthActivity, and onActivityResult takes the new
 * session from the callback URL before refreshing platform states.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.sdk.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.app.CommentAdapter;
import com.ss.android.sdk.app.CommentsThread;
import com.ss.android.sdk.app.ImageManager;
import com.ss.android.sdk.app.ListFooter;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.app.StatesThread;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {

    /**
     * Launch extra keys. Title, URL and item type go to both the comment and post threads,
     * expand_input opens the input panel on the first resume, and default_text prefills the
     * message.
     */
    public static final String KEY_DATA_TITLE = "data_title";
    public static final String KEY_DATA_URL = "data_url";
    public static final String KEY_ITEM_TYPE = "item_type";
    public static final String KEY_EXPAND_INPUT = "expand_input";
    public static final String KEY_DEFAULT_TEXT = "default_text";
    
    static final String TAG = "ShareActivity";
    /**
     * Request code that lets onActivityResult recognise the result coming back from AuthActivity.
     */
    static final int REQ_CODE_AUTH = 101;
    
    /**
     * Character cap, enforced by the LengthFilter on mShareText, shown as a countdown in
     * onShareTextChanged, and applied when the default text is prefilled.
     */
    static final int MAX_CHAR_NUMBER = 140;
    
    SpipeData mSpipe;
    /**
     * Scheme a callback URL must carry before its session_key is accepted in onActivityResult.
     */
    String mSpipeScheme;
    String mAppId;
    /**
     * Session passed to the login URL, the states thread and the post thread. onResume compares it
     * with the stored session to detect a change.
     */
    String mSession;
    /**
     * Name of the platform last sent to authorization. refreshStates selects it automatically once
     * it shows as logged in.
     */
    String mLastPlatform;
    
    boolean mActive;

    Handler mHandler;
    ArrayList<PlatformItem> mPlatforms;
    InputMethodManager mImm;
    /**
     * Near-gray filter drawn over the icons of platforms that are not logged in.
     */
    ColorMatrixColorFilter mGrayFilter;
    
    CommentAdapter mAdapter;
    ArrayList<CommentItem> mList;
    ListView mListView;
    ListFooter mFooter;
    
    View mTopbar;
    Dialog mInputDlg;
    EditText mShareText;
    Button mShareBtn;
    TextView mLimitText;
    TextView mTipText;
    LinearLayout mPlatformContainer;
    View mHeaderCover;
    
    /**
     * Title bar height, used as the input panel's y offset so the panel drops in just below the
     * title bar.
     */
    int mTitleHeight;
    
    View.OnClickListener mClickListener;
    
    View mHeader;
    LayoutInflater mInflater;
    
    /**
     * Set when a session was taken from an auth callback, so the onResume that follows does not
     * reload the session a second time.
     */
    boolean mSkipCheckSession;  // skip immediate session check after OAuth result
    
    String mDataTitle;
    String mDataUrl;
    int mItemType;
    Parcelable mUserData;
    boolean mExpandInput;
    String mDefaultText;
    String mUserLabel;
    
    /**
     * True while a CommentsThread request is outstanding, which stops loadMore from starting a
     * second one. It is cleared by the success message and by every comment error message.
     */
    boolean mLoading = false;
    /**
     * Cleared once the activity is finishing or destroyed. handleMsg and showPendingTip check it,
     * so thread results that arrive late leave the views alone.
     */
    boolean mAlive = true;
    /**
     * Most recent tip set through showTip, which mTipTask applies again.
     */
    int mPendingTip = R.string.ss_tip_select_platform;
    
    /**
     * -1 means no page has been answered yet. In that state loadMore never treats the list as
     * complete, and the scroll listener does not auto-load.
     */
    int mTotalNumber = -1;  // total number of comments
    /**
     * False from the moment a request starts until a page arrives. A failed load therefore stops
     * scroll-triggered loading until the footer's retry succeeds.
     */
    boolean mLastSuccess = true;
    
    /**
     * Number of successful posts that returned a comment. It is reported to the caller only when
     * it is non-zero.
     */
    int mPostCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings must be loaded first, because the platform list and the session below are read
        // from mSpipe.
        mSpipe = SpipeData.instance();
        mSpipe.loadSettings(this);
        ImageManager.tryClearCache(this);
        
        // load platforms
        mPlatforms = mSpipe.getPlatforms();
        mSession = mSpipe.getSession();
        
        // get appid
        mAppId = SpipeCore.getAppId();
        // Without an app id the activity finishes before any view is set up. onDestroy still runs,
        // which is why it null-checks mAdapter, mTipText and mInputDlg.
        if (mAppId == null || mAppId.length() == 0) {
            Log.e(TAG, "appId not set");
            finish();
            return;
        }
        
        // UI
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.ss_share_activity);

        // gray color filter
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0.1 leaves a trace of colour, so the icons are dimmed rather than made fully
        // gray.
        cm.setSaturation(0.1f);
        mGrayFilter = new ColorMatrixColorFilter(cm);
        
        mSpipeScheme = SpipeData.SS_NAME + mAppId;
        
        View back = findViewById(R.id.ss_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result is set before finishing so the caller gets the user data, post count
                // and label back.
                prepareResult();
                finish();
            }
        });
        
        TextView title = (TextView) findViewById(R.id.ss_title);
        title.setText(R.string.ss_share_title);
        
        View about = findViewById(R.id.ss_about);
        about.setVisibility(View.INVISIBLE);
        about.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAbout();
            }
        });
        
        // A Handler created here is bound to the main thread's looper, so messages posted by the
        // worker threads run handleMsg on the UI thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                ShareActivity.this.handleMsg(msg);
            }
        };
        
        mClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                handleClick(v);
            }
        };
        
        // read arguments
        Intent intent = getIntent();
        // The extras are optional. Any key that is absent leaves its field null, 0 or false.
        Bundle data = intent.getExtras(); 
        if (data != null) {
            if (data.containsKey(KEY_DATA_TITLE)) {
                mDataTitle = data.getString(KEY_DATA_TITLE);
            }
            if (data.containsKey(KEY_DATA_URL)) {
                mDataUrl = data.getString(KEY_DATA_URL);
            }
            mItemType = data.getInt(KEY_ITEM_TYPE, 0);
            mUserData = data.getParcelable(SpipeCore.KEY_USER_DATA);
            mExpandInput = data.getBoolean(KEY_EXPAND_INPUT, false);
            
            if (data.containsKey(KEY_DEFAULT_TEXT)) {
                mDefaultText = data.getString(KEY_DEFAULT_TEXT);
            }
            
            if (data.containsKey(SpipeCore.KEY_USER_LABEL)) {
                mUserLabel = data.getString(SpipeCore.KEY_USER_LABEL);
            }
        }
        
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mInflater = LayoutInflater.from(this);
        mTitleHeight = getResources().getDimensionPixelOffset(R.dimen.ss_title_bar_height);
        
        // The input area lives in its own Dialog pinned to the top with a slide animation, and the
        // keyboard is forced visible while it shows. Cancelling only hides the panel, so the typed
        // text and the selections stay.
        mInputDlg = new Dialog(this, R.style.ss_Theme_Panel);
        mInputDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mInputDlg.setContentView(R.layout.ss_share_header);
        mInputDlg.getWindow().setGravity(Gravity.TOP);
        mInputDlg.getWindow().setWindowAnimations(R.style.ss_Animation_TopPanel);
        mInputDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mInputDlg.setCancelable(true);
        mInputDlg.setCanceledOnTouchOutside(true);
        
        // Overlay that is made visible while a post is in flight. Its touch listener below
        // consumes every touch, which blocks a second send.
        mHeaderCover = mInputDlg.findViewById(R.id.ss_header_cover);
        
        mShareText = (EditText) mInputDlg.findViewById(R.id.ss_share_text);
        mLimitText = (TextView) mInputDlg.findViewById(R.id.ss_limit_text);
        mShareBtn = (Button) mInputDlg.findViewById(R.id.ss_share_btn);
        mTipText = (TextView) mInputDlg.findViewById(R.id.ss_tip_text);
        mPlatformContainer = (LinearLayout) mInputDlg.findViewById(R.id.ss_platform_list);
        // initPlatform needs mInflater and mPlatformContainer, so it must run after both are
        // assigned.
        initPlatform();
        
        mTopbar = findViewById(R.id.ss_top_bar);
        mTopbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInputDlg();
            }
        });

        // The footer controller wraps only the inner content view. Its retry click calls loadMore
        // again.
        View footer = mInflater.inflate(R.layout.ss_comment_footer, null, false);
        mFooter = new MyCommentsFooter(footer.findViewById(R.id.ss_footer_content));
        
        mListView = (ListView) this.findViewById(R.id.ss_list);
        // The footer is added before setAdapter because older Android versions reject
        // addFooterView after an adapter is set. This footer is the extra item that the scroll
        // check counts.
        mListView.addFooterView(footer, null, true);
        // Single backing list for the comments. It is handed to the adapter again through setList
        // after every change.
        mList = new ArrayList<CommentItem>();
        mAdapter = new CommentAdapter(this);
        mListView.setAdapter(mAdapter);
        
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleShareClick();
            }
        });
        
        // The filter caps typed and pasted input at 140 characters.
        mShareText.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(MAX_CHAR_NUMBER)
        });
        mShareText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                onShareTextChanged();
            }
        });
        
        // Default text is trimmed, given one leading space and cut to the cap. For example "hello"
        // becomes " hello", 6 characters. A trimmed text of 140 characters becomes 141 with the
        // space and loses its last character.
        String text = mDefaultText;
        if (text == null) {
            text = "";
        }
        text = text.trim();
        if (text.length() > 0) {
            text = " " + text;
            if (text.length() > MAX_CHAR_NUMBER) {
                text = text.substring(0, MAX_CHAR_NUMBER);
            }
            mShareText.setText(text);
        }
        // Sets the initial button state and tip from the platform flags loaded with the settings.
        updateShareButton();
        
        // swallow touches while the cover is shown
        mHeaderCover.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        // Auto-loads the next page when the last row is on screen. For example, 10 comments plus
        // the footer give totalItemCount 11, and with firstVisibleItem 5 and visibleItemCount 6
        // the sum reaches 11, so the next page loads. totalItemCount > 1 requires at least one row
        // besides the footer.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (mLastSuccess &&
                        mTotalNumber > 0 && 
                        totalItemCount > 1 &&  // count footer
                        firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
        
        // First page request. mTotalNumber is still -1, so the completeness check cannot stop it.
        loadMore();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Posting to the top bar delays showing the dialog until the window is attached. The flag
        // is then cleared so the panel only opens on the first resume.
        if (mExpandInput) {
            mTopbar.post(new Runnable() {
                public void run() {
                    showInputDlg();
                }
            });
        }
        mExpandInput = false;
        mActive = true;
        mAlive = true;
        if (mAdapter != null) {
            mAdapter.onResume();
        }
        // Android calls onActivityResult before onResume, so just after an auth callback the
        // session is already saved and states are already being fetched.
        if (mSkipCheckSession) {
            mSkipCheckSession = false;
        } else {
            // The session is reloaded from storage and its change time is compared with the one
            // held before. A positive moment means a stored session exists. A different session
            // string or a different change time means the session changed elsewhere.
            long smoment = mSpipe.getSessionChangeTime();
            long moment = mSpipe.loadSession(this);
            Log.d(TAG, "check session " + smoment + " " + moment);
            if (moment > 0) {
                String session = mSpipe.getSession();
                if (!session.equals(mSession) || moment != smoment) {
                    mSession = session;
                    
                    // Every platform shows as logged out and grayed until the new states arrive.
                    for (PlatformItem pi : mPlatforms) {
                        pi.mLogin = false;
                    }
                    refreshStates();
                    getStates();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Settings are written only when the activity is leaving for good, not on every pause.
        if (isFinishing()) {
            mSpipe.saveSettings(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActive = false;
        // An activity that is only stopped, not finishing, stays alive and keeps applying thread
        // results.
        if (this.isFinishing()) {
            mAlive = false;
        }
        if (mAdapter != null) {
            mAdapter.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlive = false;
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
        
        // Any pending tip callback is removed, and the input dialog is dismissed so its window is
        // not left attached to a destroyed activity.
        if (mTipText != null && mTipTask != null) {
            mTipText.removeCallbacks(mTipTask);
        }
        if (mInputDlg != null) {
            mInputDlg.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        prepareResult();
        super.onBackPressed();
    }

    /**
     * Always returns RESULT_OK. The extras are added only when present, and the post count is left
     * out when it is zero.
     */
    void prepareResult() {
        Intent data = new Intent();
        if (mUserData != null) {
            data.putExtra(SpipeCore.KEY_USER_DATA, mUserData);
        }
        if (mPostCount > 0) {
            data.putExtra(SpipeCore.KEY_POST_COUNT, mPostCount);
        }
        if (mUserLabel != null) {
            data.putExtra(SpipeCore.KEY_USER_LABEL, mUserLabel);
        }
        this.setResult(RESULT_OK, data);
    }

    void showInputDlg() {
        if (!mInputDlg.isShowing()) {
            // With the top gravity set in onCreate, x 0 and y equal to the title height place the
            // panel right under the title bar.
            WindowManager.LayoutParams wmlp = mInputDlg.getWindow().getAttributes();
            wmlp.x = 0;
            wmlp.y = mTitleHeight;
            mInputDlg.getWindow().setAttributes(wmlp);
            mInputDlg.show();

            mShareText.requestFocus();
            // The cursor is placed at 0, in front of the default text's leading space, so the user
            // types before the prefilled text.
            mShareText.setSelection(0);
        }
    }
    
    void onShareTextChanged() {
        // Remaining character count. For example, 130 characters typed shows "10". The clamp keeps
        // the count from going below zero.
        int len = MAX_CHAR_NUMBER - mShareText.getText().length();
        if (len < 0) {
            len = 0;
        }
        mLimitText.setText(String.valueOf(len));

        updateShareButton();
    }

    void updateShareButton() {
        // The button needs at least one platform that is both logged in and selected, plus
        // non-empty text. Text made only of spaces enables the button, but handleShareClick
        // rejects it.
        boolean selected = false;
        for (PlatformItem pi : mPlatforms) {
            if (pi.mLogin && pi.mSelected) {
                selected = true;
                break;
            }
        }
        if (selected) {
            showTip(R.string.ss_tip_pre_send);
        } else {
            showTip(R.string.ss_tip_select_platform);
        }
        boolean enable = selected && mShareText.getText().length() > 0;
        this.mShareBtn.setEnabled(enable);
    }

    /**
     * Applies mPendingTip again, guarded by mAlive.
     */
    Runnable mTipTask = new Runnable() {
        public void run() {
            showPendingTip();
        }
    };
    
    void showPendingTip() {
        if (mAlive) {
            mTipText.setText(mPendingTip);
        }
    }

    /**
     * Records the tip as pending and shows it at once.
     */
    void showTip(int resId) {
        mPendingTip = resId;
        mTipText.setText(resId);
    }

    void showAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    void initPlatform() {
        int k = 0;
        for (PlatformItem pi : mPlatforms) {
            addPlatformView(k, pi);
            k++;
        }
    }

    /**
     * The view's tag is the platform's index in mPlatforms. handleClick and refreshStates use it
     * to find the PlatformItem again.
     */
    private void addPlatformView(int k, PlatformItem pi) {
        View v = mInflater.inflate(R.layout.ss_platform_item, null, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelOffset(R.dimen.ss_platform_margin);
        lp.setMargins(margin, 0, margin, 0);
        v.setLayoutParams(lp);
        v.setOnClickListener(mClickListener);
        mPlatformContainer.addView(v);
        v.setTag(Integer.valueOf(k));
        
        bindPlatformView(v, pi);
    }

    void bindPlatformView(View v, PlatformItem pi) {
        ImageView icon = (ImageView) v.findViewById(R.id.ss_icon);
        ImageView indicator = (ImageView) v.findViewById(R.id.ss_indicator);
        
        // Logged-in platforms show the normal icon and a check mark when selected. The selected
        // flag of a platform that is not logged in is kept, but no mark is shown for it.
        if (pi.mLogin) {
            icon.setImageResource(pi.mResource);
            if (pi.mSelected) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setImageResource(R.drawable.ss_check_on);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        } else {
            Drawable d = getResources().getDrawable(pi.mResource);
            // mutate gives this drawable its own state, so the gray filter does not spread to
            // other drawables loaded from the same resource.
            d.mutate().setColorFilter(mGrayFilter);
            icon.setImageDrawable(d);
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    void handleClick(View v) {
        Object tag = v.getTag();
        // The index taken from the tag is bounds-checked. A tap on a logged-in platform toggles
        // its selection. A tap on any other platform remembers its name and opens AuthActivity
        // with a login URL built from the app id, the platform name and the current session.
        if (tag != null && tag instanceof Integer) {
            int k = (Integer) tag;
            if (k >= 0 && k < mPlatforms.size()) {
                PlatformItem pi = mPlatforms.get(k);
                if (pi.mLogin) {
                    pi.mSelected = !pi.mSelected;
                    bindPlatformView(v, pi);
                    updateShareButton();
                } else {
                    mLastPlatform = pi.mName;
                    
                    Intent intent = new Intent(this, AuthActivity.class);
                    String url = SpipeData.getLoginUrl(mAppId, pi.mName, mSession);
                    intent.setData(Uri.parse(url));
                    
                    startActivityForResult(intent, REQ_CODE_AUTH);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is ignored. Otherwise the callback is accepted only when its URL
        // scheme matches mSpipeScheme and it carries a non-empty session_key. That key is saved,
        // the skip flag is set for the following onResume, and the states are fetched again. A
        // parse failure is logged and leaves all state unchanged.
        if (requestCode == REQ_CODE_AUTH) {
            if (resultCode == RESULT_CANCELED) {
            } else {
                if (data == null) {
                    return;
                }
                Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("callback")) {
                    String callback = extras.getString("callback");
                    Log.d(TAG, "callback received");
                    try {
                        Uri uri = Uri.parse(callback);
                        if (mSpipeScheme.equals(uri.getScheme())) {
                            String token = uri.getQueryParameter("session_key");
                            if (token != null && token.length() != 0) {
                                mSession = token;
                                mSpipe.saveSession(this, mSession);
                                mSkipCheckSession = true;
                                getStates();
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "exception when parsing callback url");
                    }
                }
            }
        }
    }

    void handleMsg(Message msg) {
        // Messages are dropped once the activity is no longer alive. Comment errors clear mLoading
        // but leave mLastSuccess false, so only the footer's retry loads again.
        if (!mAlive) {
            return;
        }
        
        switch (msg.what) {
        case SpipeData.MSG_STATES:
            refreshStates();
            break;
            
        case SpipeData.MSG_STATES_ERROR_NO_CONNECTION:
            handleStatesError(R.string.ss_states_fail_no_connection);
            break;
        case SpipeData.MSG_STATES_ERROR_NETWORK_TIMEOUT:
            handleStatesError(R.string.ss_states_fail_network_timeout);
            break;
        case SpipeData.MSG_STATES_ERROR_NETWORK_ERROR:
            handleStatesError(R.string.ss_states_fail_network_error);
            break;
        case SpipeData.MSG_STATES_ERROR_UNKNOWN:
            handleStatesError(R.string.ss_states_fail_unknown);
            break;
            
        case SpipeData.MSG_COMMENTS:
            handleComments(msg);
            break;
            
        case SpipeData.MSG_COMMENTS_ERROR_NO_CONNECTION:
            mFooter.showNoConnection();
            mLoading = false;
            break;
        case SpipeData.MSG_COMMENTS_ERROR_NETWORK_TIMEOUT:
            mFooter.showNetworkTimeout();
            mLoading = false;
            break;
        case SpipeData.MSG_COMMENTS_ERROR_NETWORK_ERROR:
            mFooter.showNetworkError();
            mLoading = false;
            break;
        case SpipeData.MSG_COMMENTS_ERROR_UNKNOWN:
            mFooter.showError();
            mLoading = false;
            break;
            
        case SpipeData.MSG_POST_OK:
            handlePostSuccess(msg);
            break;
            
        case SpipeData.MSG_POST_ERROR_NO_CONNECTION:
            handlePostError(R.string.ss_send_fail_no_connection);
            break;
        case SpipeData.MSG_POST_ERROR_NETWORK_TIMEOUT:
            handlePostError(R.string.ss_send_fail_network_timeout);
            break;
        case SpipeData.MSG_POST_ERROR_NETWORK_ERROR:
            handlePostError(R.string.ss_send_fail_network_error);
            break;
        case SpipeData.MSG_POST_ERROR_UNKNOWN:
            handlePostError(R.string.ss_send_fail_unknown);
            break;

        case SpipeData.MSG_STATES_ERROR_SESSION_EXPIRE:
            handleStatesSessionExpire();
            break;
        case SpipeData.MSG_POST_ERROR_SESSION_EXPIRE:
            handlePostSessionExpired();
            break;
        }
    }
    
    void handleStatesSessionExpire() {
        int resid = R.string.ss_states_fail_session_expire;
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
        
        // An expired session marks every platform as logged out and redraws them grayed.
        for (PlatformItem pi : mPlatforms) {
            pi.mLogin = false;
        }
        refreshStates();
    }

    void handleStatesError(int strId) {
        Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
    }

    void handlePostSuccess(Message msg) {
        // Hides the cover and clears the text. Clearing the text fires the watcher, which resets
        // the counter and button. The panel is then closed.
        mHeaderCover.setVisibility(View.GONE);
        
        mShareText.setText("");
        updateShareButton();
        
        if (mInputDlg.isShowing()) {
            mInputDlg.dismiss();
        }
        
        // The returned comment goes to the top of the list and the list scrolls to it. If msg.obj
        // is not a CommentItem, the cast fails and the list and post count stay unchanged.
        if (msg.obj != null) {
            try {
                CommentItem ci = (CommentItem) msg.obj;
                mPostCount++;
                mList.add(0, ci);
                mAdapter.setList(mList);
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(0);
            } catch (Exception e) {
            }
        }
    }

    void handlePostError(int strId) {
        // Hiding the cover lets the user edit the text and send again. The text is kept.
        mHeaderCover.setVisibility(View.GONE);
        Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
        updateShareButton();
    }
    
    void handlePostSessionExpired() {
        // Marks every platform as logged out before reporting the post failure, so the user can
        // see which platforms need a new login.
        for (PlatformItem pi : mPlatforms) {
            pi.mLogin = false;
        }
        refreshStates();
        handlePostError(R.string.ss_send_fail_session_expire);
    }

    void refreshStates() {
        // rebind each platform view to its current state
        int count = mPlatformContainer.getChildCount();
        if (count > 0) {
            for (int k = 0; k < count; k++) {
                View v = this.mPlatformContainer.getChildAt(k);
                
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int idx = (Integer) tag;
                    if (idx < 0 || idx >= mPlatforms.size()) {
                        return;
                    }
                    PlatformItem pi = mPlatforms.get(idx);
                    // The platform last sent to authorization becomes selected once it is logged
                    // in. mLastPlatform is not cleared, so each later refresh selects it again.
                    if (pi.mLogin && pi.mName.equals(mLastPlatform)) {
                        pi.mSelected = true;
                    }
                    
                    bindPlatformView(v, pi);
                }
            }
            updateShareButton();
        }
    }

    void handleShareClick() {
        // Text made only of spaces counts as empty. The field is cleared and the post is refused.
        String text = mShareText.getText().toString();
        if (text != null) {
            text = text.trim();
        }
        if (text == null || text.length() == 0) {
            mShareText.setText("");
            Toast.makeText(this, R.string.ss_error_empty_content, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Hides the keyboard before posting.
        mImm.hideSoftInputFromWindow(mShareText.getWindowToken(), 0);
        
        ArrayList<String> plats = new ArrayList<String>();
        for (PlatformItem pi : mPlatforms) {
            if (pi.mLogin && pi.mSelected) {
                plats.add(pi.mName);
            }
        }
        // If none of the selected platforms is still logged in, the views are refreshed so they
        // show the real state, and nothing is sent.
        if (plats.isEmpty()) {
            refreshStates();
            Toast.makeText(this, R.string.ss_error_no_platform, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The cover blocks input until a post result message hides it again. The text is sent
        // trimmed.
        mHeaderCover.setVisibility(View.VISIBLE);
        PostMessageThread t = new PostMessageThread(this, mHandler, mSession, plats, 
                text, mDataUrl, mDataTitle, mItemType);
        t.start();
    }

    void getStates() {
        // Runs in the background. The result comes back through mHandler as MSG_STATES or as one
        // of the states error codes.
        StatesThread t = new StatesThread(this, mHandler, mSession);
        t.start();
    }

    void handleComments(Message msg) {
        List<CommentItem> list = (List<CommentItem>) msg.obj;
        // arg1 carries the total number of comments on the server.
        int total = msg.arg1;
        
        if (list == null) {
            list = new ArrayList<CommentItem>();
        }
        // An empty page sets the total to the current list size, so loadMore stops. For example,
        // with 20 items held, an empty page sets the total to 20, and the check 20 >= 20 then
        // hides the footer.
        if (list.size() == 0) {
            total = mList.size();
        }
        if (total < 0) {
            total = 0;
        }
        mTotalNumber = total;
        
        mLoading = false;
        mFooter.hide();
        
        mList.addAll(list);

        mAdapter.setList(mList);
        mAdapter.notifyDataSetChanged();
        
        mLastSuccess = true;
    }
    
    /**
     * Requests the next page of 10 comments, starting at the number already held. For example,
     * with 20 items loaded the offset is 20. Nothing is requested while a request is in flight, or
     * once the held count reaches a known total.
     */
    void loadMore() {
        if (mLoading) {
            return;
        }
        if (mTotalNumber >= 0 && mList.size() >= mTotalNumber) {
            mFooter.hide();
            return;
        }
        mLastSuccess = false;
        
        mLoading = true;
        
        int size = 10;
        int offset = mList.size();
        
        mFooter.showLoading();
        CommentsThread t = new CommentsThread(this, mHandler, mDataUrl, mDataTitle, 
                mItemType, size, offset);
        t.start();
    }

    /**
     * The footer's retry calls loadMore directly. This works because every comment error message
     * has already cleared mLoading.
     */
    class MyCommentsFooter extends ListFooter {
        public MyCommentsFooter(View footer) {
            super(footer);
        }
        protected void onRetryClick() {
            loadMore();
        }
    }

}
