/*
 * Holds the ordered list of price tables. setPriceTables adopts the caller's list instance, and
 * removeAllPriceTables swaps in a new list rather than clearing, so a list obtained earlier from
 * getPriceTables keeps its old entries.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.LinkedList;
import java.util.List;

public class PTContainer {
	
	private List<PTPriceTable> priceTables = new LinkedList<PTPriceTable>();
	
	public List<PTPriceTable> getPriceTables() {
		return priceTables;
	}
	
	public void addPriceTable(PTPriceTable priceTable) {
		priceTables.add(priceTable);
	}
	
	public void removePriceTable(PTPriceTable priceTable) {
		priceTables.remove(priceTable);
	}
	
	public void removePriceTable(int index) {
		priceTables.remove(index);
	}

	public void setPriceTables(List<PTPriceTable> priceTables) {
		this.priceTables = priceTables;
	}

	public void removeAllPriceTables() {
		priceTables = new LinkedList<PTPriceTable>();
	}
}
