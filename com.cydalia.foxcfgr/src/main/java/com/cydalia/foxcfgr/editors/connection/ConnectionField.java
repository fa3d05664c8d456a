/*
 * Connection endpoint for one command or status entry of a node figure. An input wraps a
 * FoxCmdEntry and an output a FoxStatusEntry. The constructor copies name, type, key and unit from
 * that entry, builds the label and icon through the base class, then adds value-specific sub
 * connections for boolean and tristate types. Mouse events on the icon are forwarded to the root
 * FigureContainer with this field as the source.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.Common;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.status.FoxStatusEntry;
import com.cydalia.foxcfgr.ui.UIUtils;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;

public class ConnectionField extends AbstractConnectionField {
	private NodeFigure parentFigure;
	private AbstractModelObject foxEntry;
	private boolean isInput;
	private int type;
	private String key;

	private List<SubConnectionField> subConnections = new LinkedList<SubConnectionField>();

	public ConnectionField(AbstractModelObject foxEntry, boolean isInput, FigureContainer root, NodeFigure parentFigure,
			boolean used) {
		super(root);
		this.foxEntry = foxEntry;
		this.parentFigure = parentFigure;
		this.isInput = isInput;

		String name;
		String unit;
		if (isInput) {
			// The cast throws ClassCastException if an input is not given a FoxCmdEntry; outputs
			// likewise need a FoxStatusEntry.
			FoxCmdEntry cmdEntry = (FoxCmdEntry) foxEntry;
			name = cmdEntry.getName();
			type = cmdEntry.getType();
			key = cmdEntry.getKey();
			unit = cmdEntry.getUnit();
		} else {
			FoxStatusEntry statusEntry = (FoxStatusEntry) foxEntry;
			name = statusEntry.getName();
			type = statusEntry.getType();
			key = statusEntry.getKey();
			unit = statusEntry.getUnit();
		}

		// The fields must be set before create, because setToolTipText runs inside create and
		// reads key, foxEntry and parentFigure. The unit goes after the name for inputs and before
		// it for outputs: name Speed with unit rpm gives "Speed (rpm)" or "(rpm) Speed".
		create(type, used, unit == null ? name
				: isInput ? name + " (" + unit + ")" : "(" + unit + ") " + name);											
		createSubConnectionFields(type);
	}

	// boolean (1) and tristate (9) types get one sub connection per value
	private void createSubConnectionFields(int type) {
		if (type == Common.TYPE_BOOLEAN || type == Common.TYPE_TRISTATE) {
			// Tristate adds value "2" first, so its list reads Undefined, True, False, while
			// boolean gets only True and False. Every other type leaves the list empty.
			if (type == Common.TYPE_TRISTATE) {
				subConnections.add(new SubConnectionField(this, "2", "Undefined", "icons/infortmation.gif"));
			}
			subConnections.add(new SubConnectionField(this, "1", "True", "icons/True.png"));
			subConnections.add(new SubConnectionField(this, "0", "False", "icons/False.gif"));
		}	
	}

	public AbstractModelObject getFoxEntry() {
		return this.foxEntry;
	}

	public NodeFigure getParentFigure() {
		return parentFigure;
	}

	public boolean isInput() {
		return isInput;
	}

	@Override
	protected void setComponentSettings() {
		getTextLabel().setLabelAlignment(isInput ? PositionConstants.LEFT : PositionConstants.RIGHT);
		getConnectionPoint().addMouseListener(new MouseListener() {
			public void mousePressed(MouseEvent me) {
			}

			public void mouseReleased(MouseEvent me) {
				// Button 3 goes to connectionPointLeftClick and button 1 to connectionPointClick;
				// any other button is ignored.
				if (me.button == 3) {
					getRoot().connectionPointLeftClick(ConnectionField.this);
				} else if (me.button == 1) {
					getRoot().connectionPointClick(ConnectionField.this);
				}
			}

			public void mouseDoubleClicked(MouseEvent me) {
			}

		});
		getConnectionPoint().addMouseMotionListener(new MouseMotionListener() {

			public void mouseDragged(MouseEvent me) {
			}

			// Enter and exit are reported so the root can react while the pointer is over this
			// point.
			public void mouseEntered(MouseEvent me) {
				getRoot().connectionPointEnter(ConnectionField.this);
			}

			public void mouseExited(MouseEvent me) {
				getRoot().connectionPointExit(ConnectionField.this);
			}

			public void mouseHover(MouseEvent me) {
			}

			public void mouseMoved(MouseEvent me) {
			}

		});

	}

	public List<SubConnectionField> getSubConnectionFields() {
		return this.subConnections;
	}

	public int getType() {
		return this.type;
	}
	public String getKey() {
		return this.key;
	}
	
	/**
	 * Returns the sub connection whose value equals subKey, so "1" gives the True entry. Returns
	 * null when none matches, which always happens for types other than boolean and tristate.
	 */
	public SubConnectionField getSubConnectionField(String subKey) {
		for(SubConnectionField scf : this.subConnections) {
			if (scf.getValue().equals(subKey)) return scf;
		}
		return null;
	}

	@Override
	public void setToolTipText() {
		// Without a key no tooltip is set.
		if (key != null) {
			String toolTip = null;
			if (foxEntry instanceof FoxStatusEntry) {
				FoxStatusEntry se = (FoxStatusEntry) foxEntry;
				List<String> moreEntries = null;
				// Only the names of the extra entries are passed on; null is passed when there are
				// none.
				if (se.getMoreEntries() != null) {
					moreEntries = new LinkedList<String>();
					for (FoxStatusEntry fse : se.getMoreEntries()) {
						moreEntries.add(fse.getName());
					}
				}
				// The last argument is false for status entries and true for command entries.
				toolTip = UIUtils.getEventToolTipText(se.getName(), se.getKey(), moreEntries, se.getDesc(),
						this.parentFigure.getFoxNode(), se.getValue(), se.getUnit(), false);
			} else if (foxEntry instanceof FoxCmdEntry) {
				FoxCmdEntry ce = (FoxCmdEntry) foxEntry;
				List<String> moreEntries = null;
				if (ce.getMoreEntries() != null) {
					moreEntries = new LinkedList<String>();
					for (FoxCmdEntry fse : ce.getMoreEntries()) {
						moreEntries.add(fse.getName());
					}
				}
				toolTip = UIUtils.getEventToolTipText(ce.getName(), ce.getKey(), moreEntries, ce.getDesc(),
						this.parentFigure.getFoxNode(), ce.getValue(), ce.getUnit(), true);
			}
			// If foxEntry is of neither type, the tooltip is left unchanged.
			if (toolTip != null) {
				getTextLabel().setToolTip(new Label(toolTip));
			}			
		}
	} 
}
