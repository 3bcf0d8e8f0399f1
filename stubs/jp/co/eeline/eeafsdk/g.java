/* Stand-in for the eeline EEAF SDK: logs each call and returns. */
package jp.co.eeline.eeafsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class g {
	private static final String TAG = "eeline";

	/** Session start. */
	public static void a(Activity activity) {
		Log.d(TAG, "a(" + activity + ")");
	}

	/** Conversion. */
	public static void a(Context context, String conversionId, String userId) {
		Log.d(TAG, "a(" + context + ", " + conversionId + ", " + userId + ")");
	}

	/** Purchase. */
	public static void a(Context context, String eventId, String userId, int price) {
		Log.d(TAG, "a(" + context + ", " + eventId + ", " + userId + ", " + price + ")");
	}
}
