/*
 * Process-wide holder of the identity values that Util puts into request headers. generateAuthInfo
 * must run before those headers carry real values. It makes sure a unique id exists, saving a
 * newly created one to preferences, then fills the encoded id and auth info through AccessUtils.
 * The remaining fields are plain getters and setters.
 */
package jp.co.misarel.kimisaki.libs;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.brisarex.android.config.AppConstant;
import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.DeviceIdentifier;
import jp.co.misarel.kimisaki.R;

import org.apache.commons.lang3.StringUtils;

/**
 * プロセスに一つだけの利用者情報.
 */
public class UInfoSingleton {

	private static final UInfoSingleton INSTANCE = new UInfoSingleton();

	/**
	 * Empty until generateAuthInfo or setUniqueId runs; an empty value makes generateAuthInfo
	 * create a device id.
	 */
	private String mUniqueId = "";
	private String mEncodedUniqueId = "";
	private String mAuthInfo = "";
	private String mAppVersion = "";
	private String mAmazonUserId = "";
	private String mUseragent = "";
	/**
	 * Null, not empty, means no token. Util adds X-Access-Token only when this is non-null.
	 */
	private String mAccessToken = null;

	private UInfoSingleton() {
	}

	public static UInfoSingleton getInstance() {
		return INSTANCE;
	}

	/**
	 * 認証情報を作ります。UUIDが保存されていなければ端末から作って保存します。
	 */
	public synchronized void generateAuthInfo(Context context, AppConstant appConstant) {
		// The method is synchronized, so two threads cannot each create and save a different id.
		// An id already set through setUniqueId is kept; only an empty or null id triggers a new
		// one.
		if (StringUtils.isEmpty(mUniqueId)) {
			mUniqueId = DeviceIdentifier.getDeviceUuid(context);
			SharedPreferences pref = context.getSharedPreferences(
					"Pref" + context.getString(R.string.app_preference_name), Context.MODE_PRIVATE);
			// commit writes synchronously, so the id is stored before this method returns.
			pref.edit().putString("uuid", mUniqueId).commit();
		}
		// AccessUtils fills both buffers as output parameters, and they are read right after.
		StringBuffer encodedUniqueId = new StringBuffer();
		StringBuffer authInfo = new StringBuffer();
		AccessUtils.appendUniqueId(mUniqueId, context, appConstant, encodedUniqueId, authInfo);
		mEncodedUniqueId = encodedUniqueId.toString();
		mAuthInfo = authInfo.toString();
	}

	public String getUniqueId() {
		return mUniqueId;
	}

	public void setUniqueId(String uniqueId) {
		mUniqueId = uniqueId;
	}

	public String getEncodedUniqueId() {
		return mEncodedUniqueId;
	}

	public String getAuthInfo() {
		return mAuthInfo;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	public String getAmazonUserId() {
		return mAmazonUserId;
	}

	public void setAmazonUserId(String amazonUserId, Context context) {
		mAmazonUserId = amazonUserId;
	}

	public void setUseragent(String useragent) {
		mUseragent = useragent;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}
}
