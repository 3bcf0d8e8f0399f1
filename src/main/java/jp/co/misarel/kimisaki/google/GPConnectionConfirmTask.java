/*
 * Checks with the server before a Google Play purchase by posting only the product id to the
 * connection URL. A usable reply is "code,historyId"; the history id is written to the activity's
 * mHistoryId whatever the code is. With code "0" and an old history id of "0", it points the
 * stored row at the new history id and runs the add-coin task again with the saved purchase
 * details. With code "0" and any other old history id, it inserts a row holding the new history id
 * and launches the purchase flow. A reply without a comma shows the connection-failure dialog,
 * while "ERR001" or any other code shows the refresh-failure dialog.
 */
package jp.co.misarel.kimisaki.google;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.billing.PurchaseFinishedListener;
import jp.co.brisarex.android.billing.PurchaseHelper;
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

public class GPConnectionConfirmTask extends AsyncTask<Void, Void, String> {
    /** The message used by log. */
    private String TAG = "# ConnectionConfirm.";

    /** Instance of the current Activity. */
    private MainWebViewActivity mActivity = null;

    /** Helper that launches the purchase flow. */
    private PurchaseHelper mIabHelper = null;

    /** Listener called when a purchase finishes. */
    private PurchaseFinishedListener mPurchaseFinishedListener = null;

    /** The request code used to launch purchase flow. */
    static final int RC_REQUEST = 10001;

    /** The product id purchased. */
    private String mConnectProductId = "";

    /** The purchase time. */
    private String mConnectPurchaseTime = "";

    /** The order id. */
    private String mConnectOrderId = "";

    /** Unique ID to identify the purchase. */
    private String mConnectHistoryId = "";

    /** Unique ID to identify the old purchase. */
    private String mConnectOldHistoryId = "";

    /** Data forming the signature. */
    private String mConnectSignedData = "";

    /** Signature of the signed data. */
    private String mConnectSignature = "";

    /**
     * Constructor.
     *
     * @param activity  : Instance of the current Activity.
     */

    public GPConnectionConfirmTask(MainWebViewActivity activity,
                                   String productId,
                                   String purchaseTime,
    							   String orderId,
                                   String oldHistoryId,
    							   String signedData,
    							   String signature) {
        mActivity = activity;
        // The helper and listener are taken from the activity when the task is built and are used
        // only on the purchase path.
        mIabHelper = activity.getIabHelper();
        mPurchaseFinishedListener = activity.getPurchaseFinishedListener();
        mConnectProductId = productId;
        mConnectPurchaseTime = purchaseTime;
    	mConnectOrderId = orderId;
    	mConnectOldHistoryId = oldHistoryId;
    	mConnectSignedData = signedData;
    	mConnectSignature = signature;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        NoOpHandler.ignore(TAG, "doInBackground Start");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the product id is sent; the other details are kept for the add-coin path.
        params.add(new BasicNameValuePair("productId", mConnectProductId));

        DefaultHttpClient httpClient = new DefaultHttpClient();
        return Util.httpPost(params, AccessUtils.makeHttpParams(httpClient), httpClient,
                mActivity.getString(R.string.url_connection));
    }

    @Override
    protected void onPostExecute(String result) {
        // "ERR001" is checked first because it holds no comma and would otherwise get the
        // connection-failure dialog.
        if(!"ERR001".equals(result)) {
        	// A reply without a history id, such as "1", is refused.
        	if(result.indexOf(",") == -1) {
        		Log.e(TAG + "DoLoginTask",  "送信値不正");
        		try {
        			LinearLayout linearLayout = (LinearLayout) FieldUtils.readField(mActivity, "mLoadingView", true);
        			linearLayout.setVisibility(View.GONE);
        			mActivity.dialogShow(mActivity.getString(R.string.dialog_txt_purchase_title), mActivity.getString(R.string.dialog_txt_connection_failure));
                    return;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
        	}

            // "0,abc" splits to ["0", "abc"] and any extra parts are ignored; "0," splits to one
            // element, so none of the branches below run.
            String[] ret = result.split(",");
            if (ret.length > 1) {
            	String errCode = ret[0];
                mConnectHistoryId = ret[1];
                try {
					// Stored even when the code is not "0".
					FieldUtils.writeField(mActivity, "mHistoryId", mConnectHistoryId, true);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
        		if ("0".equals(errCode)) {
        			NoOpHandler.ignore(TAG, "historyId = " + mConnectHistoryId);

        			//DBで管理しているIDがクリアされているかチェック
        			if ("0".equals(mConnectOldHistoryId)) {
        				//クリアされてない場合、再度コイン付与
        				AccountingDbHelper dbHelper = new AccountingDbHelper(mActivity);
        				SQLiteDatabase db = dbHelper.getWritableDatabase();
        				// The logs treat a return of 1 as success; the add-coin task below runs
        				// either way.
        				int upd = dbHelper.updateAddHistoryId (db, mConnectHistoryId, mConnectProductId);
        				if( 1 == upd ) {
        					NoOpHandler.ignore(TAG, "更新成功");
        				} else {
        					NoOpHandler.ignore(TAG, "更新失敗");
        				}
        				if( null != db && db.isOpen() ){
        					db.close();
        				}
            			// Re-sends the saved purchase with purchase state "0" under the new
            			// history id.
            			PurchaseTaskFactoryImpl.getInstance().createAddCoinTask(mActivity, "0", mConnectProductId, mConnectPurchaseTime, mConnectOrderId, mConnectHistoryId, mConnectSignedData, mConnectSignature).execute();
        			} else {
        				//クリアされている場合、購入処理開始
        				//DBへID保存
        				AccountingDbHelper dbHelper = new AccountingDbHelper(mActivity);
        				SQLiteDatabase db = dbHelper.getWritableDatabase();
        				// The row holds only the history id; GPAddCoinTask later fills its other
        				// columns by updating on that id.
        				dbHelper.insertPurchase(db, mConnectHistoryId, "", "", "", "", "");
        				if( null != db && db.isOpen() ){
        					db.close();
        				}

                        //購入処理呼び出し
        				// The history id is passed to launchPurchaseFlow as its extra info string.
                        mIabHelper.launchPurchaseFlow(mActivity, mConnectProductId,
        				        RC_REQUEST,  mPurchaseFinishedListener, mConnectHistoryId);
        			}
        		} else {
        			// Code "1" and any other code hide the loading view and show the refresh-failure dialog.
        			mActivity.setLoading(false);
        			mActivity.dialogShow(mActivity.getString(R.string.dialog_txt_purchase_title), mActivity.getString(R.string.dialog_txt_purchase_failure_reflesh));
        		}
        	}
        } else {
            // Network error: hides the loading view and shows the refresh-failure dialog, as a
            // non-"0" code does.
            Log.e(TAG + "DoLoginTask",  "ネットワークエラー");
            try {
            	LinearLayout linearLayout = (LinearLayout) FieldUtils.readField(mActivity, "mLoadingView", true);
                linearLayout.setVisibility(View.GONE);
                mActivity.dialogShow(mActivity.getString(R.string.dialog_txt_purchase_title), mActivity.getString(R.string.dialog_txt_purchase_failure_reflesh));
            } catch (IllegalAccessException e) {
            	e.printStackTrace();
            }
        }
    }
}
