package jp.co.brisarex.android.billing;

/** 購入フローが終わったときのリスナ. */
public interface PurchaseFinishedListener {
	/**
	 * Called by handleActivityResult. A purchase object is passed only when the returned purchase
	 * data parsed.
	 */
	void onPurchaseFinished(IabResult result, PurchaseInfo purchase);
}
