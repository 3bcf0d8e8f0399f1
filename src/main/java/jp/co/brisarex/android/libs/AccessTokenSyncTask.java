/*
 * Resolves an access token on a background thread and publishes it to UInfoSingleton, trying the
 * SharedPreferences value first, then the externally saved copy, then a two-step server exchange.
 * A token is accepted only when it is exactly 50 characters long. The preference keys access_token
 * and access_token_exported are shared state. A token taken from the file or the server is written
 * back to preferences. The exported flag records whether writing the token out externally has
 * succeeded, so a failed export is tried again on a later run. Subclasses override onSyncResult to
 * react once the work finishes.
 */
package jp.co.brisarex.android.libs;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import jp.co.misarel.kimisaki.SaveAccessTokenToExternal;
import jp.co.misarel.kimisaki.libs.UInfoSingleton;
import jp.co.misarel.kimisaki.libs.Util;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * アクセストークンの同期処理を実行する非同期タスク.
 */
public class AccessTokenSyncTask extends AsyncTask<Object, Void, Integer> {

    @Override
    protected Integer doInBackground(Object... aObjs) {
        // aObjs must hold the token URL String at index 0 and a SharedPreferences at index 1;
        // other types fail the casts.
        return syncAccessToken(aObjs);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread; the result is always null because syncAccessToken returns null.
        onSyncResult(result);
    }

    protected void onSyncResult(Integer result) {

    }

    /**
     * アクセストークンの同期処理を実行する.
     * 取得元の優先度は以下の順序
     * 1.SharedPreferences
     * 2.外部に保存されたファイル
     * ↑いずれも存在しない場合
     * 3.アクセストークンの取得処理を実行
     * @param aObjs アクセストークン取得先のサーバーURL,SharedPreference
     * @return 常にnull
     */
    protected Integer syncAccessToken(Object... aObjs) {

        String postAccessTokenUrl=(String)aObjs[0];
        // The confirmation URL is the token URL plus "_result", e.g. .../token becomes
        // .../token_result.
        String postAccessTokenResultUrl=postAccessTokenUrl + "_result";

        SharedPreferences pref = (SharedPreferences)aObjs[1];

        // Localにaccess_tokenがあればそっちを使う
        // あとexportedフラグをチェックする
        UInfoSingleton singleton = UInfoSingleton.getInstance();
        String accessToken = pref.getString("access_token", "");
        boolean accessTokenExported = pref.getBoolean("access_token_exported", false);

        // Any stored value whose length is not exactly 50, including the empty default, counts as
        // missing.
        if (accessToken == null || accessToken.length() != 50) {
            SharedPreferences.Editor editor = pref.edit();

            // トークンが取得できていなければ外部に保存されているファイルからトークン読み込み
            String extAccessToken = SaveAccessTokenToExternal.readAccessToken();
            if (extAccessToken != null && extAccessToken.length() == 50) {
                // アクセストークンがファイルから読み込めたらそれを使う
                editor.putString("access_token", extAccessToken);
                editor.commit();
                singleton.setAccessToken(extAccessToken);
            } else {
                // SD にも存在しなければ自分でとってくる
                DefaultHttpClient objHttpClient = null;
                HttpParams objHttpParam = null;
                ArrayList param = new ArrayList();
                String capturedHTML = "";

                // Only URLs containing this substring trigger the fetch; otherwise no token is set
                // and nothing is saved.
                if (postAccessTokenUrl.indexOf("native.api.example") != -1) {

                    objHttpClient = new DefaultHttpClient();
                    objHttpParam = AccessUtils.makeHttpParams(objHttpClient);
                    capturedHTML = Util.httpPost(param, objHttpParam, objHttpClient, postAccessTokenUrl );
                    // The response body itself is the token; it must not be "NG" and must be 50
                    // characters long. The same empty parameter list is sent to both URLs.
                    if(!capturedHTML.equals("NG") && capturedHTML.length() == 50) {
                        objHttpClient = new DefaultHttpClient();
                        objHttpParam = AccessUtils.makeHttpParams(objHttpClient);
                        String resultHTML = Util.httpPost(param, objHttpParam, objHttpClient, postAccessTokenResultUrl );
                        // The token is saved and published only after the confirmation post
                        // answers "OK"; any other answer discards it, so the next run fetches
                        // again.
                        if(!resultHTML.equals("OK")) {
                            Log.v("NG", "Access Token Result Post NG");
                        }
                        else {
                            Log.v("OK", "Access Token Result Post OK");
                            editor.putString("access_token", capturedHTML);
                            if (SaveAccessTokenToExternal.writeAccessToken(capturedHTML)) {
                                accessTokenExported = true;
                                editor.putBoolean("access_token_exported", accessTokenExported);
                            }
                            editor.commit();
                            singleton.setAccessToken(capturedHTML);
                        }
                    }
                    else {
                        Log.v("NG", "Access Token Post NG:" + capturedHTML);
                    }
                }
            }
        }
        else {
            singleton.setAccessToken(accessToken);
            // LocalのアクセストークンをSDに出力していないなら出力
            if (!accessTokenExported && SaveAccessTokenToExternal.writeAccessToken(accessToken)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("access_token_exported", true);
                editor.commit();
            }
        }

        return null;
    }
}
