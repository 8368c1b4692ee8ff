/*
 * Holds the process-wide client state for a sharing service and builds request URLs against its
 * API. The state is the list of platform entries, the device id, and a session string with its
 * change time. One lazily created instance keeps this state. Platform selections and a clear time
 * go through SharedPreferences, while the session is written to a small locked file as the change
 * time, a space, then the session. loadSettings marks saved platforms as selected, and
 * saveSettings writes back only those both logged in and selected. The network calls read the
 * cached session, loading it from the file first when it is still null.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ss.android.sdk.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;
import com.ss.android.sdk.data.PlatformItem;
import com.ss.android.sdk.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpipeData {
	public final static String TAG = "snssdk";
	public final static String SS_NAME = "snssdk";
	public final static String API_URL = "https://api.share-service.example";
	
	public final static String CACHE_DIR = "/Android/data/com.ss.spipe/cache";
	
	public final static String POST_URL = API_URL + "/data/post_message/";
	public final static String LOGIN_URL =  API_URL + "/auth/login/";
	public final static String STATS_URL = API_URL + "/auth/get_connects/";
	public final static String ACTION_URL = API_URL + "/data/item_action/";
	public final static String COMMENTS_URL = API_URL + "/data/get_comments/";
	public final static String SUMMARY_URL = API_URL + "/data/get_item_summary/";
	
	public static final String ACTION_DIGG = "digg";
	public static final String ACTION_BURY = "bury";
	public static final String ACTION_FAVORITE = "favorite";
	
	static private SpipeData mInstance = null;
	static private final Object mLock = new Object();
	
	static final String PKG_NAME = "com.ss.spipe";
	
	// 返回的message设定
	public static final int MSG_STATES = 1;
	public static final int MSG_STATES_ERROR_NO_CONNECTION = 2;
	public static final int MSG_STATES_ERROR_NETWORK_TIMEOUT = 3;
	public static final int MSG_STATES_ERROR_NETWORK_ERROR = 4;
	public static final int MSG_STATES_ERROR_UNKNOWN = 5;
	public static final int MSG_STATES_ERROR_SESSION_EXPIRE = 21;
	
	public static final int MSG_COMMENTS = 6;
	public static final int MSG_COMMENTS_ERROR_NO_CONNECTION = 7;
	public static final int MSG_COMMENTS_ERROR_NETWORK_TIMEOUT = 8;
	public static final int MSG_COMMENTS_ERROR_NETWORK_ERROR = 9;
	public static final int MSG_COMMENTS_ERROR_UNKNOWN = 10;
	
	public static final int MSG_POST_OK = 11;
	public static final int MSG_POST_ERROR_NO_CONNECTION = 12;
	public static final int MSG_POST_ERROR_NETWORK_TIMEOUT = 13;
	public static final int MSG_POST_ERROR_NETWORK_ERROR = 14;
	public static final int MSG_POST_ERROR_UNKNOWN = 15;
	public static final int MSG_POST_ERROR_SESSION_EXPIRE = 22;
	
	public static final int MSG_ACTION_OK = 16;
	public static final int MSG_ACTION_ERROR_NO_CONNECTION = 17;
	public static final int MSG_ACTION_ERROR_NETWORK_TIMEOUT = 18;
	public static final int MSG_ACTION_ERROR_NETWORK_ERROR = 19;
	public static final int MSG_ACTION_ERROR_UNKNOWN = 20;
	
	/**
	 * The constructor uses these values as indexes into PLATFORM_NAMES and PLATFORM_ICONS, so
	 * those arrays must keep the same length and order. For example, index 1 gives "qq_weibo" with
	 * the second icon.
	 */
	public static final int[] PLATFORM_INDICES = {0, 1, 2, 3};
	public static final String[] PLATFORM_NAMES = {"sina_weibo", "qq_weibo", "renren_sns", "kaixin_sns"};
	public static final int[] PLATFORM_ICONS ={R.drawable.ss_platform_weibo,
		R.drawable.ss_platform_tencent,R.drawable.ss_platform_renren,
        R.drawable.ss_platform_kaixin};
	public static final int[] PLATFORM_VERBOSE = {
		R.string.ss_pname_weibo,
		R.string.ss_pname_tencent,
		R.string.ss_pname_renren,
		R.string.ss_pname_kaixin
	};
	
	/**
	 * Holds one entry per PLATFORM_INDICES value, built in the constructor. getPlatforms returns
	 * this same list object, so flags other classes set on its items are what saveSettings later
	 * reads.
	 */
	private ArrayList<PlatformItem> mPlatforms;
	
	/**
	 * The session is appended only when it is non-empty, so a null or "" session yields a URL with
	 * just mid and platform. Every value is percent-encoded with Uri.encode.
	 */
	public static String getLoginUrl(String appId,
		String platform, String session) {
		StringBuilder sb = new StringBuilder(LOGIN_URL);
		sb.append("?mid=").append(Uri.encode(appId));
		sb.append("&platform=").append(Uri.encode(platform));
		
		if (session != null && session.length() > 0) {
			sb.append("&session_key=").append(Uri.encode(session));
		}
		
		return sb.toString();
	}
	
	/**
	 * Creation is guarded by mLock, so two threads cannot each build an instance.
	 */
	public static SpipeData instance() {
		synchronized (mLock) {
			if (mInstance == null) {
				mInstance = new SpipeData();
			}
		}
		
		return mInstance;
	}
	
	public ArrayList<PlatformItem> getPlatforms() {
		return mPlatforms;
	}
	
	/**
	 * The result is cached in mDeviceId after the first call, including the "" fallback used when
	 * the telephony service returns null or throws, so a failed lookup is never retried.
	 * getItemSummary reads mDeviceId directly, so it sends uuid only after this method has run.
	 */
	public String getDeviceId(Context context) {
		if (mDeviceId != null) {
			return mDeviceId;
		}
		
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = tm.getDeviceId();
			if (mDeviceId == null) {
				mDeviceId = "";
			}
		} catch (Exception e) {
			mDeviceId = "";
		}
		
		return mDeviceId;
	}
	
	public String getSession() {
		return mSession;
	}
	
	public long getSessionChangeTime() {
		return mChangedTime;
	}
	
	public long getLastClearTime() {
		return mLastClearTime;
	}
	
	/**
	 * Updates the in-memory value, then commits it under KEY_LAST_CLEAR_TIME, the same key
	 * loadSettings reads back.
	 */
	public void saveLastClearTime(Context context, long tm) {
		mLastClearTime = tm;
		SharedPreferences sp = context.getSharedPreferences(SETTING_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(KEY_LAST_CLEAR_TIME, tm);
		editor.commit();
	}
	
	/**
	 * Runs only once per instance because mSelectionLoaded is set before reading, so later calls
	 * do nothing even if the preferences changed. It only sets mSelected to true and never clears
	 * it.
	 */
	public void loadSettings(Context context) {
		if (mSelectionLoaded == false) {
			mSelectionLoaded = true;
			SharedPreferences sp = context.getSharedPreferences(SETTING_SP, Context.MODE_PRIVATE);
			try {
				HashMap<String, Void> map = new HashMap<String, Void>();
				mLastClearTime = sp.getLong(KEY_LAST_CLEAR_TIME, 0);
				String value = sp.getString(KEY_PLATFORMS, null);
				if (value != null && value.length() != 0) {
					// The stored value is a comma-joined list such as "sina_weibo,renren_sns". The
					// names go into a map used as a set, and each platform is matched by its
					// mName.
					String[] names = value.split(",");
					if (names != null && names.length != 0) {
						for (String s : names) {
							map.put(s, null);
						}
						
						for (PlatformItem item : mPlatforms) {
							if (map.containsKey(item.mName)) {
								item.mSelected = true;
							}
						}
					}
				}
			} catch(Exception e) {
				Log.d(TAG, "load selection exception: " + e);
			}
		}
	}
	
	/**
	 * Only items that are both logged in and selected are written, so a selected platform whose
	 * login lapsed is dropped from the stored list. When none qualify an empty string is stored,
	 * which loadSettings treats as nothing selected.
	 */
	public void saveSettings(Context context) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (PlatformItem item : mPlatforms) {
			if (item.mLogin == true && item.mSelected == true) {
				if (!first) {
					sb.append(",");
				}
				sb.append(item.mName);
				first = false;
			}
		}
		
		String value = sb.toString();
		SharedPreferences sp = context.getSharedPreferences(SETTING_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_PLATFORMS, value);
		editor.commit();
	}
	
	/**
	 * 从文件里读取session，同时也返回session更新时间
	 * The file lies in the app's private files directory, which other apps cannot read.
	 */
	public long loadSession(Context context) {
		// Returns 0 for every rejected case: no file, empty or oversized content, no space, or an
		// empty session. Only a fully valid file sets mSession and mChangedTime.
		long tm = 0;
		RandomAccessFile f = null;
		FileLock lock = null;
		
		try {
			File file = new File(context.getFilesDir(), SESSION_FILE_NAME);
			if (file.isFile() == false) {
				return tm;
			}
			
			// Mode "rwd" makes content writes go to storage synchronously. The exclusive lock on
			// the channel keeps a concurrent saveSession from rewriting the file mid-read.
			f = new RandomAccessFile(file, "rwd");
			lock = f.getChannel().lock();
			byte[] buff = new byte[1024];
			int n = f.read(buff, 0, buff.length);
			// A read that fills all 1024 bytes may be truncated, so it is rejected. Only contents
			// of up to 1023 bytes are accepted.
			if (n <= 0 || n >= 1024) {
				return tm;
			}
			
			String str = new String(buff, 0, n, "UTF-8");
			str = str.trim();
			
			// For example, "1300000000000 abc" gives pos 13, tm 1300000000000 and session "abc". A
			// pos of 0 means there is no time; -1 means there is no separator.
			int pos = str.indexOf(' ');
			if (pos <= 0) {
				return tm;
			}
			
			String s = str.substring(0, pos);
			// A non-numeric prefix throws NumberFormatException, which the catch below handles.
			tm = Long.parseLong(s);
			if (pos + 1 >= str.length()) {
				tm = 0;
				return tm;
			}
			
			s = str.substring(pos + 1);
			s = s.trim();
			if (s.length() == 0) {
				tm = 0;
				return tm;
			}
			
			mSession = s;
			mChangedTime = tm;
			Log.d("Spipe", "load local session " + mChangedTime);
		} catch (Exception e) {
			// On failure mSession becomes "" only if it was never set, so a session loaded earlier
			// is kept. An empty session also stops getItemSummary's null check from reading the
			// file again.
			if (mSession == null) {
				mSession = "";
			}
			Log.d("Spipe", "load session exception " + e);
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (Exception e2) {
				}
			}
			
			if (f != null) {
				try {f.close();} catch (Exception e3){}
			}
		}
		
		return tm;
	}
	
	public boolean saveSession(Context context, String session) {
		// The in-memory session and time change before the write, so they hold the new value even
		// when the write fails and false is returned.
		mChangedTime = System.currentTimeMillis();
		mSession = session;
		
		boolean ret = false;
		do {
			RandomAccessFile f = null;
			FileLock lock = null;
			
			try {
				File file = new File(context.getFilesDir(), SESSION_FILE_NAME);
				f = new RandomAccessFile(file, "rwd");
				lock = f.getChannel().lock();
				String str = mChangedTime + " " + mSession;
				byte[] data = str.getBytes("UTF-8");
				// Truncating first matters because the new text may be shorter than the old one.
				// Leftover bytes would otherwise be read back by loadSession as part of the
				// session.
				f.setLength(0);
				f.write(data);
				ret = true;
			} catch (Exception e) {
				Log.d("Spipe", "save session exception " + e);
			} finally {
				if (lock != null) {
					try {
						lock.release();
					} catch (Exception e2) {
					}
				}
				
				if (f != null) {
					try {f.close();} catch (Exception e3){}
				}
			}
		} while(false);
		
		return ret;
	}
	
	/**
	 * Returns 0 without a request when data_url is empty. Returns -1 on any exception, an empty
	 * reply, or a status other than "success". Otherwise returns the server's total_number.
	 */
	public int getCommentsCount(String data_url, String data_title, int item_type) {
		int ret = -1;
		do {
			try {
				if (data_url == null || data_url.length() == 0) {
					ret = 0;
					break;
				}
				
				StringBuilder sb = new StringBuilder(COMMENTS_URL);				
				sb.append("?total_number_only=true");
				sb.append("&item_type=").append(item_type);
				sb.append("&data_url=").append(Uri.encode(data_url));
				if (data_title != null && data_title.length() > 0) {
					sb.append("&data_title=").append(Uri.encode(data_title));
				}
				
				String data = NetworkUtils.executeGet(1024*100, sb.toString());
				if (data == null || data.length() == 0) {
					break;
				}
				
				JSONObject result = new JSONObject(data);
				String status = result.getString("message");
				if (!"success".equals(status)) {
					Log.w(SpipeData.TAG, "get_comments count status: " + status);
				} else {
					ret = result.getInt("total_number");
				}
			} catch (Exception e) {
			}
		} while (false);
		
		return ret;
	}
	
	/**
	 * Returns null when the app id or data_url is missing, the reply is empty or not "success", or
	 * any exception occurs. Otherwise the counts come from data.actions, and at most comment_count
	 * comments are parsed.
	 */
	public ItemSummary getItemSummary(Context context, String data_url, String data_title, int item_type, int comment_count) {
		ItemSummary summary = null;
		do {
			try {
				String mid = SpipeCore.getAppId();
				if (mid == null || mid.length() == 0) {
					break;
				}
				
				if (data_url == null || data_url.length() == 0) {
					break;
				}
				
				StringBuilder sb = new StringBuilder(SUMMARY_URL);
				sb.append("?mid=").append(Uri.encode(mid));
				
				String devId = mDeviceId;
				if (devId != null && devId.length() > 0) {
					sb.append("&uuid=").append(Uri.encode(devId));
				}
				
				// A null session means no session has been loaded or saved yet. Loading it here
				// lets the request carry session_key when a session file exists.
				if (mSession == null) {
					loadSession(context);
				}
				
				String session = mSession;
				if (session != null && session.length() > 0) {
					sb.append("&session_key=").append(Uri.encode(session));
				}
				
				sb.append("&data_url=").append(Uri.encode(data_url));
				if (data_title != null && data_title.length() > 0) {
					sb.append("&data_title=").append(Uri.encode(data_title));
				}
				
				sb.append("&item_type=").append(item_type);
				sb.append("&comments_number=").append(comment_count);
				
				String url = sb.toString();
				String data = NetworkUtils.executeGet(8192, url);
				if (data == null || data.length() == 0) {
					break;
				}
				
				JSONObject msg = new JSONObject(data);
				String status = msg.getString("message");
				if (!"success".equals(status)) {
					Log.w(SpipeData.TAG, "item_summary error: " + data);
					break;
				}
				
				JSONObject data_result = msg.getJSONObject("data");
				JSONObject values;
				
				summary = new ItemSummary();
				summary.mCommentCount = data_result.getInt("comments_total_number");
				values = data_result.getJSONObject("actions");
				summary.mDiggCount = values.getInt("digg");
				summary.mBuryCount = values.getInt("bury");
				summary.mFavoriteCount = values.getInt("favorite");
				
				do {
					// isNull covers both a missing and a JSON-null "comments" field. In either
					// case the summary keeps its counts and has no comments.
					if (data_result.isNull("comments")) {
						break;
					}
					
					JSONArray comments = data_result.getJSONArray("comments");
					
					int n = comments.length();
					// Caps the parsed comments at comment_count. For example, 20 returned with
					// comment_count 5 parses only the first 5, and a comment_count of 0 or less
					// parses none.
					if (n > comment_count) {
						n = comment_count;
					}
					
					for (int i = 0; i < n; i++) {
						JSONObject c = comments.getJSONObject(i);
						CommentItem item = new CommentItem();
						// id, user_name and text are required, so a missing one throws and
						// discards the whole summary. The other fields fall back to 0 or ""
						// through opt.
						item.mId = c.getLong("id");
						item.mOriginId = c.optLong("origin_id");
						item.mPushlishTime = c.optLong("timestamp");
						item.mUserName = c.getString("user_name");
						item.mContent = c.getString("text");
						item.mAvatar = c.optString("user_profile_image_url");
						item.mPlatform = c.optString("platform");
						
						summary.mComments.add(item);
					}
				} while (false);
			} catch (SocketTimeoutException e) {
				summary = null;
			} catch (IOException e){
				summary = null;
			} catch (Exception e) {
				summary = null;
				Log.w(SpipeData.TAG, "item_summary exception: " + e);
			}
		} while (false);
		
		return summary;
	}
	
	private String mDeviceId;
	private String mSession = null;
	
	private long mLastClearTime = 0;
	static final String KEY_LAST_CLEAR_TIME = "last_clear_time";
	
	private long mChangedTime;
	private static final String SESSION_FILE_NAME = "spipe_session.dat";
	
	private boolean mSelectionLoaded;
	static final String SETTING_SP = PKG_NAME + "_setting";
	static final String KEY_PLATFORMS = "platforms";
	
	
	/**
	 * The constructor is private, so instances come only from instance(). Each item gets its name
	 * and icon from the arrays at its PLATFORM_INDICES value.
	 */
	private SpipeData() {
		mPlatforms = new ArrayList<PlatformItem>();
		mSelectionLoaded = false;
		
		final int count = PLATFORM_INDICES.length;
		final String[] names = PLATFORM_NAMES;
		final int[] icons = PLATFORM_ICONS;
		for (int i = 0; i < count; i++) {
			int index = PLATFORM_INDICES[i];
			PlatformItem item = new PlatformItem(names[index],
				icons[index]);
			
			mPlatforms.add(item);
		}
	}
}
