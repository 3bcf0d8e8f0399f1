/*
 * Both factories are built once at class load. Each call picks one from the current manufacturer
 * check, so tests that change Build.MANUFACTURER get the other factory.
 */
package jp.co.misarel.kimisaki;

import jp.co.misarel.kimisaki.amazon.ASPurchaseTaskFactory;
import jp.co.misarel.kimisaki.google.GPPurchaseTaskFactory;

/**
 * 端末のストアに合ったファクトリを返します。
 */
public class PurchaseTaskFactoryImpl {

	private static final PurchaseTaskFactory AMAZON = new ASPurchaseTaskFactory();
	private static final PurchaseTaskFactory GOOGLE = new GPPurchaseTaskFactory();

	public static PurchaseTaskFactory getInstance() {
		return PurchasingUtils.isAmazonStore() ? AMAZON : GOOGLE;
	}
}
