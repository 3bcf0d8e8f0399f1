/*
 * Reads this app's versionName from the PackageManager, returning "0" when the package lookup
 * throws NameNotFoundException.
 */
package jp.co.brisarex.android.libs;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionReader {
	
	public static String getAppVersion(Context aContext) {
		PackageManager pm = aContext.getPackageManager();

		String versionName = "0";

		try {
		    versionName = pm.getPackageInfo(aContext.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    // 取得できない場合は"0"を返す
		}
		return versionName;
	}
}
