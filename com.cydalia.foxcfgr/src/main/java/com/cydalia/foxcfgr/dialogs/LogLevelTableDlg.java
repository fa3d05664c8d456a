/*
 * Builds a dialog that lists LogLevelObject entries in a table: a class-name column followed by
 * seven level columns, OFF through ALL, and a search field above it that narrows the rows by class
 * name. The constructor wraps the given list in a LogLevelObjects bean. createDialogArea builds
 * the search field and the table, then calls bindUI, which attaches the content and label
 * providers, creates the columns and sets the bean's observed list as input. Typing in the search
 * field stores the lower-cased text in the shared TreeFilter and refreshes the viewer. Edits to a
 * level cell go through LogLevelTableEditingSupport, which sends each change to the FoxService.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for viewing and changing log levels of classes.
 */
public class LogLevelTableDlg extends MyDialog {
	
	private FoxService foxService;

	private Text nameText;
	private Combo levelCombo;
	private Text searchText;
	private TableViewer viewer;
	
	/**
	 * Table viewer filter.
	 */
	private TreeFilter treeFilter = new TreeFilter();

	/**
	 * LogLevel object list.
	 */
	private LogLevelObjects logLevelObjects;
	

	/**
	 * @param parentShell Parent shell.
	 * @param foxService Fox service interface.
	 * @param logLevelClasses Log level objects shown in the table.
	 */
	public LogLevelTableDlg(Shell parentShell, FoxService foxService, List<LogLevelObject> logLevelClasses) {
		super(parentShell, Loc.get("log_level_table"), "Logging", new Point(640, 800), true, true, true);
		this.foxService = foxService;
		// The list is wrapped in a bean so that bindUI can observe its "logLevelObjects" property
		// as the viewer's input.
		logLevelObjects = new LogLevelObjects();
		logLevelObjects.setLogLevelObjects(logLevelClasses);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		
		// The search field is added to parent, not to container, so it and the table are stacked
		// in parent's one-column grid.
		searchText = new Text(parent, SWT.SEARCH | SWT.ICON_CANCEL);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 9, 1));
		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The filter keeps its own lower-cased copy of the text. refresh() runs select()
				// again for every element, so rows are hidden or shown while the user types. The
				// listener reads viewer, which is assigned further down this method but before any
				// typing can happen.
				treeFilter.setSearchText(searchText.getText());
				viewer.refresh();
			}
		});
		
        viewer = new TableViewer(parent, SWT.NO_FOCUS | SWT.HIDE_SELECTION | SWT.BORDER);
        viewer.getTable().setLinesVisible(true);
        viewer.getTable().setHeaderVisible(true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 1;
		viewer.getTable().setLayoutData(gridData);
		// paint selected rows with a plain background instead of the selection highlight
        viewer.getTable().addListener(SWT.EraseItem, new Listener() {
			public void handleEvent(Event event) {
				// Rows that are not selected keep SWT's normal erase, so only selected rows get
				// the custom background.
				if ((event.detail & SWT.SELECTED) == 0) return; /* item not selected */

				// The client-area width is used, not the cell bounds, so the white fill covers the
				// whole row across all columns.
				int clientWidth = viewer.getTable().getClientArea().width;

				GC gc = event.gc;

				gc.setForeground(viewer.getTable().getDisplay().getSystemColor(SWT.COLOR_TITLE_FOREGROUND));				
				gc.getBackground();

                gc.setBackground(viewer.getTable().getDisplay().getSystemColor(SWT.COLOR_WHITE));
                gc.fillRectangle(0, event.y, clientWidth, event.height);

                // Clearing the SELECTED bit tells SWT not to draw the native selection highlight
                // over the white fill.
                event.detail &= ~SWT.SELECTED; /* selected not highlighted */
				return;
			}

		});
        
		// The filter is added once. Later searches change its state in place and only need a
		// refresh.
		viewer.addFilter(treeFilter);
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
			}
		});	
		
		// bindUI needs the viewer created above, and it also creates the columns, so it must run
		// last.
		bindUI();
		
		return container;
	}

	/**
	 * Bind the table viewer to the log level objects.
	 */
	private void bindUI() {
		LogLevelTableContentProvider contentProvider = new LogLevelTableContentProvider();
		viewer.setContentProvider(contentProvider);
		
		// The map follows the named property on every element the content provider knows. It is
		// passed to an ObservableMapCellLabelProvider, which updates labels when an observed value
		// changes.
		IObservableMap nameObserveMap = BeanProperties.value("logLevelObjects").observeDetail(contentProvider.getKnownElements());
		IObservableMap[] labelMaps = { nameObserveMap };
		
		LogLevelTableLabelProvider labelProvider = new LogLevelTableLabelProvider(labelMaps);
		createColumns(labelProvider);
		viewer.setLabelProvider(labelProvider);
		
		// The input is an observable view of the bean's list property, not a plain copy of the
		// list.
		IObservableList input = BeanProperties.list(LogLevelObjects.class, "logLevelObjects").observe(logLevelObjects);
		viewer.setInput(input);
	}	

	/**
	 * Create table columns.
	 * 
	 * @param labelProvider Label provider.
	 */
	private void createColumns(LogLevelTableLabelProvider labelProvider) {
		// Column positions matter. The class name is index 0, and the level columns are indices 1
		// to 7 (OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL). The number given to each editing
		// support, and the index the label provider reads, must match this order, so inserting a
		// column shifts every mapping.
		TableViewerColumn c;
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_class_name"));
		c.getColumn().setWidth(280);
		c.setLabelProvider(labelProvider);
		
		// All seven level columns share this 50-pixel width. The name column is 280 pixels wide.
		int width = 50;
		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_off"));
		c.getColumn().setWidth(width);
		c.setLabelProvider(labelProvider);
		c.setEditingSupport(new LogLevelTableEditingSupport(viewer, 1, foxService));
		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_error"));
		c.getColumn().setWidth(width);
		c.setLabelProvider(labelProvider);
		c.setEditingSupport(new LogLevelTableEditingSupport(viewer, 2, foxService));
		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_warn"));
		c.getColumn().setWidth(width);
		c.setLabelProvider(labelProvider);
		c.setEditingSupport(new LogLevelTableEditingSupport(viewer, 3, foxService));
		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_info"));
		c.getColumn().setWidth(width);
		c.setLabelProvider(labelProvider);
		c.setEditingSupport(new LogLevelTableEditingSupport(viewer, 4, foxService));
		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_debug"));
		c.getColumn().setWidth(width);
		c.setLabelProvider(labelProvider);
		c.setEditingSupport(new LogLevelTableEditingSupport(viewer, 5, foxService));
		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_trace"));
		c.getColumn().setWidth(width);
		c.setLabelProvider(labelProvider);
		c.setEditingSupport(new LogLevelTableEditingSupport(viewer, 6, foxService));
		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("log_level_table_all"));
		c.getColumn().setWidth(width);
		c.setLabelProvider(labelProvider);
		c.setEditingSupport(new LogLevelTableEditingSupport(viewer, 7, foxService));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is Close, with the CANCEL id. Level changes have already been sent to
		// the service when each cell was edited, so there is nothing to apply on close.
		createButton(parent, CANCEL, IDialogConstants.CLOSE_LABEL, true);
	}


	/**
	 * Table content object filter.
	 */
	class TreeFilter extends ViewerFilter {
		
		/**
		 * Null means no filtering: select() accepts every element.
		 */
		private String searchText = null;
		
		/**
		 * The text is lower-cased once here, so select() can compare it with the lower-cased class
		 * name without regard to case.
		 */
		public void setSearchText(String searchText) {
			this.searchText = searchText;
			if (searchText != null) {
				this.searchText = this.searchText.toLowerCase();
			}
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// An empty string is not null. It reaches the contains check below, which is true for
			// every class name, so all rows stay visible.
			if (searchText == null) {
				return true;
			}
			if (element instanceof LogLevelObject) {
				LogLevelObject obj = (LogLevelObject) element;
				
				// check class name
				if (obj.getClassName().toLowerCase().contains(searchText)) {
					return true;
				}
			}
			// While search text is set, elements that are not LogLevelObject instances are always
			// hidden.
			return false;
		}
	};	
	
}
