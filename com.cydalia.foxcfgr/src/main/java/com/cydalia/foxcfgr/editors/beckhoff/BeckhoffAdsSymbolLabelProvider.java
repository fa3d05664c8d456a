/*
 * Renders rows of the ADS symbol tree. A group row shows its name and the group icon in column 0
 * and blanks every other column. A selected-symbol row spreads the symbol's variable name, type,
 * index group, offset and bit size over columns 0 to 4. The variable name is the part of the
 * symbol name after the period, or the full name when it cannot be split that way.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * Provder that creates layout for a selected {@link AdsSymbol} respective the
 * selected column.
 * 
 */
public class BeckhoffAdsSymbolLabelProvider extends CellLabelProvider {

	/**
	 * Both icons are fetched once when the class loads and are shared by every instance.
	 */
	private static final Image GROUP_IMAGE = FoxService.getImage("fox.beckhoff.ads.grp.png");
	private static final Image VAR_IMAGE = FoxService.getImage("fox.beckhoff.ads.var.png");
			
	@Override
	public void update(ViewerCell cell) {

		if (cell.getElement() instanceof AdsSymbolGroup) {
			AdsSymbolGroup group = (AdsSymbolGroup) cell.getElement();

			if (cell.getColumnIndex() == 0) {
				cell.setText(group.getName());
				cell.setImage(GROUP_IMAGE);
			} else {
				cell.setText("");
				cell.setImage(null);
			}
		} else if (cell.getElement() instanceof AdsSymbolSelection) {
			AdsSymbol adsSymbol = ((AdsSymbolSelection) cell.getElement())
					.getAdsSymbol();
			switch (cell.getColumnIndex()) {
			case 0:
				String varName = getVarName(adsSymbol);
				if (varName == null) {
					varName = adsSymbol.getName() != null ? adsSymbol.getName() : "";
				}
				cell.setText(varName);
				cell.setImage(VAR_IMAGE);
				break;
			case 1:
				cell.setText(adsSymbol.getType());
				cell.setImage(null);
				break;
			case 2:
				int ig = adsSymbol.getIndexGroup();
				String igHex = Integer.toHexString(ig);
				// The value is shown in hex and in decimal: an index group of 16448 becomes
				// "0x4040 (16448)".
				cell.setText("0x" + igHex + " (" + ig + ")");
				cell.setImage(null);
				break;
			case 3:
				cell.setText(adsSymbol.getOffset() + "");
				cell.setImage(null);
				break;
			case 4:
				cell.setText(adsSymbol.getBitSize() + "");
				cell.setImage(null);
				break;
			}
		}
	}

	/**
	 * Returns the name of the symbol variable without group name.
	 * 
	 * @param s
	 * @return
	 */
	public static String getVarName(AdsSymbol s) {
		String n = s.getName();
		return getVarName(n);
	}

	/**
	 * Returns the name of the symbol variable without group name.
	 * 
	 * @param name
	 * @return
	 */
	public static String getVarName(String name) {
		// The name must split into exactly two parts. "GRP.nVal" gives "nVal", and ".nVal" gives
		// an empty string. "A.b.c" or "nVal" gives null, so update shows the full name instead.
		if (name != null) {
			String[] grpname = name.split("\\.");
			if (grpname != null && grpname.length == 2) {
				return grpname[1];
			}
		}
		return null;
	}
}
