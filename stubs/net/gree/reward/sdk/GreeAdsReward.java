/* Stand-in for the GREE Ads Reward SDK: logs each call and returns. */
package net.gree.reward.sdk;

import android.content.Context;
import android.util.Log;

public class GreeAdsReward {
	private static final String TAG = "GreeAdsReward";

	public static void sendAction(Context context, String siteId, String action, String urlScheme, String identifier) {
		Log.d(TAG, "sendAction(" + context + ", " + siteId + ", " + action + ", " + urlScheme + ", " + identifier + ")");
	}

	public static void showOfferwall(Context context, int mediaId, String identifier) {
		// No offer wall screen opens here, unlike in the SDK.
		Log.d(TAG, "showOfferwall(" + context + ", " + mediaId + ", " + identifier + ")");
	}
}
