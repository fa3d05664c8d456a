/*
 * Groups symbol selections under a name and derives a tri-state checkbox from its children:
 * checked when any child is selected, grayed when only some are. setChildrenSelected pushes one
 * state to all of them. The list passed to the constructor is stored as is, so the caller's later
 * changes to it show here.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import java.util.LinkedList;
import java.util.List;

public class AdsSymbolGroup {
	private String name;
	private List<AdsSymbolSelection> adsSymbols;
	
	public AdsSymbolGroup(String name, List<AdsSymbolSelection> adsSymbols) {
		this.name = name;
		this.adsSymbols = adsSymbols;
	}
	
	public String getName() {
		return name;
	}

	public List<AdsSymbolSelection> getAdsSymbols() {
		return adsSymbols;
	}

	public void addAdsSymbol(AdsSymbolSelection adsSymbol) {
		if (adsSymbols == null)
			adsSymbols = new LinkedList<AdsSymbolSelection>();
		adsSymbols.add(adsSymbol);
	}
	
	public boolean isSelected() {
		// A null or empty group counts as unchecked.
		if (adsSymbols == null || adsSymbols.size() == 0)
			return false;
		for (AdsSymbolSelection adsSymbol:adsSymbols) {
			if (adsSymbol.isSelected())
				return true;
		}
		return false;
	}
	
	public boolean isGrayed() {
		// Only a checked group can be gray, e.g. children true,false give gray and true,true do
		// not.
		if (!isSelected()) {
			return false;
		}
		for (AdsSymbolSelection adsSymbol:adsSymbols) {
			if (!adsSymbol.isSelected())
				return true;
		}
		return false;
	}
	
	public void setChildrenSelected(boolean selected){
		if (adsSymbols == null)
			return;
		
		for (AdsSymbolSelection adsSymbol : adsSymbols){
			adsSymbol.setSelected(selected);
		}
	}
}
