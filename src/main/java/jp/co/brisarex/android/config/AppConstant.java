package jp.co.brisarex.android.config;

/**
 * アプリごとの定数(文字列リソースのID)を返すインターフェース.
 */
public interface AppConstant {

	/** 認証情報のソルトの文字列リソースID. */
	int getSecuritySalt();

	/** 認証情報に付ける乱数ハッシュの文字列リソースID. */
	int getRandomWithHash();
}
