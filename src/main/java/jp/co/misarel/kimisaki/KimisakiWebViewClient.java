/*
 * Routes every navigation in the game WebView. Each URL is either handled natively (mailer, coin
 * purchase, external apps, reward offerwall, installed app bonus, LINE) or loaded explicitly. Page
 * start and finish switch the activity's loading state. Page start also flushes pending purchases
 * on the top page or my page, and page finish picks background music. Title bar buttons are
 * detached on tutorial and prologue URLs and reattached elsewhere, with all state kept in the
 * shared activity.
 */
package jp.co.misarel.kimisaki;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.brisarex.android.libs.AccessTokenSyncTask;
import jp.co.brisarex.android.libs.UrlTextDecoder;
import jp.co.misarel.kimisaki.libs.UInfoSingleton;
import jp.co.misarel.kimisaki.libs.Util;

import net.gree.reward.sdk.GreeAdsReward;

class KimisakiWebViewClient extends WebViewClient {
	// GREE Ads Reward のメディアID
	private static final int GREE_MEDIA_ID = 0;

	final MainWebViewActivity activity;

	/**
	 * コンストラクタ。
	 *
	 */
	public KimisakiWebViewClient(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * 指定したURLのページ用のBGMを再生します。
	 *
	 * @param url
	 */
	private void playBgmForUrl(String url) {
		// The checks run in order, so a quest match wins over a mission match. For example,
		// ".../missions/show?id=3" plays "mission", but ".../event_quest/show?x=1" plays "main"
		// because that pattern must be an exact suffix.
		String bgm = "main";
		if (url.indexOf("/quests/show") != -1
				|| url.endsWith("/event_quest/show")
				|| url.indexOf("/tutorial?show=true&status=quest") != -1) {
			bgm = "quest";
		} else if (url.indexOf("/missions/show") != -1
				|| url.indexOf("/tutorial?status=mission_before") != -1) {
			bgm = "mission";
		}
		activity.playBgmByName(bgm);
	}

	/**
	 * URLがチュートリアルまたはプロローグの場合に、タイトルバーの戻る、ヘルプ、設定ボタンのクリックを無効にして、 タイトルバーボタンの表示をグレーアウトします。
	 *
	 * @param url
	 */
	private void disableTutorialButtons(String url) {
		if (url.indexOf(MainWebViewActivity.TUTORIAL_URL) != -1 ||
				url.indexOf(MainWebViewActivity.PROLOGUE_URL) != -1) {
			// A null listener makes the button ignore clicks while it stays visible, dimmed by the
			// lower alpha.
			activity.mBackBtn.setOnClickListener(null);
			activity.mBackBtn.setAlpha(126);
			activity.mHelpBtn.setOnClickListener(null);
			activity.mHelpBtn.setAlpha(126);
			activity.mSettingBtn.setOnClickListener(null);
			activity.mSettingBtn.setAlpha(126);

			// チュートリアルの終わりを計測
			if (url.indexOf(MainWebViewActivity.TUTORIAL_FINISH_URL) != -1) {

				// 計測を送信
				activity.sendConversion("1");
				PurchaseTaskFactoryImpl.getInstance()
				.activityTutorialFinish(activity);
			}
		}
	}

	/**
	 * URLがチュートリアルまたはプロローグでない場合に、タイトルバーの戻る、ヘルプ、設定ボタンのクリックを有効にして、 タイトルバーボタンの表示を活性化します。
	 *
	 * @param url
	 */
	private void restoreNavigationButtons(String url) {
		// This condition is the exact negation of the one in disableTutorialButtons, so for any
		// URL exactly one of the two methods changes the buttons.
		if (url.indexOf(MainWebViewActivity.TUTORIAL_URL) == -1 && url.indexOf(MainWebViewActivity.PROLOGUE_URL) == -1) {
			activity.mBackBtn.setOnClickListener(activity.mBackBtnListener);
			activity.mBackBtn.setAlpha(255);
			activity.mHelpBtn.setOnClickListener(activity.mHelpBtnListener);
			activity.mHelpBtn.setAlpha(255);
			activity.mSettingBtn.setOnClickListener(activity.mSettingBtnListener);
			activity.mSettingBtn.setAlpha(255);
		}
	}

	/**
	 * URLのホストがアプリのホストかを返します。
	 *
	 * @param url
	 * @return
	 */
	private static boolean isAppHost(String url) {
		// Hosts are compared case-insensitively with TOP_URL's host. A URL without a host, such as
		// a mailto link, returns false.
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(MainWebViewActivity.TOP_URL).getHost());
	}

