package jp.co.misarel.kimisaki;

import android.content.DialogInterface;

class PurchaseConfirmClickListener implements DialogInterface.OnClickListener {

	final MainWebViewActivity activity;

	private final String purchaseType;
	private final String productId;
	private final String orderId;
	private final String receipt;
	private final String signature;
	private final String developerPayload;

	PurchaseConfirmClickListener(MainWebViewActivity activity, String purchaseType,
			String productId, String orderId, String receipt, String signature,
			String developerPayload) {
		super();
		this.activity = activity;
		this.purchaseType = purchaseType;
		this.productId = productId;
		this.orderId = orderId;
		this.receipt = receipt;
		this.signature = signature;
		this.developerPayload = developerPayload;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if("0".equals(purchaseType)) {
			PurchaseTaskFactoryImpl.getInstance()
			.createConfirmConnectionTask((MainWebViewActivity) this.activity.mActivity, productId,
					orderId, receipt, purchaseType, developerPayload, signature).execute();
		}else {
			PurchaseTaskFactoryImpl.getInstance()
			.createAddCoinTask((MainWebViewActivity) this.activity.mActivity, "0",productId,
					orderId, receipt, purchaseType, developerPayload, signature).execute();

		}
	}
}
