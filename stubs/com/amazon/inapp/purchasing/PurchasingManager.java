// Stand-in for Amazon in-app purchasing (billing): a request is logged with its offset and given an
// id; the store answers unpaid, so no response follows.
package com.amazon.inapp.purchasing;

import android.util.Log;

import java.util.UUID;

public class PurchasingManager {
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		String requestId = UUID.randomUUID().toString();
		Log.i("PurchasingManager", "initiatePurchaseUpdatesRequest " + offset + " " + requestId);
		return requestId;
	}
}