	/**
	 * 指定したパッケージ名のアプリケーションがインストールされているかを返します。
	 *
	 * @param packageName
	 * @return
	 */
	public boolean isAppInstalled(String packageName) {
		// Only packages that expose a launcher activity are found, so an installed app without a
		// launcher entry counts as not installed.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		for (ResolveInfo st : activity.getPackageManager()
				.queryIntentActivities(intent, 0)) {
			if(st.activityInfo.packageName.equals(packageName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.setLoading(false);
		playBgmForUrl(url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Pending purchases are flushed only when the URL ends with the my page or top URL. The
		// local task is used for the Amazon store and flushPurchaseTask otherwise.
		activity.setLoading(true);

		//★★★★★課金処理★★★★★//
		if (url.endsWith(MainWebViewActivity.MYPAGE_URL)||
				url.endsWith(MainWebViewActivity.TOP_URL)) {

			if(PurchasingUtils.isAmazonStore()) {
				//アマゾン処理
				activity.flushLocalPurchaseTask();
			}else {
				//Android処理
				activity.flushPurchaseTask();
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Any load error, whatever its code, shows the no network message and then steps back one
		// page if history allows.
		activity.dialogShow(null, activity.getString(R.string.err_no_net));
		if (activity.mWv.canGoBack()) {
			activity.mWv.goBack();
		}
	}

	/**
	 * Always returns true, so the WebView never navigates on its own and unhandled URLs are loaded
	 * explicitly at the end. The loading view is shown first and hidden again by the branches that
	 * open another app or the offerwall.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		//ローディングを表示
		activity.mLoadingView.setVisibility(View.VISIBLE);

		// チュートリアル中はタイトルバーのボタンを無効にします。
		disableTutorialButtons(url);
		restoreNavigationButtons(url);

		//設定を同期
		String prefKey = "Pref" + activity.getString(R.string.activity_name);
		// An access token sync runs on every intercepted URL before any branch, using the
		// preferences file named "Pref" plus the activity_name string.
		SharedPreferences pref = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		AccessTokenSyncTask accessTokenSyncTask = new AccessTokenSyncTask();
		accessTokenSyncTask.execute(activity.getString(R.string.target_domain), pref);

		//メーラーを起動
		if(activity.startMailer(url)) {
			return true;
		}

		//コイン追加
		if (url.contains("purchase/add_coin?cointype=")) {

			//公開鍵設定
			activity.PublicKeySet();

			//ポップアップ作成
			String productId = url.substring(url.indexOf("purchase/add_coin?cointype="));
			// Everything after the marker becomes the product id, so
			// ".../purchase/add_coin?cointype=coin100" yields "coin100". Any further query
			// parameters stay attached.
			productId = productId.replace("purchase/add_coin?cointype=", "");
			PurchaseTaskFactoryImpl.getInstance()
			.createConfirmConnectionTask(activity, productId, "",
					"", "", "", "").execute();

		} else if (url.startsWith("https://twitter.com/") ||
				url.indexOf("play.google.com") != -1 ){
			//外部アプリで開く
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
			activity.mLoadingView.setVisibility(View.GONE);

		} else if (url.indexOf("rewards/gree_start") != -1) {

			GreeAdsReward.showOfferwall(
					activity.getApplicationContext(),
					GREE_MEDIA_ID,
					UInfoSingleton.getInstance().getUniqueId());
			activity.mLoadingView.setVisibility(View.GONE);

		} else {

			if (url.contains("installed_apps/receive_bonus")) {
				String packageName;
				try {
					// The package name is the decoded text after the first "=", so
					// "...receive_bonus?pkg=com.example.app" gives "com.example.app". A URL
					// without "=" throws, which is caught and leaves null, and that shows the
					// dialog.
					String[] split = url.split("=");
					packageName = UrlTextDecoder.decodeUrlText(split[1]);
				} catch (Exception e) {
					e.printStackTrace();
					packageName = null;
				}
				if (packageName == null || !isAppInstalled(packageName)) {
					activity.dialogShow(null,
							"\u5bfe\u8c61\u30a2\u30d7\u30ea\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
					activity.mLoadingView.setVisibility(View.GONE);

					return true;
				}
			}

			// LINEかどうかを判定
			if (url.startsWith(MainWebViewActivity.LINE_URL)) {

				// Android版インストールならアプリ起動、しなければストアへ
				if (isAppInstalled("jp.naver.line.android")) {
					String lineId = url.substring(url.indexOf(MainWebViewActivity.LINE_URL));
					lineId = lineId.replace(MainWebViewActivity.LINE_URL, "");
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("line://" + lineId));
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android"));
					activity.startActivity(intent);
				}

				activity.mLoadingView.setVisibility(View.GONE);

			} else {

				// Default extra headers go only to the app's own host, so other sites receive a
				// plain request.
				if (isAppHost(url)) {
					view.loadUrl(url, Util.createDefaultExtraHeaders());
				} else {
					view.loadUrl(url);
				}

			}
		}

		return true;
	}
}
