/* Stand-in for the Amazon In-App Purchasing v1 SDK: position in the purchase updates stream. */
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String s) {
		if (s == null || "BEGINNING".equals(s)) {
			return BEGINNING;
		}
		return new Offset(s);
	}

	@Override
	public String toString() {
		return value;
	}
}
