/*
 * Shows the service's status tree in a three-column tree (state, value, timestamp) bound through
 * JFace data binding to bean properties. Column widths are kept as fractions of the tree width: a
 * tree resize spreads the width using the stored fractions, while a user moving a column
 * recomputes the fractions from the actual widths. The isColumnUpdating flag links the two so that
 * widths set in code do not overwrite the fractions. Ctrl+C copies the selected entry's value to
 * the clipboard as both RTF and plain text.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.status.FoxStatusCategory;
import com.cydalia.foxcfgr.status.FoxStatusContentProvider;
import com.cydalia.foxcfgr.status.FoxStatusEntry;
import com.cydalia.foxcfgr.status.FoxStatusLabelProvider;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Status/Statistic part.
 *
 */
public class StatusPart {

	private TreeViewer viewer;
	private Tree tree;

	// These used for calculating the width in percent.
	private float factorWidthStatus = 0.5f;
	/**
	 * The timestamp column has no factor of its own; it takes whatever width is left after status
	 * and value.
	 */
	private float factorWidthValue = 0.3f;

	/**
	 * Set just before the tree resize handler assigns widths, and cleared by the next column-move
	 * handler, so that move does not recompute the factors.
	 */
	private boolean isColumnUpdating = false;

	private TreeColumn trclmnStatus;
	private TreeColumn trclmnValue;
	private TreeColumn trclmnTimestamp;
	
	@Inject FoxService foxService;

	/**
	 * Used both as a pixel margin subtracted from the tree width and as the auto-expand level.
	 */
	static final int BUTTONPANE_SIZE = 2;

	@PostConstruct
	public void createControls(Composite parent, IEclipseContext context) {
	    
		// A MyTreeViewer, so that status categories are expanded as soon as they are shown.
		viewer = new MyTreeViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);

		tree = viewer.getTree();

		tree.setHeaderVisible(true);
		if (FoxUtils.isWindows()) {
			tree.setLinesVisible(true);
		}

		// ---- Columns
		// Status column
		TreeViewerColumn treeViewerColumnStatus = new TreeViewerColumn(viewer,
				SWT.NONE);

		trclmnStatus = treeViewerColumnStatus.getColumn();
		trclmnStatus.setWidth(80);
		trclmnStatus.setText(Loc.get("state"));
		
		// Value column
		TreeViewerColumn treeViewerColumnValue = new TreeViewerColumn(viewer,
				SWT.NONE);

		trclmnValue = treeViewerColumnValue.getColumn();
		trclmnValue.setWidth(80);
		trclmnValue.setText(Loc.get("value"));

		viewer.setAutoExpandLevel(BUTTONPANE_SIZE);

		// Timestamp column
		TreeViewerColumn treeViewerColumnTimestamp = new TreeViewerColumn(
				viewer, SWT.NONE);

		trclmnTimestamp = treeViewerColumnTimestamp.getColumn();
		trclmnTimestamp.setWidth(40);
		trclmnTimestamp.setText(Loc.get("timestamp"));

