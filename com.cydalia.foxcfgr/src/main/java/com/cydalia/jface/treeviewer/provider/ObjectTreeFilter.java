/*
 * Decides which FoxNodes a tree shows, by tree type and by an optional descriptor id or template
 * id. Nodes whose descriptor has a non-empty sysTag make up the system tree and the others the
 * object tree. Both visibility checks look up the descriptor through FoxService and apply the same
 * id restriction, and select combines them per tree type.
 */
package com.cydalia.jface.treeviewer.provider;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxTemplateDesc;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ObjectTreeFilter extends ViewerFilter {
  
  public static final int TYPE_FULLTREE = 0;
  public static final int TYPE_OBJECTTREE = 1;
  public static final int TYPE_SYSTEMTREE = 2;

  private int treeType;
  
  private FoxService foxService;

  private String nodeDescId = null;
  private String templateId = null;

  /**
   * The flag decides whether id restricts by descriptor id or by template id. A null id leaves
   * both fields null, so no id restriction applies.
   */
  public ObjectTreeFilter(boolean isNodeDescId, int treeType, FoxService foxService, String id) {
    this.treeType = treeType;
    this.foxService = foxService;
    if (isNodeDescId) {
      nodeDescId = id;
    } else {
      templateId = id;
    }
  }

  /** 
   * true if element is allowed in the tree of this filter's type
   */
  public boolean select(Viewer viewer, Object parentElement, Object element) {
    
    FoxNode fn = (FoxNode)element;
    FoxNode fnParent = (parentElement instanceof FoxNode) ? (FoxNode)parentElement : null;

    if (treeType == TYPE_OBJECTTREE) {
      
      // Only nodes that pass the system check and fail the object check are hidden. A system node
      // under a non-system parent fails both checks and so is still shown, as is a node whose
      // descriptor is not found.
      boolean isVisible = isVisibleInObjectTree(fn, fnParent);
      if (!isVisible && isVisibleInSystemTree(fn, fnParent)) {
        return false;
      } else {
        return true;
      }
      

    } else if (treeType == TYPE_SYSTEMTREE) {
      return isVisibleInSystemTree(fn, fnParent);
    }
    
    // Any other tree type, including TYPE_FULLTREE, shows every element.
    return true;
  }
  
  /**
   * Visible only if the descriptor exists with a non-empty sysTag and matches the id restriction
   * (its own id, or any template id). It must also be top-level or have a parent whose descriptor
   * also has a non-empty sysTag.
   */
  private boolean isVisibleInSystemTree(FoxNode fn, FoxNode fnParent) {
    FoxNodeDesc nd = foxService.getFoxNodeDescById(fn.getDescId());

    if (nd == null || nd.getSysTag() == null || nd.getSysTag().isEmpty()) {
        return false;              
    }
    
    if (nodeDescId != null) {
      if (! nodeDescId.equals(nd.getId())) {
        return false;
      }
    } else if (templateId != null) {
      boolean isEqual = false;
      if (nd.getTemplateDescs() != null) {
        for (FoxTemplateDesc ftd: nd.getTemplateDescs()) {
          if (ftd.getId().equals(templateId)) {
            isEqual = true;
          }
        }
      }
      if (! isEqual) {
        return false;
      }
    }

    if (fnParent == null) {
      return true;
    } else {
      FoxNodeDesc ndParent = foxService.getFoxNodeDescById(fnParent.getDescId());
      if (ndParent != null && ndParent.getSysTag() != null && ! ndParent.getSysTag().isEmpty()) {
        return true;
      } else {
        return false;
      }
    }

  }


  /**
   * Visible only if the descriptor exists, has a missing or empty sysTag and matches the id
   * restriction. Unlike the system check, the parent plays no part.
   */
  private boolean isVisibleInObjectTree(FoxNode fn, FoxNode fnParent) {
    FoxNodeDesc nd = foxService.getFoxNodeDescById(fn.getDescId());
    if (nd == null) {
      System.out.println("nodeDescId not found:"+fn.getDescId());
      return false;
    }
    if (nd.getSysTag() != null && ! nd.getSysTag().isEmpty()) {
      return false;
    }
      
    if (nodeDescId != null) {
      if (! nodeDescId.equals(nd.getId())) {
        return false;
      }
    } else if (templateId != null) {
      boolean isEqual = false;
      if (nd.getTemplateDescs() != null) {
        for (FoxTemplateDesc ftd: nd.getTemplateDescs()) {
          if (ftd.getId().equals(templateId)) {
            isEqual = true;
          }
        }
      }
      if (! isEqual) {
        return false;
      }
    }

    return true;
  }

  
  public int getTreeType() {
    return treeType;
  }
  
  
}
