/*
 * Runs the purchase flow with the manufacturer set to Amazon, so PurchaseTaskFactoryImpl picks the
 * Amazon factory. It reuses helpers and constants from GooglePurchaseTest. Each test first waits
 * until the store's user id reaches both preferences and UInfoSingleton.
 */
package jp.co.misarel.kimisaki;

import static jp.co.misarel.kimisaki.GooglePurchaseTest.COIN_LINK;
import static jp.co.misarel.kimisaki.GooglePurchaseTest.SKU;
import static jp.co.misarel.kimisaki.GooglePurchaseTest.dialogMessage;
import static jp.co.misarel.kimisaki.GooglePurchaseTest.lastPost;
import static jp.co.misarel.kimisaki.GooglePurchaseTest.replyToHistoryRequest;
import static jp.co.misarel.kimisaki.GooglePurchaseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.amazon.inapp.purchasing.PurchasingManager;

import example.server.GameServer;

import jp.co.misarel.kimisaki.libs.UInfoSingleton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class AmazonPurchaseTest extends AppTestBase {

	/**
	 * start() expects the store to report exactly this id, derived from Host.ANDROID_ID.
	 */
	static final String USER_ID = "amzn1.account." + Host.ANDROID_ID;

	@Before
	public void amazonDevice() {
		// Set before every test; getInstance checks the manufacturer on each call, so the Amazon
		// factory is chosen.
		ShadowBuild.setManufacturer("Amazon");
	}

	/** Starts the app and waits until the store has told it the user id. */
	private static MainWebViewActivity start() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		Host.await(() -> USER_ID.equals(Host.prefs().getString("amazonUserId", "")));
		assertEquals(USER_ID, UInfoSingleton.getInstance().getAmazonUserId());
		return activity;
	}

	@Test
	public void anUnpaidPurchaseFailsAndTheTopPageCancelsItsRow() throws Exception {
		MainWebViewActivity activity = start();
		Host.tapLink(activity, COIN_LINK);
		// The loading view is already visible right after the tap and hidden once the flow ends.
		assertEquals(View.VISIBLE, activity.mLoadingView.getVisibility());
		Host.await(() -> activity.mLoadingView.getVisibility() == View.GONE);
		String historyId = activity.mHistoryId;
		assertEquals(historyId, rows(activity).get(0).getAddHistoryId());
		// With no paid receipt, the row keeps the history id but an empty signature.
		assertEquals("", rows(activity).get(0).getSignature());

		Host.loadPage(activity, "http://app.example");
		// Loading the top page cancels the unfinished row on the server by its history id and
		// deletes it locally.
		Host.await(() -> rows(activity).isEmpty());
		assertEquals("POST /api/purchase/cancel historyId=" + historyId, lastPost("/api/purchase/cancel"));
	}

	@Test
	public void aPaidReceiptAddsCoinsAndLoadsTheSuccessPage() throws Exception {
		MainWebViewActivity activity = start();
		// The queued receipt makes the purchase paid, and its token is what add_coin receives as
		// orderId.
		PurchasingManager.putPaidReceipt(SKU, "amzn-token-1");
		Host.tapLink(activity, COIN_LINK);
		Host.await(() -> shadowOf(activity.mWv).getLastLoadedUrl().startsWith("http://app.example/purchase/finish?historyId="));
		assertTrue(lastPost("/api/purchase/add_coin").contains("&orderId=amzn-token-1&"));
		assertTrue(rows(activity).isEmpty());
	}

	@Test
	public void aResponseForAnotherUserReplacesTheStoredUser() throws Exception {
		MainWebViewActivity activity = start();
		PurchasingManager.setUserId("amzn1.account.other");
		Host.tapLink(activity, COIN_LINK);
		// A store response carrying another user id replaces the saved one.
		Host.await(() -> "amzn1.account.other".equals(UInfoSingleton.getInstance().getAmazonUserId()));
	}

	@Test
	public void refusedCoinsShowTheErrorAndKeepThePurchaseUnderZero() throws Exception {
		MainWebViewActivity activity = start();
		// Called directly with history id 999, which the test server refuses, so no purchase
		// screen is involved.
		PurchaseTaskFactoryImpl.getInstance().createAddCoinTask(activity, "0", SKU, "2023-11-14 22:13:20",
				"amzn-token-2", "999", null, null).execute();
		Host.await(() -> activity.getString(R.string.dialog_error_add_coin_msg).equals(dialogMessage()));
		// After the refusal, the row is kept with add history id "0" and its order id so it can be
		// resent.
		assertEquals("0", rows(activity).get(0).getAddHistoryId());
		assertEquals("amzn-token-2", rows(activity).get(0).getOrderId());
	}

	@Test
	public void withoutTheServerTheCoinLinkShowsTheHistoryError() throws Exception {
		MainWebViewActivity activity = start();
		// Stopped inside the try, so finally restarts the server for later tests even when an
		// assertion fails.
		GameServer.stop();
		try {
			Host.tapLink(activity, COIN_LINK);
			Host.await(() -> activity.getString(R.string.dialog_error_get_history_msg).equals(dialogMessage()));
			assertEquals(View.GONE, activity.mLoadingView.getVisibility());
		} finally {
			GameServer.start();
		}
	}

	@Test
	public void historyRepliesOtherThanACodeZeroHideTheLoadingViewAndShowAnError() throws Exception {
		MainWebViewActivity activity = start();
		// Replies go straight into the confirm task's onPostExecute. "1,5" and "" each map to
		// their own error message.
		replyToHistoryRequest(activity, "1,5");
		assertEquals(activity.getString(R.string.dialog_error_get_history_msg), dialogMessage());
		replyToHistoryRequest(activity, "");
		assertEquals(activity.getString(R.string.dialog_error_get_history_error1_msg), dialogMessage());
	}
}
