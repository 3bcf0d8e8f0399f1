/*
 * Hosts the app's web front end in a single WebView and backs it with native services the page
 * reaches through executeJs: looping background music and one-shot sound effects, alarm-based
 * local notifications, mail and browser intents, and access-token reset. Startup runs in a fixed
 * order: pick the hardware-acceleration mode, restore or create the user's auth info, then
 * configure the WebView and load TOP_URL. Purchases flow from the billing helper and its listeners
 * into a local SQLite table, which flushLocalPurchaseTask later replays as confirmation dialogs or
 * a cancel task. mBgmPlayFlag, stored in default shared preferences, gates all audio and picks
 * which header sound button is shown.
 */
package jp.co.misarel.kimisaki;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brisarex.android.billing.InventoryListener;
import jp.co.brisarex.android.billing.PurchaseInfo;
import jp.co.misarel.kimisaki.libs.Constant;
import jp.co.misarel.kimisaki.libs.UInfoSingleton;
import jp.co.misarel.kimisaki.libs.Util;

import net.gree.reward.sdk.GreeAdsReward;
import net.metaps.sdk.JSController;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself with the WebView as "jsInterface", so the page's script calls land
 * on executeJs.
 */
public class MainWebViewActivity extends Activity {

	/**
	 * Every server URL below is built from this base, so changing it moves help, settings, sounds
	 * and the acceleration API together.
	 */
	final static String TOP_URL = "http://app.example";

	/**
	 * Maps the names the page sends to raw audio resource ids. Several names share one resource,
	 * for example the three story moods all map to bgm7.
	 */
	private static final Map<String, Integer> SOUND_NAME_ID_MAP = new HashMap<String, Integer>();
	private static final Map<String, Integer> SE_NAME_ID_MAP = new HashMap<String, Integer>();
	/**
	 * -1 means no track loaded yet. playBgmByName compares against it so that asking for the track
	 * already playing does not restart it.
	 */
	private int mPlayingSoundId = -1;
	/**
	 * Gates both background music and sound effects. It is loaded from preferences in onCreate and
	 * written back by setBgmPlayFlag.
	 */
	private boolean mBgmPlayFlag = true;
	static final String HELP_URL = TOP_URL + "/help";

	static final String SETTING_URL = TOP_URL + "/user_settings/account";

	final static String LINE_URL = "http://line.naver.jp/";


	final static String TUTORIAL_URL = TOP_URL + "/tutorial";
	final static String TUTORIAL_FINISH_URL = TOP_URL + "/tutorial?status=finish";
	private final static String DEVICES_HARDWARE_ACCELERATION_URL = TOP_URL + "/api/devices/hardware_acceleration";

	private final static String STORIES_SOUNDS_URL = TOP_URL + "/sounds/stories";

	final static String PROLOGUE_URL = TOP_URL + "/prologue";
    final static String MYPAGE_URL = TOP_URL + "/mypage";

	/**
	 * Static, so it outlives one activity instance. onPause sets it back to true so that the next
	 * onResume asks the server again, and it is cleared only after the server has given an answer.
	 */
	private static boolean isNeedSetupHardwareAccelerated = true;

	WebView mWv;

	ImageView mBackBtn;

	/**
	 * An empty string means no purchase history id is pending. flushPurchaseTask clears it and
	 * shows the limit error dialog.
	 */
	String mHistoryId = "";
	String mOldOrderId = "";

	private KimisakiWebViewClient mWebViewClient;


	/**
	 * The looping background-music player. It is null until the first track is created and again
	 * after onDestroy.
	 */
	MediaPlayer mMp = null;

	/**
	 * The single current sound-effect player. Each new effect releases the previous one first, so
	 * at most one plays at a time.
	 */
	MediaPlayer mMpForSE = null;


	/**
	 * One listener is shared by every effect player, whether it plays a raw resource or a server
	 * file.
	 */
	MediaPlayer.OnCompletionListener mJingleCompletionListener = new MusicCompletionListener(this);

	ImageView mHelpBtn;

	private ImageView mSoundOnBtn;

	private ImageView mSoundOffBtn;

	private ImageView mReloadBtn;


	ImageView mSettingBtn;

	LinearLayout mLoadingView;

	private Context mContext;

	ProgressBar mLoadBar;

