package com.cydalia.foxcfgr.editors.beckhoff;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content provider that holds {@link AdsSymbol} in their respective
 * {@link AdsSymbolGroup}.
 * 
 */
public class BeckhoffAdsSymbolContentProvider implements ITreeContentProvider {

	/**
	 * Group that collects symbols whose names have no usable group prefix; it always sorts first.
	 */
	private static final String MAIN_NAME = "MAIN";
	
	/**
	 * The input must be a List of AdsSymbolSelection or null. Groups are rebuilt on every call,
	 * and each symbol's parent is reset to the new group.
	 */
	public Object[] getElements(Object inputElement) {

		List<AdsSymbolGroup> groups = getGroupsByElement(inputElement);
		
		sortGroupsAlphabeticaly(groups);
		
		return groups.toArray();
	}

	/**
	 * Sort groups alphabeticaly, put group {@link #MAIN_NAME} at first.
	 * 
	 * @param groups
	 */
	private void sortGroupsAlphabeticaly(List<AdsSymbolGroup> groups) {
		// Names are compared case-sensitively with String.compareTo, so "Zeta" sorts before
		// "alpha".
		Collections.sort(groups, new Comparator<AdsSymbolGroup>() {

			@Override
			public int compare(AdsSymbolGroup o1, AdsSymbolGroup o2) {
				if (o1.getName().equals(MAIN_NAME))
					return -1;
				if (o2.getName().equals(MAIN_NAME))
					return 1;
				return o1.getName().compareTo(o2.getName());
			}
		});
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof AdsSymbolGroup) {
			AdsSymbolGroup group = (AdsSymbolGroup) parentElement;

			return group.getAdsSymbols().toArray();
		} else 
			return null;
	}

	@Override
	public Object getParent(Object element) {
		return null; // no parents
	}

	@Override
	public boolean hasChildren(Object element) {
		// Only groups expand. A group is created with its first symbol, so it never shows up
		// empty.
		if (element != null && element instanceof AdsSymbolGroup)
			return true;
		else 
			return false;
	}
	
	private List<AdsSymbolGroup> getGroupsByElement(Object element) {
		List<AdsSymbolGroup> groups = new LinkedList<AdsSymbolGroup>();

		if (element == null)
			return groups;


		// Any other non-null input type fails here with a ClassCastException.
		@SuppressWarnings("unchecked")
		List<AdsSymbolSelection> adsSymbols = (List<AdsSymbolSelection>)element;
		
		if (adsSymbols == null || adsSymbols.isEmpty())
			return groups;

		for (AdsSymbolSelection symbol : adsSymbols) {
			addSymbolToGroup(groups, symbol);
		}

		return groups;
	}

	/**
	 * Add the given symbol to it's respective group, represented by the name
	 * part before the period, e.g.:
	 * 
	 * <pre>
	 *  &quot;TEMP_CONTROL.nSpeedSetpoint&quot; = &gt; &quot;TEMP_CONTROL&quot;. 
	 * </pre>
	 * 
	 * If the group is not existent, a new group is created.
	 * 
	 * @param groups
	 * @param symbol
	 */
	private void addSymbolToGroup(List<AdsSymbolGroup> groups,
			AdsSymbolSelection symbol) {

		String groupName = getGroupName(symbol);

		// Linear search by name. Groups keep their first-seen order until getElements sorts them.
		AdsSymbolGroup group = getAdsSymbolGroupByName(groups, groupName);

		if (group == null) {
			if (groups == null)
				groups = new LinkedList<AdsSymbolGroup>();
			List<AdsSymbolSelection> symbols = new LinkedList<AdsSymbolSelection>();
			symbols.add(symbol);
			group = new AdsSymbolGroup(groupName, symbols);
			groups.add(group);
		} else {
			group.addAdsSymbol(symbol);
		}
		// Links the symbol back to its group, so the group is known from the symbol.
		symbol.setParent(group);
	}

	private AdsSymbolGroup getAdsSymbolGroupByName(
			List<AdsSymbolGroup> groups, String name) {
		if (groups == null || groups.size() == 0)
			return null;
		for (AdsSymbolGroup group : groups) {
			if (group.getName().equals(name))
				return group;
		}
		return null;
	}

	/**
	 * Returns the group name of an {@link AdsSymbol} as the part of the
	 * symbol name before the period.
	 * 
	 * @param s
	 * @return group name or {@link #MAIN_NAME} if the name does not consist
	 *         of exactly two non-empty-prefixed parts separated by a period.
	 */
	public static String getGroupName(AdsSymbolSelection s) {
		String n = s.getAdsSymbol().getName();
		if (n != null) {
			// "TEMP_CONTROL.nSpeedSetpoint" splits into 2 parts and gives "TEMP_CONTROL". "A.B.C"
			// (3 parts), "Plain" (1 part), ".x" (empty prefix) and "A." (the trailing empty part
			// is dropped, leaving 1 part) all give MAIN.
			String[] grpname = n.split("\\.");
			if (grpname != null && grpname.length == 2) {
				String grpName = grpname[0];
				if (!grpName.isEmpty())
					return grpName;
			}
		}
		return MAIN_NAME;
	}
}
