/*
 * Asks the server in the background to cancel the purchase record for one history id. On a "0"
 * reply it deletes that row from the local purchase table and clears the activity's mHistoryId
 * field. The loading view is hidden for every reply before the status is checked, and replies "1"
 * and "ERR001" only log.
 */
package jp.co.misarel.kimisaki.amazon;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import org.apache.http.params.HttpParams;

public class ASCancelCoinTask extends AsyncTask<Void, Void, String>{

	private String TAG = "# CancelCoin.";
	private MainWebViewActivity mActivity = null;

	private String mCancelHistoryId = "";

	public ASCancelCoinTask(
			MainWebViewActivity activity,
			String cancelHistoryId) {
		this.mActivity = activity;
		this.mCancelHistoryId = cancelHistoryId;
	}

	@Override
	protected String doInBackground(Void... params) {
		NoOpHandler.ignore(TAG, "doInBackground Start");

		// HTTP通信
		// 送信パラメータ
		List<NameValuePair> params1 = new ArrayList<NameValuePair>();
		// The history id is the only field sent, and it goes to the URL_cancel_confirm resource
		// string.
		params1.add(new BasicNameValuePair("historyId",mCancelHistoryId));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = AccessUtils.makeHttpParams(httpClient);
		// レスポンス文字列
		return Util.httpPost(params1, httpParams, httpClient, mActivity.getString(R.string.URL_cancel_confirm));
	}

	@Override
	protected void onPostExecute(String result) {
		NoOpHandler.ignore(TAG + "onPostExecute", "result = " + result);

		// ローディング非表示
		try {
			// All of onPostExecute sits in one try, so if this reflective read throws
			// IllegalAccessException, the delete and the field clearing are skipped as well.
			LinearLayout load = (LinearLayout) FieldUtils.readField(mActivity,"mLoadingView", true);
			load.setVisibility(LinearLayout.GONE);

			// トランザクションステータスコード
			if("0".equals(result)) {
				//ローカルDBから削除
				AccountingDbHelper helper = new AccountingDbHelper(mActivity);
				SQLiteDatabase db = helper.getWritableDatabase();
				// The delete uses the same history id that was sent to the server.
				helper.deletePurchase(db, mCancelHistoryId);
				if(db != null && db.isOpen()){
					db.close();
				}

				// Access to the private field is forced, and it is cleared only after the database
				// handle is closed.
				FieldUtils.writeField(mActivity,"mHistoryId", "", true);		// 取得したhistoryIdクリア

				// 削除成功
				NoOpHandler.ignore(TAG+ "onPostExecute()", "HistoryIdの削除成功");
			}
			else if("1".equals(result)) {
				// 削除失敗
				NoOpHandler.ignore(TAG+ "onPostExecute()", "historyIdの削除失敗");
			}
			else if("ERR001".equals(result)) {
				// ネットワークエラー
				NoOpHandler.ignore(TAG+ "onPostExecute()", "historyIdの削除失敗");
			}

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
