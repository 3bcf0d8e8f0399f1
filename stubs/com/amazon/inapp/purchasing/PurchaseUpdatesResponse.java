/* Stand-in for the Amazon In-App Purchasing v1 SDK: result of a purchase updates request. */
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
	private final String requestId;
	private final String userId;
	private final Offset offset;

	public PurchaseUpdatesResponse(String requestId, String userId, Offset offset) {
		this.requestId = requestId;
		this.userId = userId;
		this.offset = offset;
	}

	@Override
	public String toString() {
		return "PurchaseUpdatesResponse(" + requestId + ", " + userId + ", " + offset + ")";
	}
}
