/*
 * Collects the purchases parsed by queryInventoryAsync. Adding is package-private, and readers
 * always get a fresh copy of the list.
 */
package jp.co.brisarex.android.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * ストアが持っている未消費の購入.
 */
public class Inventory {

	private final List<PurchaseInfo> mPurchases = new ArrayList<PurchaseInfo>();

	void addPurchase(PurchaseInfo purchase) {
		mPurchases.add(purchase);
	}

	public List<PurchaseInfo> getAllPurchases() {
		return new ArrayList<PurchaseInfo>(mPurchases);
	}
}
