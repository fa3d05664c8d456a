package com.cydalia.rights.model;

/**
 * Payment data needed for non-free downloads and uploads. Valid only with both a card and a
 * billing address.
 */
public class PaymentInfo {
	private CreditCard creditCard;
	private BillingAddress billingAddress;

	public boolean isValid() {
		return creditCard != null && billingAddress != null;
	}
}
