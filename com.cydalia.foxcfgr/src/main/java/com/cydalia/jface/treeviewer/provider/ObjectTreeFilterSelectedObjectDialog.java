package com.cydalia.jface.treeviewer.provider;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxTemplateDesc;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter used in SelectedObjectDialog
 */
public class ObjectTreeFilterSelectedObjectDialog extends ViewerFilter {

  private FoxService foxService;

  private String nodeDescId = null;
  private String templateId = null;


  /**
   * @param isNodeDescId if not null, whether id is a node desc id (true) or a template id (false)
   * @param foxService
   * @param id
   */
  public ObjectTreeFilterSelectedObjectDialog(Boolean isNodeDescId, FoxService foxService, String id) {
    this.foxService = foxService;
    // A null flag leaves both filters null, so checkIfEqual then matches nodes whose sysTag is
    // null.
    if (isNodeDescId != null) {
      if (isNodeDescId) {
        nodeDescId = id;
      } else {
        templateId = id;
      }
    }
  }

  /** 
   * true if element or one of its descendants matches
   * @see ViewerFilter#select(Viewer, Object, Object)
   */
  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {

    // Non-FoxNode elements are always shown. A node stays visible if it or any descendant matches.
    if (element instanceof FoxNode) {
      FoxNode node = (FoxNode)element;
      boolean isEqual = checkIfEqual(node);
      if (! isEqual) {
        return hasEqual(node);
      }
    }
    return true;
  }

  /** 
   * check if has equal children
   */
  private boolean hasEqual(FoxNode parent) {
    // this node is equal
    if (checkIfEqual(parent)) return true;
    
    // look for children
    if (parent.getFoxNodes() != null) {
      // Recursion walks the whole subtree until the first match, to a depth equal to the tree's
      // depth.
      for (FoxNode child: parent.getFoxNodes()) {
        if (hasEqual(child)) return true;  // as soon as one return true!            
      }
    }
    // not equal and has no children or no children of type
    return false;   
  }


  public boolean checkIfEqual(FoxNode node) {
    
    if (node == null) return false;
    
    FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
    if (nd == null) return false;

    if (nodeDescId != null) {
      if (nodeDescId.equals(nd.getId())) {
        return true;
      }
    } else if (templateId != null) {
      if (nd.getTemplateDescs() != null) {
        for (FoxTemplateDesc ftd: nd.getTemplateDescs()) {
          if (ftd.getId().equals(templateId)) {
            return true;
          }
        }
      }
    } else if (nd.getSysTag() == null) {
      return true;
    }

    return false;
  }



}
