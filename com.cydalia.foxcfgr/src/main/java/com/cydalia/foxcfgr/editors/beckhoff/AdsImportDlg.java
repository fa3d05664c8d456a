/*
 * Shows the symbols read from a TPY import in a checkable tree and returns the ones the user
 * leaves checked. The constructor wraps each imported symbol in an AdsSymbolSelection. A symbol
 * starts checked when its name matches an already available symbol. createDialogArea then builds a
 * select-all box, a search field that feeds an AdsImportFilter, and the tree, and all three read
 * and write the same selection flags. The tree's check-state provider derives every checkbox from
 * those flags, so each listener changes flags first and then refreshes the viewer; getSymbols
 * reads the flags back afterwards.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AdsImportDlg extends MyDialog
{
	/**
	 * One entry per imported symbol, in import order; it is the viewer's input and the only store
	 * of check state, which getSymbols reads back.
	 */
	private List<AdsSymbolSelection> symbols = new LinkedList<AdsSymbolSelection>();
	public AdsImportDlg(Shell parentShell, AdsImportTpy importTpy,List<AdsSymbol> availableSymbols,List<AdsStructure> availableStructures)
	{
		super(parentShell, Loc.get("import_ads"), "Import", new Point(600, 500), true, true, false);
		// The name match is exact and case-sensitive, and with a null list nothing starts checked;
		// e.g. importing A and B when B already exists yields A unchecked and B checked.
		for (AdsSymbol symbol : importTpy.getSymbols()) {
			boolean alreadyAvailable = false;
			if (availableSymbols != null){
				for (AdsSymbol availableSymbol : availableSymbols) {
					if (symbol.getName().equals(availableSymbol.getName())) {
						alreadyAvailable = true;
						break;
					}
				}
			}
			symbols.add(new AdsSymbolSelection(symbol, alreadyAvailable));
		}
	}

	/**
	 * Stays null until createDialogArea builds the tree, which is why the select-all handler tests
	 * it before use.
	 */
	private CheckboxTreeViewer symbolsTreeViewer;
	@Override
	protected Control createDialogArea(Composite parent)
	{
		System.out.println("Create dialog area");
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		final Button selectAllCheckBox = new Button(container, SWT.CHECK);
		selectAllCheckBox.setText(Loc.get("select_all"));
		selectAllCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// Sets the flag on every symbol in the list, including those the search filter currently
		// hides, then refreshes so the check-state provider redraws all boxes.
		selectAllCheckBox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (symbolsTreeViewer != null)
				{
					boolean selectAll = selectAllCheckBox.getSelection();
					for (AdsSymbolSelection adsSymbol: symbols) {
						adsSymbol.setSelected(selectAll);
					}
					symbolsTreeViewer.refresh();
				}
				super.widgetSelected(e);
			}
		});
		final Text searchTextField = new Text(container, SWT.BORDER);
		searchTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
        final AdsImportFilter filter = new AdsImportFilter();
        // Each text change updates the filter and re-runs it; a non-empty search expands every
        // group so matches inside them are visible, and clearing it collapses them again.
        searchTextField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // set the text into the filter
                filter.setSearchText(searchTextField.getText());
                // refresh the tree
                symbolsTreeViewer.refresh();
                
                // expand the tree while a search text is set
                if (searchTextField.getText() != null && !searchTextField.getText().equals(""))
                	symbolsTreeViewer.expandAll();
                else
                	symbolsTreeViewer.collapseAll();
            }
        });
		symbolsTreeViewer = new CheckboxTreeViewer(container, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		symbolsTreeViewer.getTree().setLinesVisible(true);
		symbolsTreeViewer.getTree().setHeaderVisible(true);
		// Spans both grid columns so the tree sits below the select-all box and the search field.
		symbolsTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		symbolsTreeViewer.addFilter(filter);
		// Hash lookup lets refresh(element) find an element's tree item by hashing; the wrapper
		// classes here use identity equality for that.
		symbolsTreeViewer.setUseHashlookup(true);
		symbolsTreeViewer.setContentProvider(new BeckhoffAdsSymbolContentProvider());
		BeckhoffAdsSymbolLabelProvider labelProvider = new BeckhoffAdsSymbolLabelProvider();
		symbolsTreeViewer.setLabelProvider(labelProvider);
		createSymbolColumns(labelProvider, symbolsTreeViewer);
		symbolsTreeViewer.setInput(symbols);
		// Expanding and then collapsing makes the viewer create every item once and then shows the
		// tree folded.
		symbolsTreeViewer.expandAll();
		symbolsTreeViewer.collapseAll();
		// Check state is never stored in the viewer: a group is checked when any child is checked
		// and grayed when only some are (e.g. 2 of 3 checked gives a checked gray box), and a
		// symbol shows its own flag.
		symbolsTreeViewer.setCheckStateProvider(new ICheckStateProvider()
		{
			
			@Override
			public boolean isGrayed(Object element)
			{
				if (element instanceof AdsSymbolGroup)
				{
					return ((AdsSymbolGroup)element).isGrayed();
				}
				else
				{
					return false;
				}
			}
			
			@Override
			public boolean isChecked(Object element)
			{
				if (element instanceof AdsSymbolGroup)
				{
					return ((AdsSymbolGroup)element).isSelected();
				}
				else if (element instanceof AdsSymbolSelection) {
					return ((AdsSymbolSelection)element).isSelected();
				}
				else
				{
					return false;
				}
			}
		});
		// Checking a group sets all its children and refreshes that subtree; checking a symbol
		// sets its flag and refreshes its parent group so the group's checked and gray state is
		// recomputed.
		symbolsTreeViewer.addCheckStateListener(new ICheckStateListener()
		{
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				if (event.getElement()!= null && event.getElement() instanceof AdsSymbolGroup)
				{
					((AdsSymbolGroup)event.getElement()).setChildrenSelected(event.getChecked());
					symbolsTreeViewer.refresh(((AdsSymbolGroup)event.getElement()));
				}else if (event.getElement()!= null && event.getElement() instanceof AdsSymbolSelection)
				{
					AdsSymbolSelection adsSymbol = ((AdsSymbolSelection)event.getElement());
					adsSymbol.setSelected(event.getChecked());
					symbolsTreeViewer.refresh(adsSymbol.getParent());
				}
			}
		});
		// Selecting rows also checks every selected symbol that is not yet checked; it never
		// unchecks anything, and selected groups are ignored.
		symbolsTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection sel = (IStructuredSelection) symbolsTreeViewer.getSelection();
				if (sel != null && sel.getFirstElement() != null)
				{
					for (Object element:sel.toArray())
					{
						if (element != null && element instanceof AdsSymbolSelection)
						{
							AdsSymbolSelection adsSymbol = (AdsSymbolSelection) element;
							if (!adsSymbol.isSelected()) {
								adsSymbol.setSelected(true);
								symbolsTreeViewer.refresh(element);
								symbolsTreeViewer.refresh(adsSymbol.getParent());
							}
						}
					}
			    }
			}
		});
		return container;
	}

	/**
	 * Column order fixes the index each cell reports to the shared label provider: 0 name, 1 type,
	 * 2 index group, 3 offset, 4 bit size.
	 */
	private void createSymbolColumns(BeckhoffAdsSymbolLabelProvider labelProvider, CheckboxTreeViewer symbolsTreeViewer)
	{
		TreeViewerColumn c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("name"));
		c.getColumn().setWidth(200);
		c.setLabelProvider(labelProvider);
		
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("Type");
		c.getColumn().setWidth(150);
		c.setLabelProvider(labelProvider);
		
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("IndexGroup");
		c.getColumn().setWidth(100);
		c.setLabelProvider(labelProvider);
		
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("Offset");
		c.getColumn().setWidth(40);
		c.setLabelProvider(labelProvider);
		
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("bitSize");
		c.getColumn().setWidth(50);
		c.setLabelProvider(labelProvider);
	}
	/**
	 * Builds a new list of the wrapped symbols whose flag is set, in import order; pre-checked,
	 * already available symbols are included unless the user unchecked them.
	 */
	public List<AdsSymbol> getSymbols()
	{
		List<AdsSymbol> finalCheckedSymbols = new LinkedList<AdsSymbol>();
		for (AdsSymbolSelection adsSymbol: symbols) {
			if (adsSymbol.isSelected()) {
				finalCheckedSymbols.add(adsSymbol.getAdsSymbol());
			}
		}
		return finalCheckedSymbols;
	}
}
