/*
 * Shows the FoxService property model as a two-column tree of names and values, bound through
 * JFace data binding. The value column is editable through FoxPropertiesEditingSupport, which
 * hands edits to a FoxPropertySender. Two control listeners keep the columns filling the tree. On
 * a resize the property column gets factorWidthProp of the width; when the user drags that column,
 * the value column takes the rest and the new ratio is remembered.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.properties.FoxPropertiesContentProvider;
import com.cydalia.foxcfgr.properties.FoxPropertiesEditingSupport;
import com.cydalia.foxcfgr.properties.FoxPropertiesLabelProvider;
import com.cydalia.foxcfgr.properties.FoxPropertyCategory;
import com.cydalia.foxcfgr.properties.FoxPropertySender;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class PropertiesPart {
	private TreeViewer viewer;
	private Tree tree;

	@Inject
	FoxService foxService;
	
	private	FoxPropertySender	propSender;
	
	/**
	 * Share of the tree width given to the property column; it starts at 0.6 and is updated from
	 * user drags.
	 */
	private float	factorWidthProp = 0.6f;
	/**
	 * Set by the tree resize handler when it changes the property width, so the column move this
	 * causes does not overwrite factorWidthProp. It is cleared on the next move.
	 */
	private boolean	isColumnUpdating = false;
	
	private TreeColumn trclmnProperty;
	private TreeColumn trclmnValue;
	
	
	/**
	 * Create contents of the view part.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		propSender = new FoxPropertySender(foxService);

		viewer = new MyTreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setExpandPreCheckFilters(false);
		tree = viewer.getTree();
		tree.setBounds(0, 0, 624, 390);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		
		TreeViewerColumn treeViewerColumnKey = new TreeViewerColumn(viewer, SWT.NONE);
		trclmnProperty = treeViewerColumnKey.getColumn();
		trclmnProperty.setWidth(130);
		trclmnProperty.setText(Loc.get("property"));
		
		TreeViewerColumn treeViewerColumnValue = new TreeViewerColumn(viewer, SWT.NONE);
		trclmnValue = treeViewerColumnValue.getColumn();
		trclmnValue.setWidth(70);
		trclmnValue.setText(Loc.get("value"));
		
		trclmnValue.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
			}
			@Override
			public void controlMoved(ControlEvent e) {
				// Any change of the property width moves this column. Example: on a tree 600 wide
				// with the property column dragged to 300, the value column becomes 299 and, for a
				// user drag, the factor becomes 0.5.
				int lenev = tree.getSize().x;
				int lenE = trclmnProperty.getWidth();
				int lenV = lenev - lenE - 1;
				trclmnValue.setWidth(lenV);
				if (!isColumnUpdating) {					
					factorWidthProp = (float)lenE/lenev;
				}
				// Clearing the flag here means it spares only the one move caused by the resize
				// handler.
				isColumnUpdating = false;
			}
		});

		viewer.getTree().addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				int lenev = tree.getSize().x;
				// Example: factor 0.6 on a 600-pixel tree gives property 360 and value 240; the
				// move that follows trims value to 239.
				int lenEnew = (int) (lenev*factorWidthProp);
				int lenVnew = lenev - lenEnew;
				// Must be set before the widths change, because the property setWidth triggers the
				// value column's controlMoved.
				// Only a changed property width moves the value column, which clears the flag again.
				isColumnUpdating=trclmnProperty.getWidth()!=lenEnew;
				// The value width is set first; only the property width change moves the value
				// column and so reaches controlMoved.
				trclmnValue.setWidth(lenVnew);
				trclmnProperty.setWidth(lenEnew);
				
			}	
			@Override
			public void controlMoved(ControlEvent e) {
				
			}
		});
		
		treeViewerColumnValue.setEditingSupport(new FoxPropertiesEditingSupport(viewer, propSender));
		System.out.println("Test--------------------------------AUTO EXPAND LEVEL..");
		// Expands the first two levels when bindUI sets the input, so this call must come before
		// bindUI.
		viewer.setAutoExpandLevel(2);
		bindUI();

	}
	
	public class MyTreeViewer extends TreeViewer {

		public MyTreeViewer(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		protected void updatePlus(final Item item, final Object element) {
			super.updatePlus(item, element);
			// Categories get their child items created and are expanded as soon as their plus sign
			// is computed, so they open even below the auto-expand level.
			if (element instanceof FoxPropertyCategory) {
				createChildren(item);
				setExpanded(item, true);
			}
		}
	}
	
	private void bindUI() {
	    // An element's children are its propObjects list followed by its properties list.
	    IListProperty childrenProperty = new MultiListProperty(
	        new IListProperty[] {
	            BeanProperties.list("propObjects"),
	            BeanProperties.list("properties") });
	    ObservableListTreeContentProvider contentProvider = new FoxPropertiesContentProvider(
	        childrenProperty.listFactory(), null);
	    viewer.setContentProvider(contentProvider);
	    // Both maps track the name and value of every element the content provider has produced,
	    // so cells update when those bean properties change. The content provider must be set
	    // first, because the maps are built on its known elements.
	    IObservableMap nameMap = BeanProperties.value("name").observeDetail(
	        contentProvider.getKnownElements());	    
	    IObservableMap valueMap = BeanProperties.value("value").observeDetail(
		        contentProvider.getKnownElements());
	    IObservableMap[] maps = { nameMap, valueMap };
	    ObservableMapCellLabelProvider labelProvider = new FoxPropertiesLabelProvider(maps);
	    
	    ColumnViewerToolTipSupport.enableFor(viewer);
	    viewer.setLabelProvider(labelProvider);
	    viewer.setInput(foxService.foxProps);
	    System.out.println("Test--------------------------------SET INPUT...");
	  }	

	@PreDestroy
	public void dispose() {
	}

	@Focus
	public void setFocus() {
	}
}
