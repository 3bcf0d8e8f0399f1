/*
 * Immutable pair of a billing response code and a message. Only a code equal to
 * PurchaseHelper.BILLING_RESPONSE_RESULT_OK counts as success. Every other code counts as failure,
 * including this package's negative helper codes.
 */
package jp.co.brisarex.android.billing;

/**
 * 課金処理の結果. 0が成功です。
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == PurchaseHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
