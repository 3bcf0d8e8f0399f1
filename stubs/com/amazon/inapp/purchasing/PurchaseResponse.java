/* Stand-in for the Amazon In-App Purchasing v1 SDK: result of a purchase request. */
package com.amazon.inapp.purchasing;

/**
 * Unlike the Amazon SDK class, which also has getRequestId, this one keeps the request id only for
 * toString.
 */
public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String requestId;
	private final String userId;
	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	@Override
	public String toString() {
		return "PurchaseResponse(" + requestId + ", " + userId + ", " + status + ")";
	}
}
