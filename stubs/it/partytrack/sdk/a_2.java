/* Stand-in for the Party Track SDK: logs each call and returns. */
package it.partytrack.sdk;

import android.util.Log;

public class a_2 {
	private static final String TAG = "PartyTrack";

	/** Payment. */
	public static void a(String itemName, int price, String currency, int count) {
		Log.d(TAG, "a(" + itemName + ", " + price + ", " + currency + ", " + count + ")");
	}
}
