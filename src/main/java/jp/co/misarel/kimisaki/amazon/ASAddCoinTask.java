/*
 * Sends one purchase's details to the add-coin server endpoint in the background, then updates the
 * local purchase table and the activity's screen from the reply. doInBackground packs the seven
 * constructor values into a form POST. onPostExecute runs on the UI thread and reads the reply as
 * a status string. Replies "1" and "ERR001" keep the purchase in the local table and show an error
 * dialog, while "0" deletes the local row, clears the activity's stored history id and opens the
 * success page; any other reply, including null, only logs.
 */
package jp.co.misarel.kimisaki.amazon;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.webkit.WebView;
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

/**
 * 購入確認のためのタスククラス
 *
 */
public class ASAddCoinTask extends AsyncTask<Void, Void, String> {

	private String TAG = "# AddCoin.";
	private MainWebViewActivity mActivity = null;

	private String mAddCoinProductId = "";
	private String mAddCoinPurchaseState = "";
	private String mAddCoinPurchaseTime = "";
	private String mAddCoinOrderId = "";
	private String mAddCoinHistoryId = "";
	private String mSignedData = "";
	private String mSignature = "";

	/**
	 * Every argument is stored as given and none is checked, so an empty string is sent to the
	 * server as an empty form value.
	 */
	public ASAddCoinTask(
			MainWebViewActivity activity,
			String purchaseState,
			String productId,
			String purchaseTime,
			String orderId,
			String historyId,
			String signedData,
			String signature) {
		this.mActivity = activity;
		this.mAddCoinPurchaseState = purchaseState;
		this.mAddCoinProductId = productId;
		this.mAddCoinPurchaseTime = purchaseTime;
		this.mAddCoinOrderId = orderId;
		this.mAddCoinHistoryId = historyId;
		this.mSignedData = signedData;
		this.mSignature = signature;
	}

	@Override
	protected String doInBackground(Void... args) {
		NoOpHandler.ignore(TAG, "doInBackground Start");
		NoOpHandler.ignore(TAG + "onPostExecute", "mProductId=" + mAddCoinProductId);
		NoOpHandler.ignore(TAG + "onPostExecute", "mOrderId=" + mAddCoinOrderId);
		NoOpHandler.ignore(TAG + "onPostExecute", "mPurchaseTime=" + mAddCoinPurchaseTime);
		NoOpHandler.ignore(TAG + "onPostExecute", "mHistoryId=" + mAddCoinHistoryId);
		NoOpHandler.ignore(TAG + "onPostExecute", "mSignedData=" + mSignedData);
		NoOpHandler.ignore(TAG + "onPostExecute", "mSignature=" + mSignature);

		// 送信パラメータ
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The keys are the form field names the server receives, so renaming one changes the
		// request itself.
		params.add(new BasicNameValuePair("productId",mAddCoinProductId));
		params.add(new BasicNameValuePair("orderId",mAddCoinOrderId));
		params.add(new BasicNameValuePair("purchaseTime",mAddCoinPurchaseTime));
		params.add(new BasicNameValuePair("purchaseState", mAddCoinPurchaseState));
		params.add(new BasicNameValuePair("historyId", mAddCoinHistoryId));
		params.add(new BasicNameValuePair("signedData", mSignedData));
		params.add(new BasicNameValuePair("signature", mSignature));

		// A new DefaultHttpClient is built for each task, and AccessUtils.makeHttpParams derives
		// its parameters from it before Util.httpPost posts to the URL_add_coin resource string.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = AccessUtils.makeHttpParams(httpClient);
		// レスポンス文字列
		return Util.httpPost(params, httpParams, httpClient, mActivity.getString(R.string.URL_add_coin));
	}

	@Override
	protected void onPostExecute(String result) {

		NoOpHandler.ignore(TAG + "onPostExecute", "result = " + result);
		// On either failure reply the purchase stays recorded locally: the row with this history
		// id is updated first, and a new row is inserted only when the update count is 0, meaning
		// no row matched.
		if ("1".equals(result) || "ERR001".equals(result)) {
			AccountingDbHelper helper = new AccountingDbHelper(mActivity);
	    	SQLiteDatabase sql = helper.getWritableDatabase();
	    	int update = helper.updatePurchase(
						sql,
						mAddCoinHistoryId,mAddCoinProductId,mAddCoinPurchaseTime,mAddCoinOrderId,mSignedData,mSignature);
	    	if(update==0){
	    		// The inserted row gets history id "0" rather than mAddCoinHistoryId; "0" is also
	    		// the old history id value that ASConnectionConfirmTask checks to choose its path
	    		// that updates a stored row and chains this task.
	    		helper.insertPurchase(
						sql, "0", mAddCoinProductId, mAddCoinPurchaseTime, mAddCoinOrderId, mSignedData, mSignature);
	    	}
	    	// The handle is closed as soon as the writes finish; the success branch below opens
	    	// its own handle.
	    	if(sql != null && sql.isOpen()){
	    		sql.close();
	    	}
		}

		if("0".equals(result)) {
			// 送信確認成功
			NoOpHandler.ignore(TAG + "onPostExecute", "ポイント付与完了");

			// ローカルDBから購入情報削除
			AccountingDbHelper helper = new AccountingDbHelper(mActivity);
	    	SQLiteDatabase db = helper.getWritableDatabase();
			// The delete is keyed by the same history id that was sent to the server.
			helper.deletePurchase(db, mAddCoinHistoryId);
			if(db != null && db.isOpen()){
				db.close();
			}


			try {
				// Both fields are reached by name through reflection with access forced, so
				// renaming mHistoryId or mWv in MainWebViewActivity shows up only at run time.
				FieldUtils.writeField(mActivity, "mHistoryId", "", true);		// 取得したhistoryIdクリア
				WebView field = (WebView) FieldUtils.readField(mActivity,"mWv", true);
				// 成功ページへ
				String url = mActivity.getString(R.string.URL_success_page) + "?historyId=" + mAddCoinHistoryId;
				field.loadUrl(url, Util.createDefaultExtraHeaders());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
		else if("1".equals(result)) {
			// 送信確認失敗
			NoOpHandler.ignore(TAG + "onPostExecute", "ポイント付与失敗");
			try {
				LinearLayout loadingLayout = (LinearLayout) FieldUtils.readField(mActivity,"mLoadingView", true);
				loadingLayout.setVisibility(LinearLayout.GONE);
				// The loading view is hidden before the dialog; if the reflective read throws, the
				// stack trace is printed and no dialog is shown, because dialogShow comes after
				// the read.
				mActivity.dialogShow(
						mActivity.getString(R.string.dialog_error_title),
						mActivity.getString(R.string.dialog_error_add_coin_msg));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		else if("ERR001".equals(result)) {
			// ネットワークエラー
			NoOpHandler.ignore(TAG + "onPostExecute", "ネットワークエラー");
			try {
				// Same steps and the same dialog text as the "1" branch; only the logged message
				// differs.
				LinearLayout loadingLayout = (LinearLayout) FieldUtils.readField(mActivity,"mLoadingView", true);
				loadingLayout.setVisibility(LinearLayout.GONE);
				mActivity.dialogShow(
						mActivity.getString(R.string.dialog_error_title),
						mActivity.getString(R.string.dialog_error_add_coin_msg));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
