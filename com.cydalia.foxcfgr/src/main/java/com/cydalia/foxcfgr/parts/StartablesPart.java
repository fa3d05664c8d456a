/*
 * Lists the configured nodes whose descriptor carries the startable template, shows each one's
 * name, description, run state and autostart flag in a table, and lets the user start or stop the
 * selected rows. The startAbleNodes list is the single backing store: it is filled by a recursive
 * walk of the configuration and by node-added events, cut down by delete and clean-up events, and
 * read by the content provider on every setInput call. State and autostart changes refresh only
 * the affected row. Start and stop act on the current table selection and go out as commands
 * through FoxService.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxTemplateDesc;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Part for listing startable and stoppable objects.
 *
 */
public class StartablesPart {

	/**
	 * State codes as they arrive in a node's "state" output value; getStatusText and
	 * getStatusImage map them to text and icons.
	 */
	private static final int ENUM_STATE_STOPPED = 1;
	private static final int ENUM_STATE_STARTING = 2;
	private static final int ENUM_STATE_RUNNING = 3;
	private static final int ENUM_STATE_STOPPING = 4;
	private static final int ENUM_STATE_FAILED = 5;

	/**
	 * Icons for the autostart column, chosen by the label provider and created once per part
	 * instance.
	 */
	private Image IMAGE_BOOLEAN_TRUE = ImageCreator.createIcon("boolean1.png");
	private Image IMAGE_BOOLEAN_FALSE = ImageCreator.createIcon("boolean0.png");
	
	/**
	 * Status icons: failed shows red, running shows the plain icon, starting and stopping share
	 * orange, and stopped shows gray.
	 */
	private Image IMAGE_ACTIVE_RED    = ImageCreator.createIcon("ActiveRed.png");
	private Image IMAGE_ACTIVE        = ImageCreator.createIcon("Active.png");
	private Image IMAGE_ACTIVE_ORANGE = ImageCreator.createIcon("ActiveOrange.png");
	private Image IMAGE_ACTIVE_GRAY   = ImageCreator.createIcon("ActiveGray.png");
	
	@Inject FoxService foxService;

	private TableViewer tableViewer;
	private ImageButton startButton;
	private ImageButton stopButton;

	/**
	 * Backing list for the table; StablesPartContentProvider returns it whole, so any change here
	 * shows up only after setInput or refresh is called.
	 */
	private List<FoxNode> startAbleNodes = new LinkedList<FoxNode>();

