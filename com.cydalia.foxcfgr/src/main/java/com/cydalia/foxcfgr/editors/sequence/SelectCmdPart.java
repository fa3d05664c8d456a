/*
 * Builds the dialog's content: a command tree on the left and, on the right, an editable key/value
 * tree with two option checkboxes. Selecting a command copies it, with its sub-entries, into a
 * fresh one-element list. That list becomes the value tree's input, and the copy is handed to the
 * dialog, so edits change the copy and not the model from FoxService. Selecting anything else
 * clears the value tree and disables OK. If the dialog already carries an entry, createControls
 * preselects it by key before the selection listener is armed.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class SelectCmdPart {
	private SelectCmdDlg dlg;
	private Composite compValue;
	private Text text;
	private TreeViewer viewerValues;
	/**
	 * Stays false while createControls builds and preselects. The listener ignores events until
	 * then, so the programmatic setSelection cannot replace the preselected entry with a copy.
	 */
	private boolean isInitialized=false;
	private FoxService foxService;
	private Button btnUseBoolean;
	
	public SelectCmdPart(SelectCmdDlg dlg, FoxService foxService) {
		this.dlg=dlg;
		this.foxService=foxService;
	}
			
	@PostConstruct
	public void createControls(Composite parent) {
		FoxNode foxNode=this.dlg.getFoxNode();
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		SashForm sashForm = new SashForm(parent, SWT.NONE);
		
		TreeViewer viewer = new TreeViewer(sashForm, SWT.BORDER);
		viewer.getTree();
		viewer.setAutoExpandLevel(2);
		viewer.setContentProvider(new SelectContentProviderCmds());
		viewer.setLabelProvider(new SelectLabelProviderCmds());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (!isInitialized){
					return;
				}
				IStructuredSelection sel=(IStructuredSelection)event.getSelection();
				Object o=sel.getFirstElement();
				if (o instanceof FoxCmdEntry){
					FoxCmdEntry ce=(FoxCmdEntry)o;
					// type 1 is boolean
					boolean b=ce.getType()==Common.TYPE_BOOLEAN && dlg.isUseBoolean();
					
					// The on/off checkbox is shown only for a boolean command when the dialog
					// allows boolean handling. Its check state and the dialog flag start checked
					// in that case and unchecked otherwise.
					btnUseBoolean.setVisible(b);
					btnUseBoolean.setSelection(b); // per default set it
					dlg.setBooleanSelected(b);
					System.out.println("ESEL CHANGED:"+ce.getKey()+","+ce.getType()+","+ce.getMoreEntries()+", useBool:"+b);
					// generate a list from this entry
					List<FoxCmdEntry> valModel=SelectCmdPart.this.createValueModel(ce);
					// use the result as the input for the values viewer
					if (valModel!=null){
						// set this as the new input
						viewerValues.setAutoExpandLevel(2);
						// Input is a one-element array holding the copied command.
						viewerValues.setInput(valModel.toArray());
						// this is for the setValue():
						dlg.setCmdEntry(valModel.get(0));
						// OK is enabled only once a command entry, not a category, has been
						// chosen.
						dlg.canFinish(true);
					}
				}
				else{
					// Any other selection, such as a category or an empty selection whose first
					// element is null, lands here.
					dlg.canFinish(false); // disable it
					btnUseBoolean.setVisible(false);
					viewerValues.setInput(null);
				}
			}
		});
		
		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		SashForm sashFormRight = new SashForm(composite, SWT.VERTICAL);

		compValue = new Composite(sashFormRight, SWT.NONE);
		
		Label lblSetValues = new Label(compValue, SWT.NONE);
		// compValue has no layout, so the label and the scrolled area keep these fixed pixel
		// bounds.
		lblSetValues.setBounds(10, 10, 142, 14);
		lblSetValues.setText("Set value(s) : ");
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(compValue, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		scrolledComposite.setBounds(10, 30, 345, 205);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		viewerValues = new TreeViewer(scrolledComposite, SWT.BORDER | SWT.FULL_SELECTION);

		Tree treeValues = viewerValues.getTree();
		treeValues.setLinesVisible(true);
		treeValues.setHeaderVisible(true);
		
		TreeViewerColumn treeViewerKey = new TreeViewerColumn(viewerValues, SWT.NONE);
		TreeColumn trclmnKey = treeViewerKey.getColumn();
		trclmnKey.setWidth(149);
		trclmnKey.setText("Key");
		
		TreeViewerColumn treeViewerValue = new TreeViewerColumn(viewerValues, SWT.NONE);
		
		// Only the value column gets editing support; the key column is read-only.
		treeViewerValue.setEditingSupport(new SelectEditingSupport(viewerValues));
		TreeColumn trclmnValue = treeViewerValue.getColumn();
		trclmnValue.setWidth(195);
		trclmnValue.setText("value");
		viewerValues.setLabelProvider(new SelectLabelProviderValues());
		viewerValues.setContentProvider(new SelectContentProviderValues());
		scrolledComposite.setContent(treeValues);
		scrolledComposite.setMinSize(treeValues.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		SashForm sashFormOptions = new SashForm(sashFormRight, SWT.NONE);
		
		Button btnSameForAll = new Button(sashFormOptions, SWT.CHECK);
		btnSameForAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog flag simply follows the checkbox state.
				dlg.setUseSame(((Button)e.getSource()).getSelection());
			}
		});
		btnSameForAll.setText("Use same for all");
		
		btnUseBoolean = new Button(sashFormOptions, SWT.CHECK);
		btnUseBoolean.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dlg.setBooleanSelected(((Button)e.getSource()).getSelection());
			}
		});
		btnUseBoolean.setText("Use on/off value");
		// Relative weights: the two checkboxes share their row equally, the values area gets 265
		// against 30 for the options row, and the left tree gets 236 against 365 for the right
		// side.
		sashFormOptions.setWeights(new int[] {1, 1});
		sashFormRight.setWeights(new int[] {265, 30});
		sashForm.setWeights(new int[] {236, 365});

		// A zero or negative count hides the option.
		if (this.dlg.getNumOfSameDesc()>0){
			btnSameForAll.setVisible(true);
		}
		else{
			btnSameForAll.setVisible(false);
		}
		// Initial visibility depends only on the dialog flag; the first user selection then limits
		// it to boolean commands.
		btnUseBoolean.setVisible(dlg.isUseBoolean());
		
		// Only categories in this list are searched below; each category holds the command entries
		// compared by key.
		List<AbstractModelObject> inputs = foxService.createInputModel(foxNode);
		viewer.setInput(inputs.toArray());
		
		// now select the cmdEntry from the dialog
		if (inputs!=null && dlg.getCmdEntry()!=null){
			for(AbstractModelObject o : inputs){
				if (o instanceof FoxCmdCategory){
					FoxCmdCategory c=(FoxCmdCategory)o;
					List<FoxCmdEntry> ces=c.getCmdObjects();
					if (ces!=null){
						for(FoxCmdEntry ce : ces){
							// Matching is by key, so the model's own entry is selected even if the
							// dialog's entry is a different object.
							if (ce.getKey().equals(dlg.getCmdEntry().getKey())){
								ISelection sel=new StructuredSelection(ce);

								// Selecting here fires the listener, which returns at once because
								// isInitialized is still false.
								viewer.setSelection(sel, true);
								
								// calculate the key/values to the right
								System.out.println("select me...");
								// create a list with one entry, the selected cmdEntry
								List<FoxCmdEntry> valModel=new ArrayList<>();
								// Unlike a user selection, the dialog's own entry is shown without
								// copying, so edits go to it directly.
								valModel.add(dlg.getCmdEntry());
								// use the list as the input for the values viewer
								if (valModel!=null){
									// set this as the new input
									viewerValues.setAutoExpandLevel(2);
									viewerValues.setInput(valModel.toArray());
									dlg.canFinish(true);
								}
								
								// Leaves only this category's loop; the outer loop still visits
								// the remaining categories.
								break;
							}
						}
					}
				}
			}
		}
		
		this.isInitialized=true;
	}

	@Focus
	public void setFocus() {
	}
	
	
	/**
	 * Returns null for null input, otherwise a one-element list with a copy of the entry.
	 * Sub-entries are copied one level deep and attached. An entry without sub-entries gets none
	 * set on its copy.
	 */
	private List<FoxCmdEntry> createValueModel(FoxCmdEntry selected){
		if (selected!=null){
			FoxCmdEntry e=this.createCopyOf(selected);
			// need to copy the moreEntries because this is the model!!!!
			if (selected.getMoreEntries()!=null && !selected.getMoreEntries().isEmpty()){
				List<FoxCmdEntry> entries=new ArrayList<>();
				for(FoxCmdEntry entry: selected.getMoreEntries()){
					FoxCmdEntry copy=this.createCopyOf(entry);
					entries.add(copy);
				}
				e.setMoreEntries(entries);
			}
			List<FoxCmdEntry> model=new ArrayList<>();
			model.add(e);
			return model;
		}
		else{
			return null;
		}
	}

	/**
	 * Copies the descriptive fields but not the current value, so each selection starts from a
	 * default. Sub-entries are left to createValueModel.
	 */
	private FoxCmdEntry createCopyOf(FoxCmdEntry e){
		FoxCmdEntry copy=new FoxCmdEntry();
		copy.setEnumeration(e.getEnumeration());
		copy.setKey(e.getKey());
		copy.setName(e.getName());
		copy.setDesc(e.getDesc());
		copy.setUnit(e.getUnit());
		copy.setSubEntry(e.isSubEntry());
		copy.setType(e.getType());
		// boolean (1) and tristate (9) start with "0"
		if (e.getType()==Common.TYPE_BOOLEAN || e.getType()==Common.TYPE_TRISTATE){
			copy.setValue("0");
		}
		return copy;
	}
}
