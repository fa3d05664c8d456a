/*
 * Holds four private card-detail strings, with no accessors or other methods.
 */
package com.cydalia.rights.model;

/**
 * The Class CreditCard.
 */
public class CreditCard {
	private String cardNumber;
	private String cardName;
	private String validThrough;
	private String cvc;
}
