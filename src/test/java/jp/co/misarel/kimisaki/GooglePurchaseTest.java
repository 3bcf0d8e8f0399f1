/*
 * Drives the Google Play purchase flow end to end against the test game server, the billing
 * service double and the app's purchase database. It also exports helpers that the Amazon tests
 * reuse. The cases are: a cancel, a paid purchase, coins refused for history id 999, a row kept
 * under "0" being resent, and unconsumed store purchases found at recovery. Also covered are a
 * store dropping a purchase mid-flow, an unreachable server, and bad replies to the history
 * request.
 */
package jp.co.misarel.kimisaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import example.server.GameServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.libs.AccountingDbHelper;
import jp.co.brisarex.android.libs.PurchaseRecord;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class GooglePurchaseTest extends AppTestBase {

	/**
	 * The trailing 120 reappears as the amount in the log lines the paid test checks.
	 */
	static final String SKU = "jp.co.misarel.kimisaki.coin.120";
	static final String COIN_LINK = "http://app.example/purchase/add_coin?cointype=" + SKU;

	/**
	 * The history id serves as the developer payload and as the token suffix. Example: "42" gives
	 * purchaseToken "token-42" and developerPayload "42". The order id and purchase time are
	 * fixed.
	 */
	static String purchaseJson(String historyId) {
		return "{\"orderId\":\"GPA.1234\",\"productId\":\"" + SKU + "\",\"purchaseTime\":1700000000000,"
				+ "\"purchaseToken\":\"token-" + historyId + "\",\"developerPayload\":\"" + historyId + "\"}";
	}

	@SuppressWarnings("unchecked")
	static List<PurchaseRecord> rows(MainWebViewActivity activity) {
		// Reads rows through the app's own helper and closes the database each time. A null load
		// becomes an empty list so size checks need no null test.
		AccountingDbHelper helper = new AccountingDbHelper(activity);
		SQLiteDatabase db = helper.getReadableDatabase();
		List<PurchaseRecord> rows = helper.loadPurchases(db);
		db.close();
		return rows == null ? new ArrayList<PurchaseRecord>() : rows;
	}

	static String lastPost(String path) {
		List<String> requests = GameServer.requests();
		// Scans newest first. The space after the path stops one path from matching a longer path
		// that shares its prefix. Returns null if no such POST was made.
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).startsWith("POST " + path + " ")) {
				return requests.get(i);
			}
		}
		return null;
	}

	static String dialogMessage() {
		// Message of the latest alert dialog, or null if none was shown. String.valueOf turns a
		// null message into "null".
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The history id request, made while the loading view shows, gets the reply; the view is hidden after. */
	static void replyToHistoryRequest(MainWebViewActivity activity, String reply) throws Exception {
		activity.setLoading(true);
		// Calls the protected onPostExecute by reflection with the given reply, so no request
		// reaches the server. The other task arguments are blanks.
		MethodUtils.invokeMethod(PurchaseTaskFactoryImpl.getInstance().createConfirmConnectionTask(activity, SKU, "", "", "", "", ""),
				true, "onPostExecute", reply);
		// Whatever the reply, the loading view must end up hidden.
		assertEquals(View.GONE, activity.mLoadingView.getVisibility());
	}

	/** Taps the coin link and waits for the store's purchase screen; returns the history id handed out. */
	private static String startPurchase(MainWebViewActivity activity) throws Exception {
		Host.tapLink(activity, COIN_LINK);
		// The purchase screen counts as open once an activity was started for result. Only then is
		// the history id read.
		Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return activity.mHistoryId;
	}

	@Test
	public void aCancelledPurchaseIsCancelledOnTheServerAndItsRowDeleted() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		String historyId = startPurchase(activity);
		// The row already exists, keyed by the history id, while the store screen is open.
		assertEquals(historyId, rows(activity).get(0).getAddHistoryId());

		// No paid purchase is queued with the store, so the screen's result takes the cancel path.
		Host.runStartedActivityForResult(activity);
		Host.await(() -> rows(activity).isEmpty());
		assertEquals("POST /api/purchase/cancel historyId=" + historyId, lastPost("/api/purchase/cancel"));
		// After a cancel, the activity's history id is reset to an empty string.
		assertEquals("", activity.mHistoryId);
	}

	@Test
	public void aPaidPurchaseIsConsumedAndItsCoinsAdded() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		String historyId = startPurchase(activity);
		// The developer payload equals the history id, which ties the store purchase to the row.
		InAppBillingService.putPaidPurchase(purchaseJson(historyId), "sig-" + historyId);

		Host.runStartedActivityForResult(activity);
		String finish = "http://app.example/purchase/finish?historyId=" + historyId;
		// Success shows as the finish page being loaded for this history id.
		Host.await(() -> finish.equals(shadowOf(activity.mWv).getLastLoadedUrl()));
		assertTrue(rows(activity).isEmpty());
		// An empty store list proves the purchase was consumed.
		assertTrue(InAppBillingService.getPurchases("").getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
		// The raw purchase JSON is posted URL-encoded as signedData.
		assertTrue(lastPost("/api/purchase/add_coin").contains("signedData=" + URLEncoder.encode(purchaseJson(historyId), "UTF-8")));
		// Two log tags record the sale: one with the SKU, 120, JPY and 1, the other ending with 4,
		// the saved uuid and 120.
		assertEquals("a(" + SKU + ", 120, JPY, 1)", ShadowLog.getLogsForTag("PartyTrack").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("eeline").get(ShadowLog.getLogsForTag("eeline").size() - 1).msg.endsWith(", 4, "
				+ Host.prefs().getString("uuid", "") + ", 120)"));
	}

	@Test
	public void refusedCoinsKeepTheRowAndTheTopPageResendsItsSignedDataAndSignature() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		String historyId = startPurchase(activity);
		// The payload "999" differs from the history id handed out, and the server refuses coins
		// for it.
		InAppBillingService.putPaidPurchase(purchaseJson("999"), "sig-999");
		Host.runStartedActivityForResult(activity);
		Host.await(() -> activity.getString(R.string.dialog_txt_purchase_failure).equals(dialogMessage()));
		// The kept row is the last one, because the abandoned history id's row is still there.
		PurchaseRecord kept = rows(activity).get(rows(activity).size() - 1);
		assertEquals("999", kept.getAddHistoryId());
		assertEquals(purchaseJson("999"), kept.getSignedData());
		assertEquals("sig-999", kept.getSignature());

		// Loading the top page asks to resend and also cancels the abandoned row, leaving one.
		Host.loadPage(activity, "http://app.example");
		Host.await(() -> activity.getString(R.string.dialog_message_purchase_confirm).equals(dialogMessage()));
		// The incomplete row of the abandoned history id is cancelled.
		Host.await(() -> rows(activity).size() == 1);
		assertEquals("POST /api/purchase/cancel historyId=" + historyId, lastPost("/api/purchase/cancel"));

		// Accepting resends with state 0 and history 999, with the stored signed data and
		// signature at the end of the body.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(() -> lastPost("/api/purchase/add_coin").contains("purchaseState=0&historyId=999&"));
		assertTrue(lastPost("/api/purchase/add_coin").endsWith("&signedData=" + URLEncoder.encode(purchaseJson("999"), "UTF-8")
				+ "&signature=sig-999"));
	}

	@Test
	public void aRowKeptUnderZeroIsResentUnderANewHistoryId() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		AccountingDbHelper helper = new AccountingDbHelper(activity);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Seeds a row whose add history id is "0", the state a refused add leaves, so the page
		// load offers to resend it.
		helper.insertPurchase(db, "0", SKU, "2023-11-14 22:13:20", "GPA.1234", purchaseJson("7"), "sig-7");
		db.close();

		Host.loadPage(activity, "http://app.example/mypage");
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(() -> rows(activity).isEmpty());
		String post = lastPost("/api/purchase/add_coin");
		// The resend gets a new history id from the server. The stored time text is form-encoded,
		// with a space becoming "+" and ":" becoming "%3A".
		assertTrue(post.contains("&purchaseTime=2023-11-14+22%3A13%3A20&purchaseState=0&historyId="));
		assertTrue(post.endsWith("&signedData=" + URLEncoder.encode(purchaseJson("7"), "UTF-8") + "&signature=sig-7"));
		assertTrue(shadowOf(activity.mWv).getLastLoadedUrl().startsWith("http://app.example/purchase/finish?historyId="));
	}

	@Test
	public void unconsumedPurchasesFoundAtRecoveryAreRecordedConsumedAndSent() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		// A paid purchase sits in the store with no matching row in the app.
		InAppBillingService.putPaidPurchase(purchaseJson("42"), "sig-42");
		Host.loadPage(activity, "http://app.example");
		// The top page load finds it in the store inventory and asks before doing anything.
		Host.await(() -> activity.getString(R.string.purchase_desc_1).equals(dialogMessage()));

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(() -> lastPost("/api/purchase/add_coin") != null);
		// The payload "42" is used as the history id.
		assertTrue(lastPost("/api/purchase/add_coin").contains("historyId=42&"));
		assertTrue(InAppBillingService.getPurchases("").getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void aRecordedPurchaseThatCannotBeConsumedKeepsItsSignedDataAndSignature() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		InAppBillingService.putPaidPurchase(purchaseJson("42"), "sig-42");
		Host.loadPage(activity, "http://app.example");
		Host.await(() -> activity.getString(R.string.purchase_desc_1).equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The store drops the purchase before it is consumed, so no coins are sent and the row stays.
		InAppBillingService.reset();
		// The row written before consuming stays, keeping the store's JSON and signature, because
		// no coins were sent.
		Host.await(() -> !rows(activity).isEmpty());
		assertEquals(purchaseJson("42"), rows(activity).get(0).getSignedData());
		assertEquals("sig-42", rows(activity).get(0).getSignature());
	}

	@Test
	public void withoutTheServerTheCoinLinkShowsTheRefreshFailure() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		GameServer.stop();
		try {
			Host.tapLink(activity, COIN_LINK);
			// Without the server, the flow stops at the refresh-failure dialog before any row is
			// written.
			Host.await(() -> activity.getString(R.string.dialog_txt_purchase_failure_reflesh).equals(dialogMessage()));
			assertEquals(android.view.View.GONE, activity.mLoadingView.getVisibility());
			assertTrue(rows(activity).isEmpty());
		} finally {
			GameServer.start();
		}
	}

	@Test
	public void historyRepliesOtherThanACodeZeroHideTheLoadingViewAndShowAFailure() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		// On Google Play, the reply "1,5" shows the refresh failure, while an empty reply shows
		// the connection failure.
		replyToHistoryRequest(activity, "1,5");
		assertEquals(activity.getString(R.string.dialog_txt_purchase_failure_reflesh), dialogMessage());
		replyToHistoryRequest(activity, "");
		assertEquals(activity.getString(R.string.dialog_txt_connection_failure), dialogMessage());
	}
}
