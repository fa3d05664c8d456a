/*
 * Feeds a JFace tree with FoxNode children taken straight from each node's own child list, not
 * through the observable factory passed to the superclass.
 */
package com.cydalia.jface.treeviewer.provider;

import com.cydalia.access.FoxNode;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

public class FoxNodesContentProvider 
extends  ObservableListTreeContentProvider
{

  public FoxNodesContentProvider(IObservableFactory listFactory, TreeStructureAdvisor structureAdvisor) {
    super(listFactory, structureAdvisor);
  }

  @Override
  public Object[] getChildren(Object parentElement) {
    // Parents that are not FoxNodes, and nodes without a child list, get null.
    if (parentElement instanceof FoxNode) {
      FoxNode fn = (FoxNode)parentElement;
      if (fn.getFoxNodes() != null) {
        return fn.getFoxNodes().toArray();
      }
    }
    return null;
  }
  
  @Override
  public boolean hasChildren(Object element) {
    super.hasChildren(element);
    if (element instanceof FoxNode) {
      FoxNode fn = (FoxNode)element;
      // A node is expandable only when its child list exists and is non-empty; the superclass
      // result above is not used.
      if (fn.getFoxNodes() != null && !fn.getFoxNodes().isEmpty()) {
        return true;
      }
    }
    return false;
  }

}
