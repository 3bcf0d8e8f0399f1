/*
 * On a successful consume, sends the purchase to the store-specific add-coin task with purchase
 * state "0". A failed consume sends nothing.
 */
package jp.co.misarel.kimisaki;

import java.sql.Date;
import java.text.SimpleDateFormat;

import jp.co.brisarex.android.billing.ConsumeFinishedListener;
import jp.co.brisarex.android.billing.IabResult;
import jp.co.brisarex.android.billing.PurchaseInfo;

/** 消費完了のリスナ. 消費できた購入をコイン付与に送ります。 */
class PurchaseCallback implements ConsumeFinishedListener {
	final MainWebViewActivity activity;

	PurchaseCallback(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onConsumeFinished(PurchaseInfo purchase, IabResult result) {
		if (result.isSuccess()) {
			// Formats in the device's default time zone, so the server receives local time text
			// rather than the epoch millis.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The developer payload fills the historyId slot of createAddCoinTask, and the raw
			// JSON and signature fill signedData and signature.
			PurchaseTaskFactoryImpl.getInstance()
			.createAddCoinTask(activity, "0", purchase.getSku(),
					format.format(new Date(purchase.getPurchaseTime())), purchase.getOrderId(),
					purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature()).execute();
		}
	}
}
