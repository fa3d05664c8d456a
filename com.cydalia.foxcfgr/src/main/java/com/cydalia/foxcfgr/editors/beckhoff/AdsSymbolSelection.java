/*
 * Pairs an imported symbol with the check flag the import dialog reads and writes, plus the group
 * the symbol is shown under.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

public class AdsSymbolSelection {
	private AdsSymbolGroup parent;
	private AdsSymbol adsSymbol;
	private boolean selected;
	
	public AdsSymbolSelection(AdsSymbol adsSymbol, boolean selected) {
		// parent starts null; only setParent assigns a group.
		setParent(parent);
		setAdsSymbol(adsSymbol);
		setSelected(selected);
	}
	
	public AdsSymbol getAdsSymbol() {
		return adsSymbol;
	}

	public void setAdsSymbol(AdsSymbol adsSymbol) {
		this.adsSymbol = adsSymbol;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public AdsSymbolGroup getParent() {
		return parent;
	}

	public void setParent(AdsSymbolGroup parent) {
		this.parent = parent;
	}
}