		// Value column listener
		trclmnValue.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
			}

			@Override
			public void controlMoved(ControlEvent e) {
				int lenev = tree.getSize().x;
				int lenS = trclmnStatus.getWidth();
				int lenT = trclmnTimestamp.getWidth();
				// Value column width is whatever remains once status, timestamp and the margin are
				// taken away. The fractions are stored against the full tree width here, whereas
				// the timestamp handler and the resize handler use the width minus the margin.
				int lenV = lenev - lenS - lenT - BUTTONPANE_SIZE;
				trclmnValue.setWidth(lenV);

				if (!isColumnUpdating) {
					factorWidthStatus = (float) lenS / lenev;
				}
				if (!isColumnUpdating) {
					factorWidthValue = (float) lenV / lenev;
				}
				isColumnUpdating = false;
			}

		});

		// Timestamp column listener
		trclmnTimestamp.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
			}

			@Override
			public void controlMoved(ControlEvent e) {
				// Mirror of the value column handler: the timestamp column takes the remaining
				// width, and the fractions are stored unless a code-driven resize is under way.
				int lenev = tree.getSize().x - BUTTONPANE_SIZE;
				int lenS = trclmnStatus.getWidth();
				int lenV = trclmnValue.getWidth();
				int lenT = lenev - lenS - lenV;
				trclmnTimestamp.setWidth(lenT);
				if (!isColumnUpdating) {
					factorWidthStatus = (float) lenS / lenev;
				}
				if (!isColumnUpdating) {
					factorWidthValue = (float) lenV / lenev;
				}
				isColumnUpdating = false;
			}
		});

		// Tree viewer
		viewer.getTree().addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				// Example: a tree 402 pixels wide gives lenev 400; with factors 0.5 and 0.3 the
				// widths become 200, 120 and the remaining 80. Casting to int rounds down, and the
				// timestamp column absorbs the remainder.
				int lenev = tree.getSize().x - BUTTONPANE_SIZE;
				int lenSnew = (int) (lenev * factorWidthStatus);
				int lenVnew = (int) (lenev * factorWidthValue);
				int lenTnew = lenev - lenSnew - lenVnew;
				isColumnUpdating = true;
				trclmnStatus.setWidth(lenSnew);
				trclmnValue.setWidth(lenVnew);
				trclmnTimestamp.setWidth(lenTnew);
			}

			@Override
			public void controlMoved(ControlEvent e) {
			}
		});

		// Copy shortcut
		viewer.getTree().addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Copy with ctrl + c
				if (e.stateMask == SWT.MOD1
						&& e.keyCode == 99) {

					// Only the first selected element is copied, and only when it is a
					// FoxStatusEntry.
					IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();

					if (sel != null) {
						Object o = sel.getFirstElement();

						if (o instanceof FoxStatusEntry) {
							FoxStatusEntry se = (FoxStatusEntry) o;

							// Create a clipboard object and set the content
							Clipboard clipboard = new Clipboard(Display
									.getCurrent());

							String textData = se.getValue();

							// Backslashes are escaped first, so the backslashes added before
							// braces are not doubled again; for example a{b becomes a\{b inside
							// the RTF group.
							String rtfData = "{\\rtf1\\bi " + textData.replace("\\", "\\\\")
									.replace("{", "\\{").replace("}", "\\}") + "}";

							// Transfers and data are matched by position: RTF first, plain text
							// second.
							Transfer[] transfers = new Transfer[] {
									RTFTransfer.getInstance(),
									TextTransfer.getInstance() };
							Object[] data = new Object[] { rtfData,
									textData };
							
							clipboard.setContents(data, transfers);
							clipboard.dispose();
						}
					}
				}
			}
		});
		
		bindUI();
	}

	/**
	 * Used for adding the custom expand handling of FoxStatusCategory.
	 *
	 */
	public class MyTreeViewer extends TreeViewer {
		public MyTreeViewer(Composite parent, int style) {
			super(parent,style);
		}
		
		@Override
		protected void updatePlus(Item item, Object element) {
			// After the normal plus-sign handling, a FoxStatusCategory has its children created at
			// once and is expanded.
			super.updatePlus(item, element);
			
			// allow expanding category elements
			if (element instanceof FoxStatusCategory) {
				createChildren(item);
				setExpanded(item, true);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void bindUI() {
		// An element's children are its "statusObjects" list followed by its "moreEntries" list,
		// joined in that order.
		IListProperty childrenProperty = new MultiListProperty(
				new IListProperty[] {
						BeanProperties.list("statusObjects"),
						BeanProperties.list("moreEntries")});

		ObservableListTreeContentProvider contentProvider = new FoxStatusContentProvider(
				childrenProperty.listFactory(), null);
		viewer.setContentProvider(contentProvider);
		// The three maps track name, value and timeStamp for every element the content provider
		// knows about, so bean property changes redraw the cells. Their order in the array matches
		// the column order.
		IObservableMap nameMap = BeanProperties.value("name").observeDetail(
				contentProvider.getKnownElements());
		IObservableMap valueMap = BeanProperties.value("value").observeDetail(
				contentProvider.getKnownElements());
		IObservableMap tsMap = BeanProperties.value("timeStamp").observeDetail(
				contentProvider.getKnownElements());

		IObservableMap[] maps = new IObservableMap[] { nameMap, valueMap, tsMap };

		ObservableMapCellLabelProvider labelProvider = new FoxStatusLabelProvider(
				maps);

		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.setLabelProvider(labelProvider);
		// Binding starts with the service's foxStatus object as the tree root; it runs last in
		// createControls, after the columns and listeners exist.
		viewer.setInput(foxService.foxStatus);
	}

	@PreDestroy
	public void dispose() {

	}

	@Focus
	public void setFocus() {

	}

}
