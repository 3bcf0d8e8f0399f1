/*
 * A device counts as using the Amazon store only when its manufacturer equals Amazon, ignoring
 * case.
 */
package jp.co.misarel.kimisaki;

import android.os.Build;

/**
 * 課金ストアの判定.
 */
public class PurchasingUtils {

	/**
	 * @return Amazonの端末ならtrue
	 */
	public static boolean isAmazonStore() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
