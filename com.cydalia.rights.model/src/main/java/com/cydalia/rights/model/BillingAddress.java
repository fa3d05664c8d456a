/*
 * Groups a billing name, postal address and phone as eight private strings, with no accessors or
 * other methods.
 */
package com.cydalia.rights.model;

/**
 * The Class BillingAddress.
 */
public class BillingAddress {
	private String name;
	private String surname;
	private String addressLine1;
	private String addressLine2;
	private String zip;
	private String place;
	private String country;
	private String phone;
}
