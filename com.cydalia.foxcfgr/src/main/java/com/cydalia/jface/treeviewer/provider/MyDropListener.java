/*
 * Turns drops on a FoxNode tree into move requests to FoxService. drop works out where the drop
 * landed relative to the target node and sends a target id, an optional insertion index and the
 * rewritten id string. performDrop does nothing and returns false, and validateDrop accepts every
 * target and operation.
 */
package com.cydalia.jface.treeviewer.provider;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

public class MyDropListener extends ViewerDropAdapter {


  private FoxService foxService;

  public MyDropListener(Viewer viewer, FoxService foxService) {
    super(viewer);
    this.foxService = foxService;
  }
  
  /**
   * The move is sent to FoxService instead of changing the viewer. The dragged ids are passed with
   * the drop's own operation before them ("copy:", "link:" or "move:").
   */
  @Override
  public void drop(DropTargetEvent event) {
    
    int location = this.determineLocation(event);
    String ids = event.data.toString();
    // Everything up to the first ':' is replaced: "move:12,13" dropped as a copy gives
    // "copy:12,13". With no ':' indexOf is -1, so "12" becomes "move:12".
    event.data = (event.detail == DND.DROP_COPY ? "copy:" : event.detail == DND.DROP_LINK ? "link:" : "move:") + ids.substring(ids.indexOf(':') + 1);

    
    FoxNode targetNode;
    
    Object o = determineTarget(event);
    if (o != null && o instanceof FoxNode) {
      targetNode = (FoxNode)o;
    } else {
      targetNode = null;
    }
    
    int beforePos;
    int afterPos;
    
    switch (location) {
      case LOCATION_BEFORE:
        // The target's index in its parent's list is the insertion point, e.g. index 2 inserts at
        // 2. If the target is not found, the nodes go to the parent without an index.
        beforePos = targetNode.getParent().getFoxNodes().indexOf(targetNode);
        System.out.println("BEFORE:"+beforePos);
        if (beforePos > -1) {
          foxService.sendMoveNodes(targetNode.getParent().getId(), beforePos, event.data.toString());
        } else {
          foxService.sendMoveNodes(targetNode.getParent().getId(), event.data.toString());
        }
        
        break;
      case LOCATION_AFTER:
        afterPos = targetNode.getParent().getFoxNodes().indexOf(targetNode) + 1;
        System.out.println("AFTER:"+afterPos);
        // Index + 1 is sent only while it lies inside the list. With 3 children and the target at
        // index 2 this gives 3, so the call without an index is used.
        if (afterPos > 0 && afterPos < targetNode.getParent().getFoxNodes().size()) {
          foxService.sendMoveNodes(targetNode.getParent().getId(), afterPos, event.data.toString());
        } else {
          foxService.sendMoveNodes(targetNode.getParent().getId(), event.data.toString());        
        }

        break;
      case LOCATION_ON:
        foxService.sendMoveNodes(targetNode.getId(), event.data.toString());
        break;
      // A drop on empty space sends the nodes to the id "root".
      case LOCATION_NONE:
        foxService.sendMoveNodes("root", event.data.toString());
        break;
    }

    super.drop(event);
  }
  
    @Override
  public boolean performDrop(Object data) {
    return false;
  }

  @Override
  public boolean validateDrop(Object target, int operation, TransferData transferType) {
    return true;
  }

}