	static {

		// The table is filled once, when the class loads, and is only read after that.
		SOUND_NAME_ID_MAP.put("main", R.raw.bgm1);
		SOUND_NAME_ID_MAP.put("quest", R.raw.bgm3);
		SOUND_NAME_ID_MAP.put("story_normal", R.raw.bgm7);
		SOUND_NAME_ID_MAP.put("story_busy", R.raw.bgm7);
		SOUND_NAME_ID_MAP.put("story_sad", R.raw.bgm7);
		SOUND_NAME_ID_MAP.put("mission", R.raw.bgm2);
		SOUND_NAME_ID_MAP.put("battle", R.raw.bgm002);

		SE_NAME_ID_MAP.put("mission_happen", R.raw.se_mission_happen);
		SE_NAME_ID_MAP.put("level_up", R.raw.se_level_up);
		SE_NAME_ID_MAP.put("quest_clear", R.raw.se_quest_clear);
		SE_NAME_ID_MAP.put("card_level_up", R.raw.se_card_level_up);
		SE_NAME_ID_MAP.put("evolution", R.raw.se_evolution);
		SE_NAME_ID_MAP.put("card_composite", R.raw.se_card_composite);
		SE_NAME_ID_MAP.put("attention", R.raw.se_attention);
		SE_NAME_ID_MAP.put("card_appear", R.raw.se_attention);
		SE_NAME_ID_MAP.put("heal", R.raw.se_heal);
		SE_NAME_ID_MAP.put("item_get", R.raw.se_item_get);
		SE_NAME_ID_MAP.put("tap", R.raw.se_tap);
		SE_NAME_ID_MAP.put("walk", R.raw.walk);
		SE_NAME_ID_MAP.put("beam", R.raw.se_beam);
		SE_NAME_ID_MAP.put("break_up", R.raw.se_item_get);
		SE_NAME_ID_MAP.put("friend_meet", R.raw.se_friend_meet);
		SE_NAME_ID_MAP.put("slash", R.raw.se_slash);
		SE_NAME_ID_MAP.put("twinkle_star", R.raw.se_heal);

		SE_NAME_ID_MAP.put("voice_card_107", R.raw.voice_c107_001);
		SE_NAME_ID_MAP.put("voice_card_107_evolution", R.raw.voice_c107_002);
		SE_NAME_ID_MAP.put("voice_card_125", R.raw.voice_c125_001);
		SE_NAME_ID_MAP.put("voice_card_125_evolution", R.raw.voice_c125_002);
		SE_NAME_ID_MAP.put("voice_card_128", R.raw.voice_c128_001);
		SE_NAME_ID_MAP.put("voice_card_128_evolution", R.raw.voice_c128_002);
		SE_NAME_ID_MAP.put("voice_card_279", R.raw.voice_c279_001);
		SE_NAME_ID_MAP.put("voice_card_279_evolution", R.raw.voice_c279_002);
		SE_NAME_ID_MAP.put("voice_card_498", R.raw.voice_c498_001);
		SE_NAME_ID_MAP.put("voice_card_498_evolution", R.raw.voice_c498_002);
		SE_NAME_ID_MAP.put("voice_card_783", R.raw.voice_c783_001);
		SE_NAME_ID_MAP.put("voice_card_783_evolution", R.raw.voice_c783_002);
		SE_NAME_ID_MAP.put("voice_card_1013", R.raw.voice_c1013_001);
		SE_NAME_ID_MAP.put("voice_card_1013_evolution", R.raw.voice_c1013_002);
		SE_NAME_ID_MAP.put("voice_card_1013_max", R.raw.voice_c1013_003);
		SE_NAME_ID_MAP.put("voice_card_156", R.raw.voice_c156_001);
		SE_NAME_ID_MAP.put("voice_card_156_evolution", R.raw.voice_c156_002);
		SE_NAME_ID_MAP.put("voice_card_156_max", R.raw.voice_c156_003);
		SE_NAME_ID_MAP.put("voice_card_310", R.raw.voice_c310_001);
		SE_NAME_ID_MAP.put("voice_card_310_evolution", R.raw.voice_c310_002);
		SE_NAME_ID_MAP.put("voice_card_310_max", R.raw.voice_c310_003);
		SE_NAME_ID_MAP.put("voice_card_561", R.raw.voice_c561_001);
		SE_NAME_ID_MAP.put("voice_card_561_evolution", R.raw.voice_c561_002);
		SE_NAME_ID_MAP.put("voice_card_561_max", R.raw.voice_c561_003);
		SE_NAME_ID_MAP.put("voice_card_765", R.raw.voice_c765_001);
		SE_NAME_ID_MAP.put("voice_card_765_evolution", R.raw.voice_c765_002);
		SE_NAME_ID_MAP.put("voice_card_765_max", R.raw.voice_c765_003);
		SE_NAME_ID_MAP.put("voice_card_877", R.raw.voice_c877_001);
		SE_NAME_ID_MAP.put("voice_card_877_evolution", R.raw.voice_c877_002);
		SE_NAME_ID_MAP.put("voice_card_877_max", R.raw.voice_c877_003);
	}


