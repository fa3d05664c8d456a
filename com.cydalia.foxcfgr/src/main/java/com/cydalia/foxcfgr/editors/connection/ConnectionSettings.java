/*
 * Holds the connection editor's zoom and display options and pushes each change into the figure
 * tree given by setRoot, which must be set before any setter or zoom method runs. Zoom is an index
 * into a fixed table of scale factors. Stepping it with scalePlus or scaleMinus also updates the
 * checked item of the zoom drop-down in the active part's toolbar. The direct index setters change
 * only the figures.
 */
package com.cydalia.foxcfgr.editors.connection;

import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.DirectMenuItemImpl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ConnectionSettings {

	private EPartService partService;
	/**
	 * Ascending scale factors; the entry at index 9 is 1.0, the unscaled view.
	 */
	private final static double[] scales = new double[] { 0.1, 0.2, 0.3, 0.4,
			0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.3, 1.6, 2.0};
	private int currentScaleIndex = 9;
	private boolean showValues = false;
	private boolean showWarnings = true;
	private boolean colofulConnections = false;
	private boolean editMode = true;
	private FigureContainer root;

	public ConnectionSettings(EPartService partService) {
		this.partService = partService;
	}

	public void setRoot(FigureContainer root) {
		this.root = root;
	}

	/**
	 * Stops at the last entry, so at 2.0 a further call changes neither the figures nor the menu.
	 */
	public void scalePlus() {
		if (currentScaleIndex < scales.length - 1) {
			currentScaleIndex++;
			root.setScale(scales[currentScaleIndex]);
			setNewScaleInMenu();
		}
	}

	public void scaleMinus() {
		if (currentScaleIndex > 0) {
			currentScaleIndex--;
			root.setScale(scales[currentScaleIndex]);
			setNewScaleInMenu();
		}
	}

	/**
	 * Expects 0 to scales.length - 1 and leaves the toolbar menu unchanged.
	 */
	public void setScaleIndex(int index) {
		currentScaleIndex = index;
		root.setScale(scales[currentScaleIndex]);
	}

	/**
	 * Counts from the largest scale: index 0 gives 2.0 and index 3 gives 1.0, the same order the
	 * zoom menu items use in setNewScaleInMenu.
	 */
	public void setScaleIndexFromBack(int index) {
		setScaleIndex(scales.length - index - 1);
	}

	public void setScaleOriginal() {
		setScaleIndex(9);
	}

	private void setNewScaleInMenu() {
		for (MToolBarElement element : partService
				.getActivePart().getToolbar().getChildren()) {
			if (element.getElementId() != null
					&& element
							.getElementId()
							.equals("com.cydalia.foxcfgr.handledtoolitem.connectioneditor.zoom")) {
				HandledToolItemImpl imp = (HandledToolItemImpl) element;
				int index = 0;
				for (MMenuElement menuElement : imp.getMenu().getChildren()) {
					DirectMenuItemImpl dmii = (DirectMenuItemImpl) menuElement;
					// Menu items run from the largest scale down, so item i stands for scale index
					// length - 1 - i; at 1.0 (index 9), item 3 is checked and every other item is
					// cleared.
					if (scales.length - 1 - index == currentScaleIndex) {
						dmii.setSelected(true);
					} else {
						dmii.setSelected(false);
					}
					index++;
				}
			}
		}
	}

	public void setShowValues(boolean showValues) {
		this.showValues = showValues;
		root.changeAllValues();
	}

	public boolean showValues() {
		return showValues;
	}

	public void setShowWarnings(boolean showWarnings) {
		this.showWarnings = showWarnings;
		// Turning warnings on only records the flag; existing warnings are removed only when they
		// are turned off.
		if (!showWarnings) {
			root.removeAllWarnings();
		}
	}

	public boolean showWarnings() {
		return showWarnings;
	}

	public void setColorfulConnections(boolean colorfulConnection) {
		this.colofulConnections = colorfulConnection;
		root.refreshConnectionColors();
	}

	public boolean isColorfulConnections() {
		return colofulConnections;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		root.changeEditMode();
	}

	public boolean isEditMode() {
		return editMode;
	}

	public double getCurrentScale() {
		return scales[currentScaleIndex];
	}

}
