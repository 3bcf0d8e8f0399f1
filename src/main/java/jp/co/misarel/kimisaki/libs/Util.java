/*
 * Shared HTTP and header helpers. Default headers come from UInfoSingleton. GET builds its own
 * client with 5-second timeouts and returns null on any failure. POST uses a client the caller
 * supplies and returns the marker ERR001 on failure. Both read the body as UTF-8, accept only
 * status 200, and shut the client down when done.
 */
package jp.co.misarel.kimisaki.libs;

import android.content.Context;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brisarex.android.libs.AppVersionReader;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 通信とヘッダーの共通処理.
 */
public class Util {

	/**
	 * Milliseconds, used for both the connect and the socket timeout of GET.
	 */
	private static final int GET_TIMEOUT = 5000;

	/**
	 * アプリのホストのページを読み込むときに付けるヘッダーを作ります。
	 */
	public static Map<String, String> createDefaultExtraHeaders() {
		UInfoSingleton uInfo = UInfoSingleton.getInstance();
		Map<String, String> headers = new HashMap<String, String>();
		// Auth and id headers are always present, as empty strings if generateAuthInfo has not
		// run.
		headers.put("X-Auth-Info", uInfo.getAuthInfo());
		headers.put("X-Unique-Id", uInfo.getEncodedUniqueId());
		headers.put("X-App-Version", uInfo.getAppVersion());
		if (uInfo.getAccessToken() != null) {
			headers.put("X-Access-Token", uInfo.getAccessToken());
		}
		return headers;
	}

	/**
	 * WebViewの標準のユーザーエージェントにアプリ名とバージョンを付けます。
	 */
	public static String generateClientUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context) + " Kimisaki/" + AppVersionReader.getAppVersion(context);
	}

	/**
	 * GETでURLを取得します。
	 *
	 * @return 本文。応答がなければnull
	 */
	public static String httpGet(String url, List<NameValuePair> params) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), GET_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), GET_TIMEOUT);
		try {
			// Params are URL-encoded as UTF-8 after a '?', which is added even when the list is
			// empty.
			HttpResponse response = client.execute(new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8")));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Any status other than 200, such as 404, gives the same null as a network error.
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (Exception e) {
			return null;
		} finally {
			// The client is shut down in finally, so each call uses a fresh client.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * POSTでパラメータを送ります。
	 *
	 * @return 本文。通信エラーのときは"ERR001"
	 */
	public static String httpPost(List<NameValuePair> params, HttpParams httpParams, DefaultHttpClient client, String url) {
		// The caller's client is shut down on return, so it cannot be reused for another post.
		// httpParams apply to this request only.
		try {
			HttpPost post = new HttpPost(url);
			post.setParams(httpParams);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == 200 ? body : "ERR001";
		} catch (Exception e) {
			return "ERR001";
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
