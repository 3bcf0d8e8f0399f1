/*
 * Asks the server to cancel the purchase with a given history id and, on reply "0", deletes that
 * purchase's local database row and clears the activity's mHistoryId. The request runs in
 * doInBackground; onPostExecute hides the loading view for every reply before checking the result.
 * Replies "1", "ERR001" or anything else leave the database and mHistoryId unchanged.
 */
package jp.co.misarel.kimisaki.google;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.AccountingDbHelper;
import jp.co.brisarex.android.libs.NoOpHandler;
import jp.co.misarel.kimisaki.MainWebViewActivity;
import jp.co.misarel.kimisaki.R;
import jp.co.misarel.kimisaki.libs.Util;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GPCancelCoinTask extends AsyncTask<Void, Void, String> {
	/** The message used by log. */
	private String TAG = "# CancelCoin.";

	/** Instance of the current Activity. */
	private MainWebViewActivity mActivity = null;

	/** Unique ID to identify the purchase. */
	private String mCancelHistoryId = "";

	/**
	 * Constructor.
	 * 
	 * @param activity  : Instance of the current Activity.
	 */

	public GPCancelCoinTask(MainWebViewActivity activity, String historyId) {
		// The history id is the only value sent to the server.
		mActivity = activity;
		mCancelHistoryId = historyId;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		NoOpHandler.ignore(TAG, "doInBackground Start");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("historyId", mCancelHistoryId));
		
        DefaultHttpClient httpClient = new DefaultHttpClient();
		return Util.httpPost(params, AccessUtils.makeHttpParams(httpClient), httpClient,
				mActivity.getString(R.string.url_cancel_coin));
	}

	@Override
	protected void onPostExecute(String result) {
		NoOpHandler.ignore(TAG + "onPostExecute", "result = " + result);

		try {
			// Hidden first, so every reply, successful or not, ends the loading state.
			LinearLayout linearLayout = (LinearLayout) FieldUtils.readField(mActivity, "mLoadingView", true);
			linearLayout.setVisibility(View.GONE);
			if ("0".equals(result)) {
				AccountingDbHelper dbHelper = new AccountingDbHelper(mActivity);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Removes only the row keyed by this history id.
				dbHelper.deletePurchase(db, mCancelHistoryId);
				if (null != db && db.isOpen()) {
					db.close();
				}
				// Cleared after the row is deleted, so the activity no longer refers to the
				// cancelled purchase.
				FieldUtils.writeField(mActivity, "mHistoryId", "", true);
				NoOpHandler.ignore(TAG + "onPostExecute()", "HistoryIdの削除成功");
				
			} else if("1".equals(result)) {
				NoOpHandler.ignore(TAG + "onPostExecute()", "historyIdの削除失敗");
			} else if("ERR001".equals(result)) {
				NoOpHandler.ignore(TAG + "onPostExecute()", "historyIdの削除失敗");
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
