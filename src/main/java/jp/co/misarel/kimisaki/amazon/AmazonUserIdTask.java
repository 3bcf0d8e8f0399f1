/*
 * Stores the Amazon user id from a successful GetUserIdResponse, off the UI thread, both in
 * UInfoSingleton and in the app's SharedPreferences; a failed request only logs.
 */
package jp.co.misarel.kimisaki.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;

import jp.co.misarel.kimisaki.R;
import jp.co.misarel.kimisaki.libs.UInfoSingleton;

class AmazonUserIdTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
	final ASPurchasingObserver observer;

	AmazonUserIdTask(ASPurchasingObserver observer) {
		this.observer = observer;
	}

	@Override protected Boolean doInBackground(GetUserIdResponse... responses) {

		// Only the first response passed to execute is read.
		final GetUserIdResponse getUserIdResponse = responses[0];
		if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			final String newUserId = getUserIdResponse.getUserId();
			// ユーザIDをシングルトンクラスのメンバ変数に保持させる
			UInfoSingleton.getInstance().setAmazonUserId(newUserId, observer.baseActivity);
			// ユーザIDをpreferencesに保存する
			SharedPreferences pref = observer.baseActivity.getSharedPreferences(
					"Pref" +observer.baseActivity.getString(R.string.get_uni_id),
					Context.MODE_PRIVATE);
			// The preference file name is "Pref" plus the get_uni_id string resource, and the key
			// is "amazonUserId"; commit blocks until the write is done, which here happens on the
			// background thread.
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("amazonUserId", newUserId);
			edit.commit();
			return true;
		}else {
			Log.v("Amazon-IAP", "onGetUserIdResponse: Unable to get user ID.");
			return false;
		}
	}
}
