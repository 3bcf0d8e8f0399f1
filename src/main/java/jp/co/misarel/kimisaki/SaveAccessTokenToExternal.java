/*
 * Keeps the access token as UTF-8 text in one fixed file under external storage. Reading gives
 * null when the file is absent or unreadable; writing creates the parent folder first and reports
 * failure as false.
 */
package jp.co.misarel.kimisaki;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * アクセストークンを外部ストレージのファイルに保存します。アプリを入れ直しても残ります。
 */
public class SaveAccessTokenToExternal {

	private static File getTokenFile() {
		return new File(Environment.getExternalStorageDirectory(), "Kimisaki/access_token");
	}

	/**
	 * @return 保存されたトークン。なければnull
	 */
	public static String readAccessToken() {
		File file = getTokenFile();
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized from the file length and filled by a single read. A read of -1
			// on an empty file becomes an empty string through Math.max.
			byte[] buff = new byte[(int) file.length()];
			int len = in.read(buff);
			in.close();
			return new String(buff, 0, Math.max(len, 0), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 書き込めたらtrue
	 */
	public static boolean writeAccessToken(String accessToken) {
		File file = getTokenFile();
		// The mkdirs result is ignored; if the folder cannot be made, the IOException below
		// reports it.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(accessToken.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void deleteAccessToken() {
		// The delete result is ignored, so a missing file is not an error.
		getTokenFile().delete();
	}
}
