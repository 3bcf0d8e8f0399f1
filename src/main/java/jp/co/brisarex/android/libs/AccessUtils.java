/*
 * Static helpers for the HTTP layer: building an app-id path segment, setting a
 * DefaultHttpClient's cookie policy and timeouts, filling caller-supplied buffers with an encoded
 * unique id and an authentication string, and checking network connectivity.
 */
package jp.co.brisarex.android.libs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import jp.co.brisarex.android.config.AppConstant;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AccessUtils {
	
	private static String TAG = "AccessUtils";
	
    public static String buildAppIdQuery(String appId1, String appId2) {
    	String query = "";
    	// For example, appId1 "a" and appId2 "b" give "/:/app_id_1=a;app_id_2=b"; the values are
    	// appended without escaping.
    	query += "/:/app_id_1=" + appId1 + ";app_id_2=" + appId2;
    	return query;
    }
    
    public static HttpParams makeHttpParams(DefaultHttpClient aHttpClient) {
        Log.v(TAG, "makeHttpParams Start!");
        // The client's own params are changed in place and returned, so the client is configured
        // even if the return value is ignored.
        HttpParams params = aHttpClient.getParams();
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        // 10 * 60000 ms is 600000 ms, ten minutes, used for both the connect and the read timeout.
        HttpConnectionParams.setConnectionTimeout(params, 10 * 60000);
        HttpConnectionParams.setSoTimeout(params, 10 * 60000);
        return params;
    }

    public static void appendUniqueId(String aUniqueId, Context aContext, AppConstant aAppConst, StringBuffer anEncodedUniqueId, StringBuffer anAuthInfo) {
        // Delegates with a nonce built from CryptUtils.randomNumber, a value from 0 to 998.
        appendUniqueIdWithNonce(aUniqueId, aContext, aAppConst, anEncodedUniqueId, anAuthInfo, Integer.toString(CryptUtils.randomNumber()));
    }

    public static void appendUniqueIdWithNonce(String aUniqueId, Context aContext, AppConstant aAppConst, StringBuffer anEncodedUniqueId, StringBuffer anAuthInfo, String aNonce) {
        Log.v(TAG, "makeUniqueId Start!");

        String salt = aContext.getString(aAppConst.getSecuritySalt());
        String verCode = AppVersionReader.getAppVersion(aContext);
        String randValueHash = aContext.getString(aAppConst.getRandomWithHash());
        // Both buffers are appended to, not cleared; anAuthInfo receives "<SHA-1 hex of
        // salt+id>,<version name>,<hash string resource>". If encoding or hashing throws, the
        // error is only logged, and anEncodedUniqueId may already hold its part while anAuthInfo
        // is left unchanged.
        try {
            anEncodedUniqueId.append(CryptUtils.encodeWithNative(aUniqueId));
            anAuthInfo.append(CryptUtils.sha1Hex(salt + aUniqueId))
                    .append(",").append(verCode)
                    .append(",").append(randValueHash);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "makeUniqueId : Encodeing failure... " + e.toString());
        }
    }

    public static boolean isNetworkAvailable(Context aContext) {
    	boolean isNetwork = false;

    	ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// Returns false unless the active network reports connected. When the mobile, Wi-Fi and
    	// WiMAX infos all exist, the result is true only if one of them is CONNECTED, so a
    	// connection of another type then reads as false. If any of the three is null, the active
    	// network's state decides.
    	if (cm.getActiveNetworkInfo() != null) {
    		if (cm.getActiveNetworkInfo().isConnected()) {
    			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//モバイル
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//WIFI
                NetworkInfo wimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);//WiMAX 

                if (mobile != null && wifi != null && wimax != null) {
                    NetworkInfo.State mState = mobile.getState();
                	NetworkInfo.State wState = wifi.getState();
                	NetworkInfo.State wiState = wimax.getState();
                	
                	isNetwork = (mState == NetworkInfo.State.CONNECTED) || (wState == NetworkInfo.State.CONNECTED) || (wiState == NetworkInfo.State.CONNECTED);
                }else{
                	//モバイルが取得できなかったら、ActiveNetworkInfoから取得
                	isNetwork = cm.getActiveNetworkInfo().isConnected();
                }
    		}
    	}

    	return isNetwork;
    }

}
