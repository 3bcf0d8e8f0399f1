/*
 * Posts a Google Play purchase's details to the add-coin URL on a background thread, then
 * reconciles a local purchase database and the activity's UI from the reply. Replies "1" and
 * "ERR001" keep the purchase in the database: the row matching the history id is updated, or a new
 * row is inserted when none matched. Both then hide the loading view and show the purchase-failure
 * dialog. Reply "0" deletes the row, passes the point value from the product id to the two
 * reporting calls, clears the activity's mHistoryId and loads the coin-finish page. Any other
 * reply changes nothing.
 */
package jp.co.misarel.kimisaki.google;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.AccountingDbHelper;
import jp.co.brisarex.android.libs.NoOpHandler;
import jp.co.eeline.eeafsdk.g;
import jp.co.misarel.kimisaki.MainWebViewActivity;
import jp.co.misarel.kimisaki.R;
import jp.co.misarel.kimisaki.libs.Util;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GPAddCoinTask extends AsyncTask<Void, Void, String> {
	/** The message used by log. */
	private String TAG = "# AddCoin.";

	/** Instance of the current Activity. */
	private MainWebViewActivity mActivity = null;

	/** The product id purchased. */
	private String mAddCoinProductId = "";

	/** The purchase state of the order. */
	private String mAddCoinPurchaseState = "";

	/** The purchase time. */
	private String mAddCoinPurchaseTime = "";

	/** The order id. */
	private String mAddCoinOrderId = "";

	/** Unique ID to identify the purchase. */
	private String mAddCoinHistoryId = "";

	/** Data forming the signature. */
	private String mSignedData = "";

	/** Signature of the signed data. */
	private String mSignature = "";

	/**
	 * Stores every argument as given; doInBackground sends them unchanged as form fields.
	 */
	public GPAddCoinTask(MainWebViewActivity activity,
						 String purchaseState,
						 String productId,
						 String purchaseTime,
						 String orderId,
						 String historyId,
						 String signedData,
						 String signature) {
		mActivity = activity;
		mAddCoinPurchaseState = purchaseState;
		mAddCoinProductId = productId;
		mAddCoinPurchaseTime = purchaseTime;
		mAddCoinOrderId = orderId;
		mAddCoinHistoryId = historyId;
		mSignedData = signedData;
		mSignature = signature;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		NoOpHandler.ignore(TAG, "doInBackground Start");

		NoOpHandler.ignore(TAG + "onPostExecute", "mProductId=" + mAddCoinProductId);
		NoOpHandler.ignore(TAG + "onPostExecute", "mOrderId=" + mAddCoinOrderId);
		NoOpHandler.ignore(TAG + "onPostExecute", "mPurchaseTime=" + mAddCoinPurchaseTime);
		NoOpHandler.ignore(TAG + "onPostExecute", "mHistoryId=" + mAddCoinHistoryId);
		NoOpHandler.ignore(TAG + "onPostExecute", "mSignedData=" + mSignedData);
		NoOpHandler.ignore(TAG + "onPostExecute", "mSignature=" + mSignature);

		// Seven form fields go to the server; the names must match what the add-coin URL expects.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("productId", mAddCoinProductId));
        params.add(new BasicNameValuePair("orderId", mAddCoinOrderId));
        params.add(new BasicNameValuePair("purchaseTime", mAddCoinPurchaseTime));
        params.add(new BasicNameValuePair("purchaseState", mAddCoinPurchaseState));
        params.add(new BasicNameValuePair("historyId", mAddCoinHistoryId));
        params.add(new BasicNameValuePair("signedData", mSignedData));
        params.add(new BasicNameValuePair("signature", mSignature));
		
        DefaultHttpClient httpClient = new DefaultHttpClient();
		// Whatever string Util.httpPost returns becomes the result passed to onPostExecute.
		return Util.httpPost(params, AccessUtils.makeHttpParams(httpClient), httpClient,
				mActivity.getString(R.string.url_addcoin));
	}

	@Override
	protected void onPostExecute(String result) {
		NoOpHandler.ignore(TAG + "onPostExecute", "result = " + result);

		// Both a refusal and a network error keep the purchase stored locally, unlike "0", which
		// deletes it.
		if ("1".equals(result) || "ERR001".equals(result)) {
			//DB更新
			AccountingDbHelper dbHelper = new AccountingDbHelper(mActivity);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Matches on the history id and returns the number of rows changed.
			int ups = dbHelper.updatePurchase(db,
					mAddCoinHistoryId,
					mAddCoinProductId,
					mAddCoinPurchaseTime,
					mAddCoinOrderId,
					mSignedData,
					mSignature);
			// No row had this history id, so a new one is inserted with "0" in the history id
			// slot; "0" is the same value GPConnectionConfirmTask checks for in its old history
			// id.
			if(0 == ups){
				//存在しない場合、新規登録
				dbHelper.insertPurchase(db,
						"0",
						mAddCoinProductId,
						mAddCoinPurchaseTime,
						mAddCoinOrderId,
						mSignedData,
						mSignature);
			}
			//DB閉じる
			if (null != db && db.isOpen()) {
				// The database is closed only if it is still open.
				db.close();
			}
		}

		if("0".equals(result)) {
			NoOpHandler.ignore(TAG + "onPostExecute", "ポイント付与完了");

			// DBの中のIDデータ削除
			AccountingDbHelper dbHelper = new AccountingDbHelper(mActivity);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The server accepted the grant, so the pending row for this history id is removed.
			dbHelper.deletePurchase(db, mAddCoinHistoryId);
			if (null != db && db.isOpen()) {
				db.close();
			}

			// EEFAサービスに送信をよびだす
			// The point value is the last dot-separated part of the product id, so "a.b.120" gives
			// 120. Integer.valueOf throws NumberFormatException if that part is not a number.
			String productIdParts[] = mAddCoinProductId.split("\\.");
			String pointId = productIdParts[productIdParts.length - 1];

			//Partytrack解析
			it.partytrack.sdk.a_2.a(mAddCoinProductId, Integer.valueOf(pointId), "JPY", 1);
			
			// Reads the id from a preferences file named "Pref" plus the app name; a missing
			// "uuid" yields "".
			SharedPreferences prefs = mActivity.getSharedPreferences("Pref"+mActivity.getString(R.string.app_name),
					MainWebViewActivity.MODE_PRIVATE);
			String eefaId = prefs.getString("uuid", "");
			
			// EEFA IAP送信
			g.a(mActivity, "4", eefaId, Integer.valueOf(pointId));

			//コイン処理完了JS呼び出し
			try {
				// mHistoryId is cleared before the finish page loads; if either reflection call
				// throws, the page is not loaded.
				FieldUtils.writeField(mActivity, "mHistoryId", "", true);
				WebView wv = (WebView) FieldUtils.readField(mActivity, "mWv", true);
				// For history id "h1" the page loaded is the finish URL plus "?historyId=h1", sent
				// with the default extra headers from Util.
				wv.loadUrl(mActivity.getString(R.string.url_coin_finish) + "?historyId=" + mAddCoinHistoryId, Util.createDefaultExtraHeaders());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	
		} else if("1".equals(result)) {
			NoOpHandler.ignore(TAG + "onPostExecute", "ポイント付与失敗");
			try {
				// The loading view is a private field of the activity, reached by reflection
				// before the failure dialog is shown.
				LinearLayout linearLayout = (LinearLayout) FieldUtils.readField(mActivity, "mLoadingView", true);
				linearLayout.setVisibility(View.GONE);
				mActivity.dialogShow(mActivity.getString(R.string.dialog_txt_purchase_title), mActivity.getString(R.string.dialog_txt_purchase_failure));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else if("ERR001".equals(result)) {
			NoOpHandler.ignore(TAG + "onPostExecute", "ネットワークエラー");
			try {
				// A network error gets the same UI as a refused grant.
				LinearLayout linearLayout = (LinearLayout) FieldUtils.readField(mActivity, "mLoadingView", true);
				linearLayout.setVisibility(View.GONE);
				mActivity.dialogShow(mActivity.getString(R.string.dialog_txt_purchase_title), mActivity.getString(R.string.dialog_txt_purchase_failure));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
