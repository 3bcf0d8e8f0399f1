/*
 * Requests a history id for a product from the server, then either continues a purchase already
 * stored locally or starts a new Amazon purchase. The reply is read as "code,historyId". "ERR001"
 * or a reply with no comma ends in an error dialog. With code "0", oldHistoryId decides the next
 * step: "0" attaches the new id to the stored row for the product and chains an add-coin task with
 * the saved receipt data, while any other value inserts an empty row for the id and calls
 * PurchasingManager.initiatePurchaseRequest.
 */
package jp.co.misarel.kimisaki.amazon;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.AccountingDbHelper;
import jp.co.brisarex.android.libs.NoOpHandler;
import jp.co.misarel.kimisaki.MainWebViewActivity;
import jp.co.misarel.kimisaki.PurchaseTaskFactoryImpl;
import jp.co.misarel.kimisaki.R;
import jp.co.misarel.kimisaki.libs.Util;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class ASConnectionConfirmTask extends
		AsyncTask<Void, Void, String> {

	private String TAG = "# ConnectionConfirm.";
	private MainWebViewActivity mActivity = null;

	private String mConnectProductId = "";
	private String mConnectPurchaseTime = "";
	private String mConnectOrderId = "";
	private String mConnectHistoryId = "";
	/**
	 * mConnectHistoryId starts empty and is filled from the reply; mConnectOldHistoryId only
	 * selects the branch and is never sent.
	 */
	private String mConnectOldHistoryId = "";
	private String mConnectSignedData = "";
	private String mConnectSignature = "";

	public ASConnectionConfirmTask(
			MainWebViewActivity activity,
			String productId,
			String purchaseTime,
			String orderId,
			String oldHistoryId,
			String signedData,
			String signature) {
		this.mActivity = activity;
		this.mConnectProductId = productId;
		this.mConnectPurchaseTime = purchaseTime;
		this.mConnectOrderId = orderId;
		this.mConnectOldHistoryId = oldHistoryId;
		this.mConnectSignedData = signedData;
		this.mConnectSignature = signature;
	}

	@Override
	protected String doInBackground(Void... params) {
		NoOpHandler.ignore(TAG, "doInBackground Start");

		// HTTP通信
		// 送信パラメータ
		List<NameValuePair> params1 = new ArrayList<NameValuePair>();
		// Only productId is sent; the other constructor values are kept for the add-coin task
		// chained after a successful reply.
		params1.add(new BasicNameValuePair("productId",mConnectProductId));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = AccessUtils.makeHttpParams(httpClient);
		// レスポンス文字列
		return Util.httpPost(params1, httpParams, httpClient, mActivity.getString(R.string.URL_historyId));
	}

	@Override
	protected void onPostExecute(String result) {
		// "ERR001" is checked before any parsing because it also has no comma, and this branch
		// shows dialog_error_get_history_msg instead of the error1 message used below.
		if("ERR001".equals(result)) {
			// 送信確認失敗
			Log.e(TAG + "DoLoginTask", "ネットワークエラー");
			try {
				LinearLayout loadingLayout = (LinearLayout) FieldUtils.readField(mActivity,"mLoadingView", true);
				loadingLayout.setVisibility(LinearLayout.GONE);
				mActivity.dialogShow(
						mActivity.getString(R.string.dialog_error_title),
						mActivity.getString(R.string.dialog_error_get_history_msg));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		else {
			// A reply without a historyId, such as "1", is refused.
			if(result.indexOf(",") == -1) {
				Log.e(TAG + "DoLoginTask", "送信値不正");
				try {
					LinearLayout loadingLayout = (LinearLayout) FieldUtils.readField(mActivity,"mLoadingView", true);
					loadingLayout.setVisibility(LinearLayout.GONE);
					// 送信確認失敗
					mActivity.dialogShow(
							mActivity.getString(R.string.dialog_error_title),
							mActivity.getString(R.string.dialog_error_get_history_error1_msg));
					return;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			// For example, "0,456" splits into code "0" and history id "456", and ",456" gives an
			// empty code that takes the failure branch. "0," splits into one element because
			// trailing empty strings are dropped, so neither branch below runs.
			String resHistory[] = result.split(",");
			if(resHistory.length > 1) {
				String result_code = resHistory[0];
				mConnectHistoryId = resHistory[1];
				// 取得したhistoryIdをフィールド変数に保存
				try {
					// The id is stored on the activity before the code is checked, so it is set
					// even when the code reports failure.
					FieldUtils.writeField(mActivity, "mHistoryId", mConnectHistoryId, true);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// 送信成功
				if("0".equals(result_code)) {
					NoOpHandler.ignore(TAG, "historyId = " + mConnectHistoryId);

					if("0".equals(mConnectOldHistoryId)){
						// 取得したhistoryIdをローカルDBに保存
						AccountingDbHelper helper = new AccountingDbHelper(mActivity);
				    	SQLiteDatabase db = helper.getWritableDatabase();
				    	// updateAddHistoryId gets the new id and the product id; a count of 1 is
				    	// logged as success and anything else as failure, and the add-coin task
				    	// starts either way.
				    	int update = helper.updateAddHistoryId(
				    			db, mConnectHistoryId, mConnectProductId);
				    	if(update == 1){
				    		NoOpHandler.ignore(TAG,"更新成功");
				    	}else{
				    		NoOpHandler.ignore(TAG,"更新失敗");
				    	}
						if(db != null && db.isOpen()){
							db.close();
						}

						// The chained task gets purchase state "0" and the newly received history
						// id, together with the receipt values passed to this task's constructor.
						PurchaseTaskFactoryImpl.getInstance().createAddCoinTask(
								mActivity, "0", mConnectProductId, mConnectPurchaseTime,
								mConnectOrderId, mConnectHistoryId, mConnectSignedData, mConnectSignature).execute();
					}
					else{
						//ローカルDBに取得したhistoryIdを格納
						AccountingDbHelper helper = new AccountingDbHelper(mActivity);
						SQLiteDatabase db = helper.getWritableDatabase();
						// The row holds only the history id, with empty product, time, order,
						// signed data and signature, and it is written before the Amazon purchase
						// request starts.
						helper.insertPurchase(db, mConnectHistoryId, "", "", "", "", "");
						if(db != null && db.isOpen()){
							db.close();
						}

						PurchasingManager.initiatePurchaseRequest(mConnectProductId);
					}
				}
				// 送信失敗
				else {
						// Code "1" and any other code hide the loading view and show the dialog.
						mActivity.setLoading(false);
						// Unlike the earlier error branches, this one hides the loading view
						// through setLoading(false) rather than through the mLoadingView field.
						mActivity.dialogShow(
								mActivity.getString(R.string.dialog_error_title),
								mActivity.getString(R.string.dialog_error_get_history_msg));
				}
			}
		}
	}
}
