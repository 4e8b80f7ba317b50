// Stand-in for the Amazon In-App Purchasing SDK's subscription period (com.amazon.inapp.purchasing),
// which no package registry serves. Written from its caller in this tree (purchasing.Receipt).
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
	private final Date _startDate;
	private final Date _endDate;

	/** A null end date means the subscription is still running. */
	public SubscriptionPeriod(Date startDate, Date endDate) {
		_startDate = startDate;
		_endDate = endDate;
	}

	public Date getStartDate() {
		return _startDate;
	}

	public Date getEndDate() {
		return _endDate;
	}
}
