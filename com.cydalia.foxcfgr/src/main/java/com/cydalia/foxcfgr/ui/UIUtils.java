/*
 * Holds static SWT and JFace helpers used across the UI. One set stretches the last column of a
 * table or tree to fill the remaining width, and another builds margin-free grid layouts.
 * Context-menu helpers rebuild the menu on each opening from the visible actions. Other helpers
 * build multi-line tooltip text for events and nodes, convert colors between "#RRGGBB" strings and
 * RGB, work out parent check states in checkbox trees from their children, and add grey prompt
 * text to text fields.
 */
package com.cydalia.foxcfgr.ui;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class UIUtils {
	
	/**
	 * The last column gets the client width minus the other columns' widths, redone when the table
	 * resizes or any listed column is resized; for example, client width 500 with columns of 120
	 * and 80 gives 300. The last column has no listener of its own.
	 */
	public static void autoResizeColumns(final Table table, final TableColumn lastColumn, final TableColumn... otherColumns) {
		table.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				updateColumnWidth(table, lastColumn, otherColumns);
			}
		});
		
		for (TableColumn column : otherColumns) {
			column.addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					updateColumnWidth(table, lastColumn, otherColumns);
					super.controlResized(e);
				}
			});
		}
	}
	
	/**
	 * Tree version of the table overload above, with the same width rule and triggers.
	 */
	public static void autoResizeColumns(final Tree tree, final TreeColumn lastColumn, final TreeColumn... otherColumns) {
		tree.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				updateColumnWidth(tree, lastColumn, otherColumns);
			}
		});
		
		for (TreeColumn column : otherColumns) {
			column.addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					updateColumnWidth(tree, lastColumn, otherColumns);
					super.controlResized(e);
				}
			});
		}
	}
	
	private static void updateColumnWidth(Table table, TableColumn lastColumn, TableColumn... otherColumns) {
		int width = 0;
		for (TableColumn column : otherColumns) {
			width = width + column.getWidth();
		}
		lastColumn.setWidth(table.getClientArea().width - width);
	}
	
	private static void updateColumnWidth(Tree tree, TreeColumn lastColumn, TreeColumn... otherColumns) {
		int width = 0;
		for (TreeColumn column : otherColumns) {
			width = width + column.getWidth();
		}
		lastColumn.setWidth(tree.getClientArea().width - width);
	}

	public static GridLayout getCustomGridLayout(int numColumns, boolean makeColumnsEqualWidth) {
		GridLayout gl = new GridLayout(numColumns, makeColumnsEqualWidth);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		return gl;
	}

	public static void createMenu(ColumnViewer tableViewer, final Action... actions) {
		createMenu(tableViewer.getControl(), actions);
	}
	
	/**
	 * Remove-all-when-shown empties the menu before each opening, so the listener refills it and
	 * MyAction.isVisible is checked at every opening. Other Action types are always added, and the
	 * array order is kept.
	 */
	public static void createMenu(Control control, final Action... actions) {
		MenuManager menuManager = new MenuManager("#PopupMenu");
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				for (Action action : actions) {
					boolean visible = true;
					
					if (action instanceof MyAction) {
						visible = ((MyAction) action).isVisible();
					}

					if (visible) {
						manager.add(action);
					}
				}
			}
		});
		Menu menu = menuManager.createContextMenu(control);
		control.setMenu(menu);
	}
	
	/**
	 * Same per-opening filtering as the Control overload, attached to a Composite.
	 */
	public static void createMenu(Composite composite, final Action... actions) {
		MenuManager menuManager = new MenuManager("#PopupMenu");
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				for (Action action : actions) {
					boolean visible = true;
					
					if (action instanceof MyAction) {
						visible = ((MyAction) action).isVisible();
					}

					if (visible) {
						manager.add(action);
					}
				}
			}
		});
		Menu menu = menuManager.createContextMenu(composite);
		composite.setMenu(menu);
	}

	/**
	 * Lines are the name with key in brackets, each extra entry indented by two spaces, a
	 * non-blank description, then after a blank line the value with optional unit. Last comes the
	 * event history from the node's input or output timestamps, chosen by isInEvent.
	 */
	public static String getEventToolTipText(String name, String key, List<String> moreEntryNames, String desc, FoxNode node, String value, String unit, boolean isInEvent) {
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		sb.append(" [");
		sb.append(key);
		sb.append("]");
		
		if (moreEntryNames != null) {
			for (String sse : moreEntryNames) {
				sb.append("\n");
				sb.append("  ");
				sb.append(sse);
			}
		}
		
		if (desc != null && desc.trim().equals("") == false) {
			sb.append("\n");
			sb.append(desc);
		}
		
		if (value != null) {
			sb.append("\n\n");
			sb.append(value);
			if (unit != null) {
				sb.append(" ");
				sb.append(unit);
			}
		}
		
		if (node != null) {
			List<Long> timestamps;
			
			if (isInEvent) {
				timestamps = node.getInputTimestamps(key);
			}
			else {
				timestamps = node.getOutputTimestamps(key);
			}
			
			if (timestamps != null) {
				// The history header is added whenever the list is non-null, even if it is empty
				// or holds no positive timestamps.
				sb.append("\n\n" + Loc.get("event_history"));
				
				// Walks the list from its end, so entries appear in reverse list order, and zero
				// or negative stamps are skipped.
				ListIterator<Long> it = timestamps.listIterator(timestamps.size());
				while (it.hasPrevious()) {
					long ts = it.previous();
					if (ts > 0) {
						sb.append("\n");
						Date date = new Date(ts);
						SimpleDateFormat df = new SimpleDateFormat(" HH:mm:ss.SSS (dd.MM.yyyy)");
						String s = df.format(date);
						sb.append(s);
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Expects a non-null node. The description and version labels are always written, but their
	 * values only when present, and the version comes from the descriptor the service returns for
	 * the node's descriptor id.
	 */
	public static String getNodeToolTipText(FoxNode node, FoxService foxService) {
		StringBuffer sb = new StringBuffer();
		sb.append(Loc.get("name") + " : ");
		sb.append(node.getName());
		sb.append("\n");
		sb.append(Loc.get("description") + " : ");
		if (node.getDesc() != null) {
			sb.append(node.getDesc());
		}
		sb.append("\n");
		sb.append(Loc.get("object_type") + " : ");
		sb.append(node.getDescId());
		sb.append("\n");
		sb.append(Loc.get("object_id") + " : ");
		sb.append(node.getId());
		sb.append("\n");
		sb.append(Loc.get("version") + " : ");
		FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
		if (desc != null) {
			sb.append(desc.getVersion());
		}
		return sb.toString();
	}
	
	/**
	 * Expects "#RRGGBB" and skips the first character; for example, "#1A2B3C" gives (26, 43, 60),
	 * and null gives white. Shorter text or non-hex digits make the parse throw.
	 */
	public static RGB fromHex(String colorStr) {
		if (colorStr == null) return new RGB(255, 255, 255);
		else return new RGB(
				Integer.valueOf(colorStr.substring(1, 3), 16),
				Integer.valueOf(colorStr.substring(3, 5), 16),
				Integer.valueOf(colorStr.substring(5, 7), 16));
	}
	
	public static String toHex(int r, int g, int b) {
		return "#" + toBrowserHexValue(r) + toBrowserHexValue(g) + toBrowserHexValue(b);
	}
	
	/**
	 * Keeps only the low 8 bits, pads to two digits and uppercases; for example, toHex(10, 255,
	 * 256) gives "#0AFF00", because 256 & 0xff is 0.
	 */
	private static String toBrowserHexValue(int number) {
		StringBuilder builder = new StringBuilder(Integer.toHexString(number & 0xff));
		while (builder.length() < 2) {
			builder.insert(0, "0");
		}
		return builder.toString().toUpperCase();
	}

	/**
	 * Updates the check and grayed state of a {@link CheckboxTreeViewer}.
	 * All items are collected in a list, children before their parents.
	 * After this process, every item that has subobjects is handled again,
	 * depending on its subobjects. If all subobjects are checked, the item
	 * will be checked too. If some subobjects are checked or grayed, the
	 * item will be checked and grayed. In all other cases, the TreeItem will
	 * not be checked or grayed.
	 */
	public static void updateCheckTreeViewer(CheckboxTreeViewer treeViewer) {
		// Every item is put at the front before its descendants are, so each child ends up before
		// its parent and parents are judged on children already updated.
		List<TreeItem> items = new LinkedList<TreeItem>();
		// first, walk through all nodes
		for (TreeItem item : treeViewer.getTree().getItems()) {
			// add item to list
			items.add(0, item);
			// recursive
			updateCheckboxTreeViewerAddAllTreeItemsToList(items, item);
		}
		
		// Leaves keep their own state; only items with children are recalculated.
		for (TreeItem item : items) {
			if (item.getItems() != null && item.getItems().length > 0) {
				int checked = 0;
				boolean allChecked = true;
				for (TreeItem children : item.getItems()) {
					// A grayed child alone makes the parent partial, so the loop stops at once.
					if (children.getGrayed()) {
						checked = 1;
						allChecked = false;
					}
					else {
						if (children.getChecked()) {
							checked++;
						}
						else {
							allChecked = false;
						}
					}
					// Once one child is on and another is not, the result is partial, so the
					// remaining children need not be checked; for example, children checked then
					// unchecked give checked 1, allChecked false, and the parent becomes checked
					// and grayed.
					if (allChecked == false && checked > 0) break;
				}
				if (allChecked) {
					item.setGrayed(false);
					item.setChecked(true);
				}
				else {
					if (checked > 0) {
						item.setGrayed(true);
						item.setChecked(true);
					}
					else {
						item.setGrayed(false);
						item.setChecked(false);
					}
				}
			}
		}
	}
	
	/**
	 * Recursive method for adding all subobjects of item to the treeItems.
	 * This method should only be used for {@link #updateCheckTreeViewer(CheckboxTreeViewer)}
	 * method.
	 */
	private static void updateCheckboxTreeViewerAddAllTreeItemsToList(List<TreeItem> treeItems, TreeItem item) {
		if (item.getItems() != null && item.getItems().length > 0) {
			for (TreeItem ti : item.getItems()) {
				// add item to list
				treeItems.add(0, ti);
				// recursive
				updateCheckboxTreeViewerAddAllTreeItemsToList(treeItems, ti);
			}
		}
	}

	/**
	 * Does not set the prompt at first; it appears after focus leaves an empty field. Text that
	 * equals the prompt is cleared on focus even if the user typed it, and the null foreground
	 * restores the default color.
	 */
	public static void addPrompt(final Text text, final String defaultText) {
		text.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				if (text.getText().equals(defaultText)) {
					text.setText("");
					text.setForeground(null);
				}
			}
			public void focusLost(FocusEvent e) {
				if (text.getText().equals("")) {
					text.setText(defaultText);
					text.setForeground(text.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				}
			}
		});
	}
}
