/*
 * Groups the price definitions that apply from a start timestamp, with a default hourly price in
 * currencyPerSIUnitHour. setTo pushes the list's own from and to into every definition, so the
 * definitions that isInRange or getEndTs read carry the list's window.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.LinkedList;
import java.util.List;

public class PTPriceList {
	private long from;
	private long to;

	private double currencyPerSIUnitHour;
	/**
	 * Starts empty; setPriceDefs and the three-argument constructor can replace it with null,
	 * which removePriceDef and setTo tolerate.
	 */
	private List<PTPriceDef> priceDefs = new LinkedList<>();

	public PTPriceList() {
	}

	public PTPriceList(long from, List<PTPriceDef> priceDefs, double defaultPrice) {
		this.currencyPerSIUnitHour = defaultPrice;
		this.priceDefs = priceDefs;
		this.from = from;
	}

	public PTPriceList(long from, double defPrice) {
		this.from = from;
		currencyPerSIUnitHour = defPrice;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public List<PTPriceDef> getPriceDefs() {
		return priceDefs;
	}

	public void setPriceDefs(List<PTPriceDef> priceDefs) {
		this.priceDefs = priceDefs;
	}
	
	public void removePriceDef(PTPriceDef priceDef) {
		if (priceDefs != null) {
			priceDefs.remove(priceDef);
		}
	}

	public double getCurrencyPerSIUnitHour() {
		return currencyPerSIUnitHour;
	}

	public void setCurrencyPerSIUnitHour(double currencyPerSIUnitHour) {
		this.currencyPerSIUnitHour = currencyPerSIUnitHour;
	}

	public long getTo() {
		return to;
	}

	/**
	 * Call after from is final: the current from is copied along with to, and a later setFrom does
	 * not reach the definitions.
	 */
	public void setTo(long to) {
		this.to = to;

		// save to price defs
		if (priceDefs != null) {
			for (PTPriceDef pd : priceDefs) {
				pd.setFrom(from);
				pd.setTo(to);
			}
		}
	}
}
