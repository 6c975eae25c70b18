/*
 * Keeps a list of AmazonReceipt objects mirrored in the current user's SharedPreferences, which it
 * gets from the observer. The constructor loads the list at once. add and remove change the
 * in-memory list and then rewrite every entry through write. Each receipt is stored as five keys
 * suffixed with its list index, plus one ReceiptCount key, and receipts are told apart by purchase
 * token. Both read and write log the stored contents through dump.
 */
package com.galnenia.amazon.util;

import android.content.SharedPreferences;

import com.galnenia.amazon.AmazonObserver;

import java.util.ArrayList;

public class PurchaseBackup {
	private AmazonObserver observer;
	private ArrayList<AmazonReceipt> purchaseList;
	
	/**
	 * Only the count key is unsuffixed; per-receipt keys append the index, so the second receipt's
	 * SKU lives under "Sku1".
	 */
	private static final String RECEIPT_COUNT_KEY = "ReceiptCount";
	private static final String RECEIPT_ITEM_TYPE_KEY = "ItemType";
	private static final String RECEIPT_START_DATE_KEY = "StartDate";
	private static final String RECEIPT_END_DATE_KEY = "EndDate";
	private static final String RECEIPT_SKU_KEY = "Sku";
	private static final String RECEIPT_PURCHASE_TOKEN_KEY = "PurchaseToken";
	
	public PurchaseBackup(AmazonObserver observer) {
		this.observer = observer;
		read();
	}
	
	/**
	 * Reads the values back from preferences rather than from purchaseList, so the log shows what
	 * was actually stored.
	 */
	private void dump() {
		Logger.log("PurchaseBackup");
		
		SharedPreferences pref = observer.getCurrentUserSharedPreferences();
		
		int count = pref.getInt(RECEIPT_COUNT_KEY, 0);
		Logger.log("count = " + count);
		for (int i=0; i<count; ++i) {
			Logger.log("ItemType     " + i + ":" + pref.getString(RECEIPT_ITEM_TYPE_KEY + i, ""));
			Logger.log("StartDate    " + i + ":" + pref.getLong(RECEIPT_START_DATE_KEY + i, 0));
			Logger.log("EndDate      " + i + ":" + pref.getLong(RECEIPT_END_DATE_KEY + i, 0));
			Logger.log("SKU          " + i + ":" + pref.getString(RECEIPT_SKU_KEY + i, ""));
			Logger.log("PurchaseToken" + i + ":" + pref.getString(RECEIPT_PURCHASE_TOKEN_KEY + i, ""));
		}
	}
	
	private void read() {
		// A fresh list is built on every read, so a missing count key (default 0) yields an empty
		// list rather than null.
		purchaseList = new ArrayList<AmazonReceipt>();

		SharedPreferences pref = observer.getCurrentUserSharedPreferences();
		int count = pref.getInt(RECEIPT_COUNT_KEY, 0);
		// Only indices below the stored count are read, so keys left at higher indices after the
		// list shrinks are ignored.
		for (int i=0; i<count; ++i) {
			AmazonReceipt receipt = new AmazonReceipt(
					pref.getString(RECEIPT_ITEM_TYPE_KEY + i, ""),
					pref.getLong(RECEIPT_START_DATE_KEY + i, 0),
					pref.getLong(RECEIPT_END_DATE_KEY + i, 0),
					pref.getString(RECEIPT_SKU_KEY + i, ""),
					pref.getString(RECEIPT_PURCHASE_TOKEN_KEY + i, ""));
			purchaseList.add(receipt);
		}
		dump();
	}
	
	private void write() {
		if (purchaseList == null) {
			return;
		}

		SharedPreferences.Editor editor = observer.getCurrentUserSharedPreferencesEditor();
		AmazonReceipt[] receipts = getReceipts();
		if (receipts == null) {
			return;
		}
		// The count is written with the entries and committed together in one edit, keeping read
		// from walking past the written entries.
		editor.putInt(RECEIPT_COUNT_KEY, receipts.length);
		for (int i=0; i<receipts.length; ++i) {
			AmazonReceipt receipt = receipts[i];
			editor.putString(RECEIPT_ITEM_TYPE_KEY + i, receipt.getItemTypeString());
			editor.putLong(RECEIPT_START_DATE_KEY + i, receipt.getStartDateTime());
			editor.putLong(RECEIPT_END_DATE_KEY + i, receipt.getEndDateTime());
			editor.putString(RECEIPT_SKU_KEY + i, receipt.getSku());
			editor.putString(RECEIPT_PURCHASE_TOKEN_KEY + i, receipt.getPurchaseToken());
		}
		editor.commit();
		dump();
	}
	
	public void add(AmazonReceipt receipt) {
		if (purchaseList == null || receipt == null) {
			return;
		}
		// Receipts with the same purchase token are treated as already registered, so adding one
		// again neither changes the list nor rewrites preferences.
		for (AmazonReceipt r: getReceipts()) {
			// PurchaseToken が同じ場合は登録済み扱い
			if (r.getPurchaseToken().equals(receipt.getPurchaseToken())) {
				return;
			}
		}
		purchaseList.add(receipt);
		write();
	}
	
	public AmazonReceipt[] getReceipts() {
		// Returns a new array each call, so callers can iterate it while add or remove alter the
		// list.
		return purchaseList.toArray(new AmazonReceipt[0]);
	}

	public void remove(AmazonReceipt receipt) {
		if (purchaseList == null || receipt == null) {
			return;
		}
		// Only the first entry with a matching token is removed; write still runs when nothing
		// matched.
		for (int i=0; i<purchaseList.size(); ++i) {
			if (purchaseList.get(i).getPurchaseToken().equals(receipt.getPurchaseToken())) {
				purchaseList.remove(i);
				break;
			}
		}
		write();
	}
}
