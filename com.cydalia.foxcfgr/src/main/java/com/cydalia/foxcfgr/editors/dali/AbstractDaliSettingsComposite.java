/*
 * Base for DALI settings panels. It stores the tree data, service and part node, then calls the
 * subclass's create to build its widgets; setElementsEnabled lets callers toggle them.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractDaliSettingsComposite extends Composite {

	private DaliTreeData treeData;
	private FoxService foxService;
	private FoxNode partNode;
	
	public AbstractDaliSettingsComposite(Composite parent, int style, DaliTreeData treeData, FoxService foxService, FoxNode partNode) {
		super(parent, style);
		
		this.treeData = treeData;

		this.foxService = foxService;
		this.partNode = partNode;
		
		// Runs before subclass field initializers, so create must rely only on these getters, not
		// on the subclass's own fields.
		create();
	}
	
	protected DaliTreeData getTreeData() {
		return treeData;
	}
	
	protected FoxService getFoxService() {
		return foxService;
	}
	
	protected FoxNode getPartNode() {
		return partNode;
	}
	
	protected abstract void create();
	
	public abstract void setElementsEnabled(boolean enabled);

}
