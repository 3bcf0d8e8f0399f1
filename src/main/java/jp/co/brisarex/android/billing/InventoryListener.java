package jp.co.brisarex.android.billing;

/** 在庫照合が終わったときのリスナ. */
public interface InventoryListener {
	/**
	 * Receives the result and a non-null inventory from queryInventoryAsync, on the main thread.
	 */
	void onQueryInventoryFinished(IabResult result, Inventory inv);
}