	View.OnClickListener mBackBtnListener = new BackClickListener(this);
	private View.OnClickListener mReloadBtnListener = new ReloadClickListener(this);
	View.OnClickListener mHelpBtnListener = new HelpClickListener(this);
	private View.OnClickListener mSoundBtnListener = new BgmToggleClickListener(this);
	View.OnClickListener mSettingBtnListener = new AccountSettingsClickListener(this);


	private WebChromeClient mChrome = new ProgressChromeClient(this);

	jp.co.brisarex.android.billing.PurchaseHelper mIabHelper;
	private jp.co.brisarex.android.config.AppConstant mAppConstant;

	/**
	 * The billing helper sees the result first, and super runs only when a helper exists and
	 * declines it. When mIabHelper is null, super is not called at all.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (mIabHelper != null && !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {


		// mWv must be assigned before setupHardwareAcceleration, because its fallback path reads
		// the WebView's user agent.
		super.onCreate(savedInstanceState);

		System.out.println("onCreate");
		setContentView(R.layout.activity_main_webview);

		mWv = (WebView) findViewById(R.id.wv);

		setupHardwareAcceleration();
		mBackBtn = (ImageView) findViewById(R.id.header_btn_back);
		mReloadBtn = (ImageView) findViewById(R.id.header_btn_reload);
		mSoundOnBtn = (ImageView) findViewById(R.id.header_soundon_off);
		mSoundOffBtn = (ImageView) findViewById(R.id.header_soundoff_on);
		mHelpBtn = (ImageView) findViewById(R.id.header_btn_help);
		mSettingBtn = (ImageView) findViewById(R.id.header_btn_setting);
		mLoadingView = (LinearLayout) findViewById(R.id.page_loading);
		mAppConstant = new Constant();
		mContext = getApplicationContext();

		mLoadBar = (ProgressBar)findViewById(R.id.web_back_loading);

		// The flag is read before updateBgmHeaderImage so that the header shows the stored on/off
		// state.
		mBgmPlayFlag = getBgmPlayFlag();
		updateBgmHeaderImage();

		// With no stored unique id, auth info is built from preferences. Otherwise the install
		// action is reported with the existing id.
		if (StringUtils.isEmpty(UInfoSingleton.getInstance().getUniqueId())) {
			setAuthenticationKey();
		} else {
			GreeAdsReward.sendAction(
					mContext, "YOUR_GREE_ADS_SITE_ID", "install", "ensemblegirlsgree://", UInfoSingleton.getInstance().getUniqueId());
		}

		PurchaseTaskFactoryImpl.getInstance().activityOnCreate(this);

		// Initialize runs last because it attaches listeners to the header views found above and
		// needs mContext for the user agent.
		Initialize();
	}



	public void setIabHelper(jp.co.brisarex.android.billing.PurchaseHelper helper) {
		this.mIabHelper = helper;
	}

	public jp.co.brisarex.android.billing.PurchaseHelper getIabHelper() {
		return mIabHelper;
	}

	public jp.co.brisarex.android.billing.PurchaseFinishedListener getPurchaseFinishedListener(){
		return mPurchaseFinishedListener;
	}

	@JavascriptInterface
	public boolean executeJs(String _jsFunction, String _param) {

		if (_jsFunction.equals("playBgm")) {
			playBgmByName(_param);
		} else if (_jsFunction.equals("stopBgm")) {
			bgmStop();
		} else if (_jsFunction.equals("resumeBgm")) {
			bgmStart();
		} else if (_jsFunction.equals("playSound")) {
			playJingleByName(_param);
		} else if (_jsFunction.equals("playServerSound")) {
			playServerJingleByName(_param);
		} else if (_jsFunction.equals("toggleBgmEnabled")) {
			toggleBgmEnabled();
		} else if (_jsFunction.equals("browserOpen")) {
			browserOpen(_param);
		} else if(_jsFunction.equals("setLocalNotification")) {
			setLocalNotification(_param);
		} else if(_jsFunction.equals("cancelLocalNotification")) {
			cancelLocalNotification(_param);
		} else if (_jsFunction.equals("resetAccessToken")) {
			resetAccessToken();
		} else if (_jsFunction.equals("eelineConversion")) {
			sendConversion(_param);
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Both players are released and nulled, so any later audio call sees no player instead of
		// a released one.
		super.onDestroy();

		PurchaseTaskFactoryImpl.getInstance().activityOnDestroy(this);

		if (mMp != null) {
			mMp.stop();
			mMp.release();
			mMp = null;
		}
		if (mMpForSE != null) {
			mMpForSE.release();
			mMpForSE = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history and only finishes the activity at its root. Returning
		// true keeps the system from applying its own back handling as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWv.canGoBack()) {
				mWv.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		PurchaseTaskFactoryImpl.getInstance().activityOnResume(this);

		// The view and activity are handed to the SDK controller on every resume.
		JSController.start(this, mWv, "YOUR_METAPS_APP_ID", 0);

		// Receives the activity on every resume. This class does not show what it does.
		jp.co.eeline.eeafsdk.g.a(this);

		// This does work only when onPause has reset the static flag or an earlier check got no
		// server answer.
		setupHardwareAcceleration();

		// If authentication could not be set up in onCreate, it is retried here and the WebView is
		// configured again.
		if (StringUtils.isEmpty(UInfoSingleton.getInstance().getUniqueId())) {
			setAuthenticationKey();
			Initialize();
		}
		// This resumes music that onPause paused. bgmStart still does nothing when sound is
		// disabled.
		if (mMp != null) {
			bgmStart();
		}
		// A WebView without history is reloaded from the top page, which refreshes the session
		// after a resume.
		if(!mWv.canGoBack()){
			mWv.loadUrl(TOP_URL, Util.createDefaultExtraHeaders());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		PurchaseTaskFactoryImpl.getInstance().activityOnStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mMp != null) {
			mMp.pause();
		}
		// Forces the acceleration check to run again on the next resume.
		isNeedSetupHardwareAccelerated = true;
	}

	private void Initialize() {

		// The public key is generated before the page loads, so billing can use it.
		PublicKeySet();

		mWebViewClient = new KimisakiWebViewClient(this);
		mWv.setWebViewClient(mWebViewClient);

		mWv.getSettings().setJavaScriptEnabled(true);

		// Exposes this activity's @JavascriptInterface methods to page script under the name
		// "jsInterface", for example jsInterface.executeJs("playBgm", "main").
		mWv.addJavascriptInterface(this, "jsInterface");

		String clientUserAgent = Util.generateClientUserAgent(mContext);
		// The user agent is stored in the shared singleton and set on the WebView before loadUrl,
		// so the first request already sends it.
		UInfoSingleton.getInstance().setUseragent(clientUserAgent);
		mWv.getSettings().setUserAgentString(clientUserAgent);

		mWv.loadUrl(TOP_URL, Util.createDefaultExtraHeaders());

		mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		mWv.setWebChromeClient(mChrome);

		mWv.getSettings().setAppCacheEnabled(true);

		mWv.getSettings().setUseWideViewPort(true);
		mWv.getSettings().setLoadWithOverviewMode(true);

		// A zero ARGB value makes the WebView transparent, so the layout behind it shows until the
		// page draws.
		mWv.setBackgroundColor(0x00000000);

		mBackBtn.setOnClickListener(mBackBtnListener);

		mReloadBtn.setOnClickListener(mReloadBtnListener);


		// Both header buttons share one toggle listener. updateBgmHeaderImage shows only one of
		// them at a time.
		mSoundOnBtn.setOnClickListener(mSoundBtnListener);
		mSoundOffBtn.setOnClickListener(mSoundBtnListener);

		mHelpBtn.setOnClickListener(mHelpBtnListener);

		mSettingBtn.setOnClickListener(mSettingBtnListener);
	}

	private void updateBgmHeaderImage() {

		if (mBgmPlayFlag) {
			mSoundOnBtn.setVisibility(View.VISIBLE);
			mSoundOffBtn.setVisibility(View.GONE);
		} else {
			mSoundOnBtn.setVisibility(View.GONE);
			mSoundOffBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The OK button hands every purchase field to PurchaseConfirmClickListener. The other button
	 * only hides the loading view, so the stored record stays for the next flush.
	 */
	private void accountingDialog(final String _productId, final String _purchaseTime, final String _orderId
			, final String _historyId, final String _signature, final String _signedData) {
		String message = getString(R.string.dialog_message_purchase_confirm);

		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(getString(R.string.ok),
						new PurchaseConfirmClickListener(this,_historyId,_productId,_purchaseTime,_orderId,_signature,_signedData))
				.setNegativeButton(getString(R.string.ng), new LoadingHideClickListener(this))
				.show();
	}

