package com.cydalia.foxcfgr.editors.visu;

import com.cydalia.access.FoxNode;

/**
 * The visualization nodes only provide the visualization. The executable node class on the application
 * engine has to be a FoxNode. So the visu nodes keep the related FoxNode object for persistence.
 */
public class VisuNodeContainer {
	
	private FoxNode visuNode;

	/**
	 * The node is stored as given; null is accepted.
	 */
	public VisuNodeContainer(FoxNode visuNode) {
		this.setVisuNode(visuNode);
	}

	public FoxNode getVisuNode() {
		return visuNode;
	}

	public void setVisuNode(FoxNode visuNode) {
		this.visuNode = visuNode;
	}
	
}
