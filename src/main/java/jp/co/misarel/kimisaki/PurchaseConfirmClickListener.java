/*
 * Holds the details of one purchase and, when its dialog button is pressed, starts a server task
 * chosen by historyId. The fields are fixed at construction, so the click always sends the values
 * captured when the dialog was built.
 */
package jp.co.misarel.kimisaki;

import android.content.DialogInterface;

class PurchaseConfirmClickListener implements DialogInterface.OnClickListener {

	final MainWebViewActivity activity;

	private final String historyId;
	private final String productId;
	private final String purchaseTime;
	private final String orderId;
	private final String signature;
	private final String signedData;

	PurchaseConfirmClickListener(MainWebViewActivity activity, String historyId,
			String productId, String purchaseTime, String orderId, String signature,
			String signedData) {
		super();
		this.activity = activity;
		this.historyId = historyId;
		this.productId = productId;
		this.purchaseTime = purchaseTime;
		this.orderId = orderId;
		this.signature = signature;
		this.signedData = signedData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A historyId of exactly "0" starts a confirm connection task. Any other value, including
		// null, starts an add coin task with "0" as its second argument, and both calls pass the
		// remaining values in the same order.
		if("0".equals(historyId)) {
			PurchaseTaskFactoryImpl.getInstance()
			.createConfirmConnectionTask(this.activity, productId,
					purchaseTime, orderId, historyId, signedData, signature).execute();
		}else {
			PurchaseTaskFactoryImpl.getInstance()
			.createAddCoinTask(this.activity, "0",productId,
					purchaseTime, orderId, historyId, signedData, signature).execute();

		}
	}
}