	private void addPurchaseToDatabase(String historyId, String productId, String purchaseTime,
			String orderId, String signature, String signedData) {
		// The lock on the activity keeps this write from interleaving with the read in
		// flushLocalPurchaseTask. A new helper is opened for each call, and the database is closed
		// afterwards.
		synchronized (this) {
			jp.co.brisarex.android.libs.AccountingDbHelper dbHelper = new jp.co.brisarex.android.libs.AccountingDbHelper(this);
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Insert only when no existing row was updated
			if (dbHelper.updatePurchase(database, historyId, productId, purchaseTime, orderId, signedData, signature) == 0) {
				dbHelper.insertPurchase(database, historyId, productId, purchaseTime, orderId, signedData, signature);
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * The developer payload is stored as the history id and the original JSON as the signed data.
	 * The purchase time in milliseconds is formatted in the default time zone, so 0 becomes
	 * "1970-01-01 00:00:00" under UTC.
	 */
	final void addPurchaseToDatabase(PurchaseInfo purchase) {
		Date date = new Date(purchase.getPurchaseTime());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		addPurchaseToDatabase(purchase.getDeveloperPayload(), purchase.getSku(), format.format(date),
				purchase.getOrderId(), purchase.getSignature(), purchase.getOriginalJson());
	}

	/**
	 * Replays locally stored purchases. A record that has a history id, signature and signed data
	 * gets its own confirmation dialog, so several dialogs can stack. Records missing any of these
	 * trigger one cancel task, for the first such record only. Returns whether any dialog was
	 * shown. A failed load leaves the list null and returns false.
	 */
	boolean flushLocalPurchaseTask() {
			List<jp.co.brisarex.android.libs.PurchaseRecord> localKeyList = null;
			boolean isdialog = false;
			synchronized (this) {
				jp.co.brisarex.android.libs.AccountingDbHelper dbHelper = new jp.co.brisarex.android.libs.AccountingDbHelper(this);
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				try {
					localKeyList = dbHelper.loadPurchases(database);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (database != null && database.isOpen()) {
						database.close();
					}
				}
			}
			if(localKeyList != null) {
				// The records are processed in the reverse of the order in which loadPurchases
				// returned them.
				Collections.reverse(localKeyList);
				boolean flagCancel = false;
				for (jp.co.brisarex.android.libs.PurchaseRecord recordLocal : localKeyList) {
					String historyId = recordLocal.getAddHistoryId();
					String productId = recordLocal.getProductId();
					String purchaseTime = recordLocal.getPurchaseTime();
					String orderId = recordLocal.getOrderId();
					String signature = recordLocal.getSignature();
					String signedData = recordLocal.getSignedData();
					if (StringUtils.isNotEmpty(historyId) && StringUtils.isNotEmpty(signature)
							&& StringUtils.isNotEmpty(signedData)) {
						accountingDialog(productId, purchaseTime, orderId, historyId, signature, signedData);
						isdialog = true;
					} else {
						// Only the first incomplete record is cancelled
						if (!flagCancel) {
							PurchaseTaskFactoryImpl.getInstance()
									.createCancelCoinTask(this, historyId).execute();
						}
						flagCancel = true;
					}
				}
			}
			return isdialog;
		}

	/**
	 * Normally the inventory query answers through mGotInventoryListener. If the call throws,
	 * including when no helper has been set, the local records are replayed instead. When none of
	 * them needs a dialog, a pending mHistoryId is cleared and the limit error is shown once.
	 */
	final void flushPurchaseTask() {
		try {
			mIabHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (Exception e) {
			if (!flushLocalPurchaseTask()) {
				if (mHistoryId != "") {
					mHistoryId = "";
					dialogShow(getString(R.string.dialog_title_limit_exceeds_error), getString(R.string.dialog_message_limit_exceeds_error));
				}
			}
		}
	}

	InventoryListener mGotInventoryListener = new PurchaseQueryListener(this);

	jp.co.brisarex.android.billing.PurchaseFinishedListener mPurchaseFinishedListener= new PurchaseResultListener(this);
	jp.co.brisarex.android.billing.ConsumeFinishedListener mConsumeFinishedListener = new PurchaseCallback(this);

	/**
	 * The title is optional, and a null one leaves the dialog untitled. The OK button is always
	 * wired to CloseResultClickListener.
	 */
	public void dialogShow(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new CloseResultClickListener(this));
        Dialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Does nothing at the root of history, unlike the back key, which finishes the activity there.
	 */
	final void goBack() {
		if (mWv != null && mWv.canGoBack()) {
			mWv.goBack();
		}
	}

	/**
	 * Flips and saves the flag, then starts or pauses music to match. executeJs's toggleBgmEnabled
	 * only flips the flag, without touching playback.
	 */
	protected void togglePlayBgm() {
		toggleBgmEnabled();
		if (mBgmPlayFlag) {
			bgmStart();
		} else {
			bgmStop();
		}
	}

	private void toggleBgmEnabled() {
		mBgmPlayFlag = !mBgmPlayFlag;
		setBgmPlayFlag();
	}

	@SuppressWarnings("resource")
	private void playServerJingleByName(String _soundName) {
		if(mBgmPlayFlag) {
			if (mMpForSE != null) {
				mMpForSE.release();
			}
			String md5file = _soundName + ".mp3";
			Uri targetUrl = Uri.parse(STORIES_SOUNDS_URL + "/" + md5file);
			MediaPlayer remoteMp = new MediaPlayer();

			remoteMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				remoteMp.setDataSource(getApplicationContext(), targetUrl);
				remoteMp.prepare();
			} catch (Exception e) {
				// Streaming failed, so play from a cached download instead
				try {
					// The cache file name is the same .mp3 name, so later fallbacks for the same
					// sound reuse the downloaded copy.
					downloadToCacheFile(targetUrl.toString(), md5file);
					FileInputStream newFileInput = new FileInputStream(getCacheDir() + "/" + md5file);
					try {
						remoteMp.setDataSource(newFileInput.getFD());
						remoteMp.prepare();
					} finally {
						newFileInput.close();
					}
				} catch (Exception e2) {
					System.out.println("File error1 " + e.toString());
					System.out.println("File error2 " + e2.toString());
				}
			}
			mMpForSE = remoteMp;
			if (mMp != null && mMp.isPlaying()) {
				mMp.setVolume(0.4f, 0.4f);
			}
			remoteMp.start();
			remoteMp.setOnCompletionListener(mJingleCompletionListener);
		}
	}

	/**
	 * Downloads only when the cache file is missing or empty, since length() is 0 in both cases.
	 * Otherwise the existing copy is kept as it is.
	 */
	private void downloadToCacheFile(String urlstr, String fileName) throws IOException{
		File cacheDir = getCacheDir();
		File newFile = new File(cacheDir, fileName);
		// Rejects names that resolve outside the cache directory, such as "../x.mp3". Only files
		// directly or deeply inside the directory pass this check.
		if (!newFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid cache file name: " + fileName);
		}
		if (newFile.length() == 0) {
			newFile.createNewFile();
			// Allowing ":" and "/" keeps the scheme and path separators, while other characters,
			// such as spaces, are percent-encoded.
			URL url = new URL(Uri.encode(urlstr, ":/"));
			try (BufferedInputStream bis = new BufferedInputStream(url.openStream());
					FileOutputStream fps = new FileOutputStream(newFile);
					BufferedOutputStream bos = new BufferedOutputStream(fps)) {
				byte[] buff = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				// try-with-resources closes all three streams, even on failure.
				for (;;) {
					int len = bis.read(buff, 0, buff.length);
					if (len == -1)
						break;
					bos.write(buff, 0, len);
				}
			}
		}
	}


	/**
	 * Unknown names and disabled sound both do nothing. When it plays, the effect replaces any
	 * current one and lowers running music to 0.4, just as the server variant does.
	 */
	private void playJingleByName(String _soundName) {

		if (SE_NAME_ID_MAP.containsKey(_soundName)) {
			if(mBgmPlayFlag) {
				if (mMpForSE != null) {
					mMpForSE.release();
				}

				int jingleSoundId = SE_NAME_ID_MAP.get(_soundName);
				MediaPlayer mp = MediaPlayer.create(getApplicationContext(), jingleSoundId);

				mMpForSE = mp;
				if (mMp != null && mMp.isPlaying()) {
					mMp.setVolume(0.4f, 0.4f);
				}
				mp.start();
				mp.setOnCompletionListener(mJingleCompletionListener);
			}
		}
	}

	/**
	 * A name that maps to the resource already loaded returns at once. For example, "story_normal"
	 * followed by "story_sad" keeps bgm7 playing without restarting it. Otherwise the old player
	 * is stopped and released, and a looping player at 0.5 volume is created. bgmStart decides
	 * whether it actually starts.
	 */
	final void playBgmByName(String _soundName) {

		if (SOUND_NAME_ID_MAP.containsKey(_soundName)) {
			int soundId = SOUND_NAME_ID_MAP.get(_soundName);
			if (mPlayingSoundId != soundId) {
				// The id is recorded before create. If create returns null, bgmStart's call back
				// into playBgmByName("main") then finds the same id and stops there, instead of
				// recursing.
				mPlayingSoundId = soundId;
				if (mMp != null) {
					if (mMp.isPlaying()) {
						mMp.stop();
					}
					mMp.release();
					mMp = null;
				}
				mMp = MediaPlayer.create(getApplicationContext(), mPlayingSoundId);
				if(mMp != null){
					mMp.setLooping(true);
					mMp.setVolume(0.5f,0.5f);
				}
				bgmStart();
			}
		}
	}

	/**
	 * When no player exists yet, "main" is loaded, which calls back into this method once a player
	 * has been created.
	 */
	private void bgmStart() {
		if (mBgmPlayFlag) {
			if (mMp == null) {
				playBgmByName("main");
			} else if(!mMp.isPlaying()){
				mMp.start();
			}
		}
	}

	/**
	 * Pauses rather than stops, so bgmStart resumes the same track from where it left off.
	 */
	private void bgmStop() {
        if (mMp != null && mMp.isPlaying() ) {
            mMp.pause();
        }
    }

	public boolean getBgmPlayFlag() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is false, so sound starts disabled until the user turns it on.
		return pref.getBoolean("BgmPlayFlag", false);
	}

	/**
	 * Updates the header first, then writes the flag with commit, which returns only after the
	 * write has finished.
	 */
	public void setBgmPlayFlag() {
		updateBgmHeaderImage();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("BgmPlayFlag", mBgmPlayFlag);
		ed.commit();
	}

	public void setLoading(boolean isLoading) {
		if (isLoading) {
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadBar.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.GONE);
			mLoadBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the uuid from the "Pref" + app_preference_name file, using an empty string when it is
	 * absent. A store-specific user id is added only when PurchasingUtils selects that store.
	 * generateAuthInfo runs last, after the version, uuid and store id are in the singleton.
	 */
	private void setAuthenticationKey() {
		UInfoSingleton uInfoSingleton = UInfoSingleton.getInstance();

		uInfoSingleton.setAppVersion(jp.co.brisarex.android.libs.AppVersionReader.getAppVersion(this));

		SharedPreferences pref = getSharedPreferences(
				"Pref" + getString(R.string.app_preference_name),
				MODE_PRIVATE);
		String uuid = pref.getString("uuid","");
		uInfoSingleton.setUniqueId(uuid);

		if(PurchasingUtils.isAmazonStore()){
			String amazonUserId = pref.getString("amazonUserId", "");
			uInfoSingleton.setAmazonUserId(amazonUserId, this);
		}

		uInfoSingleton.generateAuthInfo(this,mAppConstant);
	}


	/**
	 * Returns false, without doing anything, for anything that is not a mailto: link. Literal "\n"
	 * sequences in the body become real line breaks. The parsed address is used only when it
	 * equals R.string.mailto; otherwise a bare "mailto:" leaves the recipient to the user. The
	 * parser is expected to return a body entry.
	 */
	final boolean startMailer(String _param) {
		if (_param.startsWith("mailto:")) {
				HashMap<String, String> mailto = jp.co.brisarex.android.libs.MailtoParser.parseMailto(_param, "(mailto:.*\\?)?(subject=.*\\&)?(body=.*$)?");
				mailto.put("body",mailto.get("body").replace("\\n", System.getProperty("line.separator")));
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				if (getString(R.string.mailto).equals(mailto.get("address"))) {
					intent.setData(Uri.parse("mailto:" + getString(R.string.mailto)));
				} else {
					intent.setData(Uri.parse("mailto:"));
				}
				intent.putExtra(Intent.EXTRA_SUBJECT, mailto.get("subject"));
				intent.putExtra(Intent.EXTRA_TEXT, mailto.get("body"));
				startActivity(intent);
				mLoadingView.setVisibility(View.GONE);
				return true;
		} else {
				return false;
		}
	}


	/**
	 * Passes _param and the stored uuid, which is empty when none is saved, to g.a, and logs
	 * before and after the call.
	 */
	final void sendConversion(String _param){
		Log.d("sendConversion", "start");
		jp.co.eeline.eeafsdk.g.a(this, _param,
				getSharedPreferences("Pref" + getString(R.string.app_preference_name), MODE_PRIVATE).getString("uuid", ""));
		Log.d("sendConversion", "end");
	}
	/**
	 * Expects JSON with recovery_time in seconds, action, title and text. A recovery_time of 0
	 * schedules nothing. For example, 600 sets an RTC_WAKEUP alarm for now plus ten minutes, which
	 * delivers action, TITLE and TEXT to LocalPushNotificationReceiver. A missing key or malformed
	 * JSON is logged, and no alarm is set.
	 */
	private void setLocalNotification(String param){
		Log.d("setStLocalNotification", param);
		try {
			JSONObject jsonParam = new JSONObject(param);

			if (jsonParam.getInt("recovery_time") != 0) {
				Intent intent = new Intent(getApplicationContext(), LocalPushNotificationReceiver.class);
				intent.setAction(jsonParam.getString("action"));
				intent.putExtra("TITLE", jsonParam.getString("title"));
				intent.putExtra("TEXT", jsonParam.getString("text"));

				// Request code 0 plus the action identify the alarm. Setting another alarm with
				// the same action replaces the pending one, and alarms with different actions
				// coexist.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.SECOND, jsonParam.getInt("recovery_time"));
				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds an intent with the same receiver and action, so the PendingIntent matches the one
	 * from setLocalNotification. Extras play no part in this matching.
	 */
	private void cancelLocalNotification(String param) {
		Log.d("cancelStLocalNotification", "start");

		Intent intent = new Intent(getApplicationContext(), LocalPushNotificationReceiver.class);
		intent.setAction(param);

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		am.cancel(pendingIntent);
	}

	/**
	 * Clears the token from the singleton, the app preference file and the external copy, so none
	 * of them keeps an old value.
	 */
	private void resetAccessToken(){
		Log.d("resetAccessToken", "start");
		UInfoSingleton.getInstance().setAccessToken(null);
		getSharedPreferences("Pref" + getString(R.string.app_preference_name), MODE_PRIVATE).edit().remove("access_token").commit();
		SaveAccessTokenToExternal.deleteAccessToken();
	}

	/**
	 * The URL is handed as it is to any app that can view it.
	 */
	private void browserOpen(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);

	}


    final void PublicKeySet() {
        PurchaseTaskFactoryImpl.getInstance().generatePublicKey(this);
    }

	/**
	 * Entries are matched as substrings of the WebView user agent, not compared with Build.MODEL.
	 * A match here takes priority over the other list.
	 */
	private static final String[] HARDWARE_ACCELERATED_DEVICE_ID_ARRAY = {
			"202F",
			"F-02E",
			"F-05D",
			"F-05E",
			"F-06E",
			"F-07E",
			"HTL21",
			"HTL22",
			"HTC One",
			"IS15SH",
			"IS17SH",
			"ISW16SH",
			"KFTT",
			"KYL21",
			"KYL22",
			"N-08D",
			"Nexus 4",
			"Nexus 7",
			"Nexus 10",
			"SH-02E",
			"SH-09D",
			"SHL21",
			"SHT21",
			"SO-01E",
	};

	private static final String[] NOT_HARDWARE_ACCELERATED_DEVICE_ID_ARRAY = {
			"C5502",
			"C5503",
			"L-04E",
			"L-05E",
			"N-04E",
			"SO-02E",
			"SO-04E",
			"SC-04E",
	};
    
    /**
     * Sends the device model and OS release to the server, which answers whether to accelerate. A
     * null result means no answer, so the local device lists decide and the flag stays set for a
     * retry. A non-empty answer is applied. An empty answer changes nothing but still clears the
     * flag.
     */
    protected void setupHardwareAcceleration() {

		if (isNeedSetupHardwareAccelerated) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("model", Build.MODEL));
			params.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
			String result = Util.httpGet(DEVICES_HARDWARE_ACCELERATION_URL, params);
			if (result == null) {
				// No answer from the server: decide from the built-in device lists and retry next time
				boolean isHardwareAccelerated = false;
				boolean isNotHardwareAccelerated = false;
				String userAgent = mWv.getSettings().getUserAgentString();
				for (String id : HARDWARE_ACCELERATED_DEVICE_ID_ARRAY) {
					if (userAgent.indexOf(id) != -1) {
						isHardwareAccelerated = true;
						break;
					}
				}
				for (String id : NOT_HARDWARE_ACCELERATED_DEVICE_ID_ARRAY) {
					if (userAgent.indexOf(id) != -1) {
						isNotHardwareAccelerated = true;
						break;
					}
				}
				// For example, "4.0.4" splits into 4, 0 and 4, so an unlisted device is switched
				// to software rendering. "4.1" or "5" gives major/minor 4/1 or 5/0 and leaves the
				// default unchanged.
				String[] version = Build.VERSION.RELEASE.split("\\.");
				int majorVersion = Integer.parseInt(version[0]);
				int minorVersion = version.length > 1 ? Integer.parseInt(version[1]) : 0;
				if (isHardwareAccelerated) {
					setHardwareAccelerationEnabled(true);
				} else if (isNotHardwareAccelerated) {
					setHardwareAccelerationEnabled(false);
				} else if (majorVersion == 4 && minorVersion == 0) {
					setHardwareAccelerationEnabled(false);
				}
				return;

			} else if (StringUtils.isNotEmpty(result)) {
				// Only "true", in any letter case, enables acceleration. Any other text disables
				// it.
				boolean isEnabled = Boolean.parseBoolean(result);
				setHardwareAccelerationEnabled(isEnabled);
			}

			isNeedSetupHardwareAccelerated = false;
		}
	}

	/**
	 * Enabling sets the window flag. Disabling does not clear that flag; it moves only the WebView
	 * to a software layer.
	 */
	protected void setHardwareAccelerationEnabled(boolean isEnabled) {
		if (isEnabled) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		} else {
			// setLayerType is looked up by reflection so older platforms without it are skipped
			try {
				// A missing setLayerType is ignored silently. Other reflection errors are only
				// printed, so the WebView keeps its current layer type.
				Method m = mWv.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class});
				m.invoke(mWv, View.LAYER_TYPE_SOFTWARE, null);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

}