	/**
	 * Builds a three-column grid: the label and the two buttons fill the first row, and the table
	 * spans all three columns below it. The table is then filled from the current configuration,
	 * and the buttons start disabled when nothing is selected.
	 */
	@PostConstruct
	public void createControls(final Composite parent) {

		GridLayout layout = new GridLayout(3, false);
		parent.setLayout(layout);

		final Label startablesLabel = new Label(parent, SWT.NONE);
		startablesLabel.setText(Loc.get("startable_objects"));
		startablesLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		startButton = new ImageButton(parent, "Play", Loc.get("start_selected"));
		startButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Acts on mouse down rather than on click, starting every node currently selected
				// in the table.
				start();				
				super.mouseDown(e);
			}
		});

		stopButton = new ImageButton(parent, "Stop", Loc.get("stop_selected"));
		stopButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				stop();				
				super.mouseDown(e);
			}
		});
		
		//	Table
		tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);

		Table table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		StablesPartContentProvider contentProvider = new StablesPartContentProvider();
		tableViewer.setContentProvider(contentProvider);

		StablesPartLabelProvider labelProvider = new StablesPartLabelProvider();
		tableViewer.setLabelProvider(labelProvider);

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Keeps the start and stop buttons in step with whether any row is selected.
				checkButtons();
			}
		});

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
	        public void doubleClick(DoubleClickEvent event) {
	            // Only the first selected node is revealed, found in the configuration tree by its
	            // id.
	            IStructuredSelection thisSelection = (IStructuredSelection)event.getSelection();
	            if(thisSelection != null) {
	                Object sel = thisSelection.getFirstElement();
	                if (sel instanceof FoxNode) {
	                	foxService.revealFoxNodeInTree(((FoxNode) sel).getId());
	                }
	            }	                
	        }
	    });

		// Shortcuts: ctrl + p starts, ctrl + t stops
		startButton.setKeyListener(new KeyListener(tableViewer, true, SWT.CTRL, 'p') {
			@Override
			public void keyPressed() {
				start();
			}
		});

		stopButton.setKeyListener(new KeyListener(tableViewer, true, SWT.CTRL, 't') {
			@Override
			public void keyPressed() {
				stop();
			}
		});
		
		// ---- Columns
		// Name column
		TableViewerColumn nameViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		// Columns are created in this order, and StablesPartLabelProvider switches on column index
		// 0 to 3 to match it, so reordering them here means changing that switch too.
		TableColumn nameColumn = nameViewerColumn.getColumn();
		nameColumn.setText(Loc.get("name"));
		nameColumn.setWidth(150);
		nameViewerColumn.setLabelProvider(labelProvider);

		// Description column
		TableViewerColumn descriptionViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);

		TableColumn descriptionColumn = descriptionViewerColumn.getColumn();
		descriptionColumn.setText(Loc.get("description"));
		descriptionColumn.setWidth(200);
		descriptionViewerColumn.setLabelProvider(labelProvider);

		// Status column
		TableViewerColumn statusViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn statusColumn = statusViewerColumn.getColumn();
		statusColumn.setText(Loc.get("state"));
		statusColumn.setWidth(100);
		statusViewerColumn.setLabelProvider(labelProvider);
		
		// Autostart column
		TableViewerColumn autoStartViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn autoStartColumn = autoStartViewerColumn.getColumn();
		autoStartColumn.setText(Loc.get("auto_start"));
		autoStartColumn.setWidth(100);
		autoStartViewerColumn.setLabelProvider(labelProvider);
		// Only the autostart column is editable, through a checkbox editor.
		autoStartViewerColumn.setEditingSupport(new StartablePartEditingSupport(tableViewer));

		// Done after the columns exist, because refreshAll ends with setInput and that triggers
		// labelling.
		StartablesPart.this.refreshAll(foxService.getFoxConf().getConfig());
		checkButtons();
	}
	
	/**
	 * En-/Disable the start and stop button.
	 */
	private void checkButtons() {
		// Both buttons are enabled exactly when at least one row is selected; an empty selection
		// has no first element.
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		boolean enabled = (sel.getFirstElement() != null);
		startButton.setEnabled(enabled);
		stopButton.setEnabled(enabled);
	}

	/**
	 * Start all selected nodes.
	 */
	private void start() {
		// Sends one "start" command per selected row, each carrying a single-id array and the
		// value "true"; every selected element is cast to FoxNode.
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		for (Object o : sel.toArray()) {
		    FoxNode node = (FoxNode) o;
		    foxService.sendCmd(new String[]{node.getId()}, "start", "true");
		}
	}

	/**
	 * Stop all selected nodes.
	 */
	private void stop() {
		// Sends the same "start" command as start(), with the value "false", once per selected
		// row.
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		for (Object o : sel.toArray()) {
		    FoxNode node = (FoxNode) o;
		    foxService.sendCmd(new String[]{node.getId()}, "start", "false");
		}
	}
	 
	@Inject
	@Optional
	private void getNotifiedNodeAdded(@UIEventTopic("nodeAdded") FoxNode node) {
		// The new node joins the list only if its descriptor has the startable template; setInput
		// then redraws the table either way.
		checkNodeIsStartAble(node);
		tableViewer.setInput("data");
	}
	
	@Inject
	@Optional
	private void getNotifiedConf(@UIEventTopic("conf") List<FoxNode> config) {
		// Walks the whole new configuration and adds each startable node; startAbleNodes is not
		// cleared first, which only the cleanUp handler does.
		refreshAll(config);
	}
	
	@Inject
	@Optional
	private void getNotifiedCleanUp(@UIEventTopic("cleanUp") boolean full) {
		// Empties the backing list whatever the value of full, then redraws the table empty.
		startAbleNodes.clear();
		tableViewer.setInput("data");
	}
	
	@Inject
	@Optional
	private void getNotifiedConf(@UIEventTopic("updateProperty") String splittedText) {
		// The payload is ';'-separated with the node id first and the property name second; for
		// example "n7;autostart;..." refreshes the row of node n7, while any other property name
		// is ignored.
		String[] splitted = splittedText.split(";");
		if (splitted.length > 1 && splitted[1].equals("autostart")) {
			String nodeId = splitted[0];
			for(FoxNode node : startAbleNodes) {
    			if (node.getId().equals(nodeId)) {
    				// Refreshes only the first node whose id matches; a node not in the list is
    				// silently ignored.
    				tableViewer.refresh(node);					// Only this node
    				break;
    			}
    		}
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedUpdateVals(@UIEventTopic("updateVals") String datas) {
		/*
		 * Used for status changes.
		 */
		String[] splitted = datas.split(";");
		// Same format as property updates: only a "state" output change for a listed node causes a
		// row refresh, so the status text and icon follow the run state.
		if (splitted.length > 1 && splitted[1].equals("state")) {
			String nodeId = splitted[0];
			
			for(FoxNode node : startAbleNodes) {
    			if (node.getId().equals(nodeId)) {
    				tableViewer.refresh(node);					// Only this node
    				break;
    			}
    		}
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedNodeDeleted(@UIEventTopic("nodeDeleted") String nodeId) {
		// Matches are collected first and removed afterwards, so startAbleNodes is never changed
		// while the loop walks over it.
		List<FoxNode> deletedNodes = new LinkedList<FoxNode>();
	// Node from this event or childs from this node
		for(FoxNode node : startAbleNodes) {
			// Catches both the deleted node itself and any listed descendant, as decided by
			// foxService.isChildOfDeletedNode.
			if (node.getId().equals(nodeId) || foxService.isChildOfDeletedNode(nodeId, node)) {
				deletedNodes.add(node);
				continue;
			}
		}
		
		// The table is redrawn only if something was actually removed.
		if (deletedNodes.size() > 0) {
			// Delete nodes
			for (FoxNode node : deletedNodes) {
				startAbleNodes.remove(node);
			}
			tableViewer.setInput("data");
		}
	}
	
	/**
	 * Depth-first walk: each node is checked before its children, so a parent is listed ahead of
	 * its descendants. Because setInput runs at the end of every recursive call, the table is
	 * redrawn once per level visited; a null or empty child list ends the recursion.
	 */
	private void refreshAll(List<FoxNode> rootNodes) {
		for (FoxNode node : rootNodes) {
			checkNodeIsStartAble(node);

			if (node.getFoxNodes() != null && node.getFoxNodes().size() > 0) {
				// Children
				refreshAll(node.getFoxNodes());
			}
		}

		tableViewer.setInput("data");
	}
	
	private void checkNodeIsStartAble(FoxNode node) {
		// Nodes with no descriptor or no template list are skipped. A node is added once for every
		// template entry whose id is "fox.tpl.startable".
		FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
		if (desc == null || desc.getTemplateDescs() == null) {
			return;
		}
		// Has descriptor the startable template
		for (FoxTemplateDesc td : desc.getTemplateDescs()) {
			if (td.getId().equals("fox.tpl.startable")) {
				startAbleNodes.add(node);
			}
		}
	}
	
	/**
	 * Ignores the input object completely; the "data" passed to setInput only serves to make the
	 * viewer fetch getElements again.
	 */
	private class StablesPartContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return StartablesPart.this.startAbleNodes.toArray();
		}
	}
	
	/**
	 * One provider serves all four columns and chooses what to draw from the column index;
	 * elements that are not FoxNode are left untouched.
	 */
	private class StablesPartLabelProvider extends CellLabelProvider {

		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof FoxNode) {
				FoxNode node = (FoxNode) cell.getElement();

				switch (cell.getColumnIndex()) {

				case 0:
					// Name Column (+ icon)
					cell.setText(node.getName());
					// The name cell's icon comes from the node's descriptor, looked up again by
					// descId on every redraw.
					FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
					cell.setImage(desc.getIcon());
					break;

				case 1:
					// Description
					cell.setText(node.getDesc());
					break;

				case 2:
					// Status
					Object o = node.getOutputValues().get("state");
					cell.setText(getStatusText(o));
					cell.setImage(getStatusImage(o));
					break;
					
				case 3:
					// Autostart
					Object autoStartObject = node.getPropertyValues().get("autostart");
					if (autoStartObject != null) {
						Boolean autoStart = false;
						if (autoStartObject instanceof Boolean) {
							autoStart = ( (Boolean) autoStartObject);
						}	
						else if (autoStartObject instanceof String) {
							String autoStartString = (String) autoStartObject;
							if (autoStartString.equals("true")) {
								autoStart = true;
							}
							else if (autoStartString.equals("false")) {
								autoStart = false;
							}
							else {
								autoStart = false;
							}
						}
						if (autoStart) {
							cell.setImage(IMAGE_BOOLEAN_TRUE);
						}
						else {
							cell.setImage(IMAGE_BOOLEAN_FALSE);
						}

					}
					else {
						cell.setImage(null);
					}
					break;
					
				default:
					cell.setText("");
					cell.setImage(null);
					break;
				}
				
			}
		}
	};
	
	/**
	 * Autostart checkbox editing, available on every row; the edit is sent to the service rather
	 * than written into the node.
	 */
	private class StartablePartEditingSupport extends EditingSupport {

		private TableViewer viewer;

		public StartablePartEditingSupport(TableViewer viewer) {
			super(viewer);
			this.viewer = viewer;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return new CheckboxCellEditor(viewer.getTable());
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			// Reads autostart with the same rules as the label provider, but turns a missing value
			// into false so the checkbox always gets a Boolean.
			FoxNode node = (FoxNode) element;
			Object autoStartObject = node.getPropertyValues().get("autostart");
			if (autoStartObject != null) {
				Boolean autoStart = false;
				if (autoStartObject instanceof Boolean) {
					autoStart = ( (Boolean) autoStartObject);
				}	
				else if (autoStartObject instanceof String) {
					String autoStartString = (String) autoStartObject;
					if (autoStartString.equals("true")) {
						autoStart = true;
					}
					else if (autoStartString.equals("false")) {
						autoStart = false;
					}
					else {
						autoStart = false;
					}
				}
				
				return autoStart;
				
			}
			else {
				return false;
			}
		}

		@Override
		protected void setValue(Object element, Object value) {
			FoxNode node = (FoxNode) element;
			// The checkbox value is turned into a string by concatenation, so true is sent as
			// "true". The node itself is not changed here; its row is redrawn when an
			// updateProperty event naming autostart arrives.
			foxService.sendUpdateProperty("autostart", value + "", node.getId());
		}
	}
	
	/**
	 * Turns a state value into its icon. Integers are used directly and Strings are parsed; any
	 * other type keeps -1 and, like any unlisted code, gives no image. For example, "3" parses to
	 * ENUM_STATE_RUNNING and gives IMAGE_ACTIVE.
	 */
	private Image getStatusImage(Object valueObject) {
		if (valueObject == null) {
			return null;
		}
		
		int value = -1;
		
		if (valueObject instanceof Integer) {
			value = (Integer) valueObject;
		}
		else if (valueObject instanceof String) {
			value = Integer.parseInt((String) valueObject);
		}
		
		if (value == ENUM_STATE_FAILED) {
			return IMAGE_ACTIVE_RED;
		}
		else if (value == ENUM_STATE_RUNNING) {
			return IMAGE_ACTIVE;
		}
		else if (value == ENUM_STATE_STARTING) {
			return IMAGE_ACTIVE_ORANGE;
		}
		else if (value == ENUM_STATE_STOPPED) {
			return IMAGE_ACTIVE_GRAY;
		}
		else if (value == ENUM_STATE_STOPPING) {
			return IMAGE_ACTIVE_ORANGE;
		}
		return null;

	}
	
	/**
	 * Uses the same value handling as getStatusImage but returns localized text, with an empty
	 * string for null or an unknown code.
	 */
	private String getStatusText(Object valueObject) {
		if (valueObject == null) {
			return "";
		}
		
		int value = -1;
		
		if (valueObject instanceof Integer) {
			value = (Integer) valueObject;
		}
		else if (valueObject instanceof String) {
			value = Integer.parseInt((String) valueObject);
		}

		if (value == ENUM_STATE_FAILED) {
			return Loc.get("status_state_failed");
		}
		else if (value == ENUM_STATE_RUNNING) {
			return Loc.get("status_state_running");
		}
		else if (value == ENUM_STATE_STARTING) {
			return Loc.get("status_state_starting");
		}
		else if (value == ENUM_STATE_STOPPED) {
			return Loc.get("status_state_stopped");
		}
		else if (value == ENUM_STATE_STOPPING) {
			return Loc.get("status_state_stopping");
		}
		else {
			return "";
		}
	}
}
