/*
 * Callback that PurchaseHelper.consumeAsync invokes on the main thread after each consume attempt.
 */
package jp.co.brisarex.android.billing;

/** 消費が終わったときのリスナ. */
public interface ConsumeFinishedListener {
	void onConsumeFinished(PurchaseInfo purchase, IabResult result);
}
