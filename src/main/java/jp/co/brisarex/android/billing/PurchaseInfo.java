/*
 * Parses one store purchase JSON into fields. The raw JSON and the signature are kept exactly as
 * received, so they can be forwarded later alongside the parsed values.
 */
package jp.co.brisarex.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一件の購入. ストアの購入JSONと署名から作ります。
 */
public class PurchaseInfo {

	private final String mSku;
	private final String mOrderId;
	private final long mPurchaseTime;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public PurchaseInfo(String jsonPurchaseInfo, String signature) throws JSONException {
		// Only unparsable text throws. Missing keys do not, because optString yields an empty
		// string and optLong yields 0.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mOrderId = o.optString("orderId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/**
	 * Package-private, so only the billing package, namely consumeAsync, reads the token.
	 */
	String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
