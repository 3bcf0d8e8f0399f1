/*
 * Supplies this app's string resource ids for the salt and random-hash values that AppConstant
 * asks for.
 */
package jp.co.misarel.kimisaki.libs;

import jp.co.brisarex.android.config.AppConstant;
import jp.co.misarel.kimisaki.R;

/**
 * このアプリの定数.
 */
public class Constant implements AppConstant {

	@Override
	public int getSecuritySalt() {
		return R.string.security_salt;
	}

	@Override
	public int getRandomWithHash() {
		return R.string.random_with_hash;
	}
}
