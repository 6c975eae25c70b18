// Stand-in for Amazon in-app purchasing (billing): a subscription's period; no end date while it runs.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
	private final Date startDate;
	private final Date endDate;

	public SubscriptionPeriod(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
