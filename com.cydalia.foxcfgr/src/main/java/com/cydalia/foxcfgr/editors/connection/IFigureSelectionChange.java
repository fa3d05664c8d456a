/*
 * Callbacks for changes of the selected node figure or the selected connection line.
 */
package com.cydalia.foxcfgr.editors.connection;

public interface IFigureSelectionChange {

	public void nodeSelectionChanged(NodeFigure newSelectedNodeFigure);
	
	public void connectionSelectionChanged(ConnectionLine connectionLine);
}
