/*
 * Processes one Amazon purchase-updates response on a background thread and reports a ResultCode
 * to an optional listener on the UI thread. doInBackground rejects the response unless its user id
 * matches the observer's current user. For a successful status it sends each subscription receipt
 * to AmazonUtil.coinRegister, which queues the receipt on the observer and posts it to the shop
 * server. It then saves the response's offset through the observer, and when more updates exist it
 * asks PurchasingManager for the next batch from that offset, so paging continues through later
 * responses.
 */
package com.galnenia.amazon.task;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.galnenia.amazon.AmazonObserver;
import com.galnenia.amazon.ResultCode;
import com.galnenia.amazon.util.AmazonReceipt;
import com.galnenia.amazon.util.AmazonUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class PurchaseUpdatesTask extends AsyncTask<PurchaseUpdatesResponse, Void, ResultCode> {
	private AmazonObserver observer;
	private EventListener listener;
	private String shopUrl;

	
	public PurchaseUpdatesTask(AmazonObserver observer, String shopUrl, EventListener listener) {
		this.observer = observer;
		this.listener = listener;
		this.shopUrl = shopUrl;
	}
	
	@Override
	protected ResultCode doInBackground(PurchaseUpdatesResponse... responses) {
		// Only the first response is read, so execute must be given at least one or this throws
		// ArrayIndexOutOfBoundsException.
		PurchaseUpdatesResponse response = responses[0];
		String currentUser = observer.getCurrentUser();
		
		// A null current user fails this check and yields ERROR_UPDATE_INVALID_USER.
		if (!response.getUserId().equals(currentUser)) {
			return ResultCode.ERROR_UPDATE_INVALID_USER;
		}

		Set revokedSkus = response.getRevokedSkus();
		Iterator skuIterator = revokedSkus.iterator();
		while (skuIterator.hasNext()) {
			((String) skuIterator.next()).toString();
		}
		Iterator receiptIterator;
		LinkedList periods;
		switch (response.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:
			receiptIterator = response.getReceipts().iterator();
			
			periods = new LinkedList();
			SubscriptionPeriod latestPeriod = null;
			
			while (receiptIterator.hasNext()) {
				Receipt receipt = (Receipt) receiptIterator.next();
				switch (receipt.getItemType()) {
				case SUBSCRIPTION:
					SubscriptionPeriod period = receipt.getSubscriptionPeriod();
					Date startDate = period.getStartDate();
					// Keeps only the periods that share the newest start date: a later start
					// clears the list, and an equal start joins it. For example, starts of day 1,
					// day 3 and day 3 leave two periods.
					if ((latestPeriod == null) || (startDate.after(latestPeriod.getStartDate()))) {
						periods.clear();
						latestPeriod = period;
						periods.add(period);
					} else if (startDate.equals(latestPeriod.getStartDate()))
						periods.add(receipt.getSubscriptionPeriod());

					// A failed registration is only printed, so one bad receipt does not stop the
					// rest, and coinRegister's ResultCode is discarded.
					try {
						AmazonReceipt ar = new AmazonReceipt(receipt);
						AmazonUtil.coinRegister(observer, shopUrl, ar);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
			}
			
			if (latestPeriod != null) {
				// Walks the latest periods up to the first one that has an end date
				Iterator periodIterator = periods.iterator();
				while (periodIterator.hasNext()
						&& ((SubscriptionPeriod) periodIterator.next()).getEndDate() == null) {
				}
			}
			Offset offset = response.getOffset();
			observer.writeOffset(offset);
			if (response.isMore())
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);

			return ResultCode.SUCCESS;
		// FAILED, like any status other than SUCCESSFUL, ends at ERROR_UPDATE_UNKNOWN.
		case FAILED:
			;
	}
	return ResultCode.ERROR_UPDATE_UNKNOWN;
	}
	
@Override
	protected void onPostExecute(ResultCode result)
	{
		super.onPostExecute(result);
		if (listener != null)
			listener.OnFinish(result);
	}
	
	/**
	 * Callback that onPostExecute runs on the UI thread with the task's result. Passing a null
	 * listener skips it.
	 */
	public static abstract class EventListener
	{
		public abstract void OnFinish(ResultCode code);
	}
}
