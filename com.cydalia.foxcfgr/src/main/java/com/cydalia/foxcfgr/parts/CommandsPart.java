/*
 * Builds a three-column command tree (event name, value, send button) bound to foxService.foxCmds.
 * Children come from each element's cmdObjects and moreEntries lists, and name and value are
 * observed so labels follow bean changes. Values are edited in place, and both the editing and the
 * send buttons go through one FoxCmdSender. Two listeners let the event and value columns share
 * the width left after the send column, by a ratio the user changes by dragging. A cmdschanged UI
 * event clears the buttons and sets the same model again.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.cmds.FoxCmdButtonProvider;
import com.cydalia.foxcfgr.cmds.FoxCmdContentProvider;
import com.cydalia.foxcfgr.cmds.FoxCmdEditingSupport;
import com.cydalia.foxcfgr.cmds.FoxCmdLabelProvider;
import com.cydalia.foxcfgr.cmds.FoxCmdSender;
import com.cydalia.foxcfgr.cmds.FoxCmdViewer;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.i18n.Loc;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class CommandsPart {
	
	@Inject IEventBroker eventBroker;
	@Inject FoxService foxService;
	
	private FoxCmdViewer viewer;
	private Tree tree;
	
	private TreeViewerColumn treeViewerColumnEvent;
	private TreeViewerColumn  treeViewerColumnValue;
	private TreeViewerColumn treeViewerColumnSend;
	private TreeColumn trclmnEvent;
	private TreeColumn trclmnValue;
	private TreeColumn trclmnSend;

	/**
	 * Share of the available width given to the event column. It starts at 0.7 and changes when
	 * the user drags the event column border.
	 */
	private float factorWidthEvent = 0.7f;
	/**
	 * Set by the tree resize handler so that the column move it causes is not taken as a user drag
	 * that changes the ratio.
	 */
	private boolean isColumnUpdating = false;
	
	private FoxCmdSender cmdSender;
	
	/**
	 * Width reserved for the send column plus a trailing margin; the rest of the tree width is
	 * split between event and value.
	 */
	static final int BUTTONPANE_SIZE = 40;
	static final int TAILING_SPACE = 15;

	@PostConstruct
	public void createControls(Composite parent) {
		// Fixed to true, so both width listeners below are always registered.
		boolean isMac = true;
				
		cmdSender = new FoxCmdSender (foxService);

		viewer = new FoxCmdViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		tree = viewer.getTree();
		tree.setHeaderVisible(true);
		if(FoxUtils.isWindows())
			tree.setLinesVisible(true);
		
		treeViewerColumnEvent = new TreeViewerColumn(viewer, SWT.NONE);
		trclmnEvent = treeViewerColumnEvent.getColumn();
		trclmnEvent.setWidth(100);
		trclmnEvent.setText(Loc.get("event"));
		
		treeViewerColumnValue = new TreeViewerColumn(viewer, SWT.NONE);
		trclmnValue = treeViewerColumnValue.getColumn();
		trclmnValue.setWidth(50);
		trclmnValue.setText(Loc.get("value"));
		trclmnValue.setResizable(false);
	
		treeViewerColumnSend = new TreeViewerColumn(viewer, SWT.NONE);
		trclmnSend = treeViewerColumnSend.getColumn();
		trclmnSend.setWidth(40);
		trclmnSend.setText(Loc.get("send"));
		trclmnSend.setResizable(false);	
		
		// A tree that is not yet laid out can have width 0, which gives -55. That value is clamped
		// to 5, which splits into 3 for event and 2 for value (5 * 0.7 = 3.5, truncated).
		int lenev = tree.getSize().x - BUTTONPANE_SIZE - TAILING_SPACE;
		if(lenev < 0) 
			lenev = 5;
		
		int lenevCalc = (int) (lenev * factorWidthEvent);
		trclmnEvent.setWidth(lenevCalc);
		trclmnValue.setWidth(lenev - lenevCalc);
		trclmnValue.setAlignment(SWT.RIGHT);
		if (isMac) {
			// Resizing the event column moves the value column, and this handler then recomputes
			// the value width from the event width. For example, with 400 available and the event
			// column dragged to 300, the value column gets 99 and the ratio becomes 0.75. The
			// ratio is not changed when the move came from the tree resize handler.
			trclmnValue.addControlListener(new ControlListener() {
				@Override
				public void controlMoved(ControlEvent e) {
					int lenev = tree.getSize().x - BUTTONPANE_SIZE
							- TAILING_SPACE;
					if (lenev < 0)
						lenev = 5;

					int lenE = trclmnEvent.getWidth();
					int lenV = lenev - lenE - 1;
					trclmnValue.setWidth(lenV);
					if (!isColumnUpdating)
						factorWidthEvent = lenE/(float)lenev;
					isColumnUpdating = false;
				}

				@Override
				public void controlResized(ControlEvent e) {
				}
			});
		}
		
		
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(
				    ColumnViewerEditorActivationEvent event) {
				// Editing starts on tab traversal, single or double click, Enter and programmatic
				// requests; other keys do not open the editor.
				if (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL ||
						event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION ||
						(event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR) ||
						event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION ||
						event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC)
					return true;
				else 
					return false;
			}
		};
		
	    TreeViewerFocusCellManager focusCellManager = new TreeViewerFocusCellManager(
	            viewer, new FocusCellOwnerDrawHighlighter(viewer));

	     // Tab moves across cells, to neighbouring rows and around within a row; the focus cell is
	     // drawn by the owner-draw highlighter.
	     TreeViewerEditor.create(viewer, focusCellManager,
		        actSupport, ColumnViewerEditor.TABBING_HORIZONTAL
                | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
                | ColumnViewerEditor.TABBING_VERTICAL
		                | ColumnViewerEditor.KEYBOARD_ACTIVATION
		                | ColumnViewerEditor.TABBING_CYCLE_IN_ROW);
		
		// Keep the event/value column ratio when the tree is resized
		if (isMac) {
			viewer.getTree().addControlListener(new ControlListener() {

				@Override
				public void controlMoved(ControlEvent e) {
				}

				@Override
				public void controlResized(ControlEvent e) {
							int lenev = tree.getSize().x - BUTTONPANE_SIZE - TAILING_SPACE;
				if(lenev < 0) 
					lenev = 5;
				// Splits the new available width by the current ratio. For example, a tree 455
				// wide leaves 400, giving 280 for event and 120 for value.
				int lenEnew = (int) (lenev * factorWidthEvent);
				int lenVnew = lenev - lenEnew;
				// lock set width event trigger for value!
				isColumnUpdating	= true;
				// The value width is set before the event width, so the value column move caused
				// by the event width change still finds isColumnUpdating set and leaves the ratio
				// unchanged.
				trclmnValue.setWidth(lenVnew);
				trclmnEvent.setWidth(lenEnew);
				}
			});
		}

		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
		treeViewerColumnValue.setEditingSupport(
				new FoxCmdEditingSupport(viewer, cmdSender));

		// Top-level items are shown expanded when the input is set.
		viewer.setAutoExpandLevel(2);
		foxService.foxCmds.setEventBroker(eventBroker);
		
		bindUI();
		
		FoxCmdButtonProvider buttonProvider = new FoxCmdButtonProvider(cmdSender);
		treeViewerColumnSend.setLabelProvider(buttonProvider);
		viewer.setButtonProvider(buttonProvider);
	}
	
	@Inject
	@Optional
	private void getNotified(@UIEventTopic("cmdschanged") List<AbstractModelObject> cmds) {
		// Buttons created for the old rows are disposed before the same foxCmds object is set
		// again as input and the tree is refreshed.
		viewer.disposeButtons();
		viewer.setInput(foxService.foxCmds);
		viewer.refresh();
	}
	
	private void bindUI(){
		
		// The children of an element are its cmdObjects list followed by its moreEntries list.
		IListProperty childrenProperty = new MultiListProperty(
				new IListProperty[] {
						BeanProperties.list("cmdObjects"),
						BeanProperties.list("moreEntries")});
		
		ObservableListTreeContentProvider contentProvider = 
				new FoxCmdContentProvider(
						childrenProperty.listFactory(), 
						null);
		// The content provider must be in place before setInput, because its known-elements set is
		// what the name and value maps observe.
		viewer.setContentProvider(contentProvider);
		IObservableMap nameMap = 
				BeanProperties.value("name")
						.observeDetail(contentProvider.getKnownElements());
		IObservableMap valueMap = 
				BeanProperties.value("value")
						.observeDetail(contentProvider.getKnownElements());
		IObservableMap[] maps = new IObservableMap[] { nameMap, valueMap };
		ObservableMapCellLabelProvider labelProvider = new FoxCmdLabelProvider(maps);
		viewer.setLabelProvider(labelProvider);
		viewer.setInput(foxService.foxCmds);

	}
	
	@PreDestroy
	public void dispose() {}
	
	@Focus
	public void setFocus() {	
	}
}
