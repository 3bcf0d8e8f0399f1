/*
 * Handles an Amazon in-app purchase response on a background thread, then clears the loading state
 * of the observer's activity on the UI thread. processResponses first compares the response's user
 * id with the stored Amazon user id. If they differ, it stores the new id and requests purchase
 * updates from that user's saved offset. For a successful consumable purchase it reads the
 * activity's mHistoryId by reflection and starts an add-coin task with the SKU, the current time
 * and the purchase token. The task's result is true only when the request status is SUCCESSFUL.
 */
package jp.co.misarel.kimisaki.amazon;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.misarel.kimisaki.PurchaseTaskFactoryImpl;
import jp.co.misarel.kimisaki.libs.UInfoSingleton;

import org.apache.commons.lang3.reflect.FieldUtils;

class AmazonPurchaseTask extends
		AsyncTask<PurchaseResponse, Void, Boolean> {

	/**
	 * Supplies baseActivity, which is used for preferences, reflection and the loading indicator.
	 */
	final ASPurchasingObserver observer;

	AmazonPurchaseTask(ASPurchasingObserver observer) {
		super();
		this.observer = observer;
	}

	@Override
	protected Boolean doInBackground(PurchaseResponse... params) {
		return processResponses(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finishPurchase(result);
	}

	protected Boolean processResponses(PurchaseResponse... params) {
		Boolean bRet = false;

		// Only the first response is read, so execute must be given at least one.
		PurchaseResponse response = params[0];
		UInfoSingleton uInfo = UInfoSingleton.getInstance();
		String currentUserId = uInfo.getAmazonUserId();
		if (!response.getUserId().equals(currentUserId)) {
			String newUserId = response.getUserId();
			uInfo.setAmazonUserId(newUserId, observer.baseActivity);
			// The offset comes from a preferences file named after the new user id, key "offset";
			// a user with no saved offset starts from Offset.BEGINNING and so gets the full update
			// history.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(observer.baseActivity.getSharedPreferences(newUserId, Context.MODE_PRIVATE).getString("offset",
					Offset.BEGINNING.toString())));
		}

		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			bRet = true;
			Receipt receipt = response.getReceipt();
			switch (receipt.getItemType()) {
			case CONSUMABLE: {
				try {
					// forceAccess true lets the private field be read; if this throws, no add-coin
					// task starts but bRet stays true.
					String historyId = (String) FieldUtils.readField(observer.baseActivity, "mHistoryId", true);
					String sku = receipt.getSku();
					// Formats the device's current local time, giving a 19-character string such
					// as the pattern shows.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					String purchaseTime = simpleDateFormat.format(date);
					String purchaseToken = receipt.getPurchaseToken();
					// Passes "0", the SKU, the time, the purchase token and the history id, with
					// null for the two final arguments.
					PurchaseTaskFactoryImpl.getInstance()
							.createAddCoinTask(observer.baseActivity, "0", sku, purchaseTime, purchaseToken,
			                        historyId, null, null).execute();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
			case ENTITLED: {
				break;
			}
			case SUBSCRIPTION: {
				break;
			}
			default:
				break;
			}

			// Runs for every successful response, whatever the item type.
			observer.printReceipt(response.getReceipt());
			break;
		case FAILED:
			break;
		case INVALID_SKU:
			break;
		default:
			break;
		}

		return bRet;
	}

	/**
	 * The result is only passed on to super; the loading indicator is cleared in every case.
	 */
	protected void finishPurchase(Boolean result) {
		super.onPostExecute(result);
		observer.baseActivity.setLoading(false);
	}
}
