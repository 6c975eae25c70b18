// Stand-in for Amazon in-app purchasing (billing): the position in the purchase history.
package com.amazon.inapp.purchasing;

public class Offset {
	private final String value;

	public Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
