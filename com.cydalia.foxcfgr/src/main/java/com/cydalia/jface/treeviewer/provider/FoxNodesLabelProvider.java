/*
 * Supplies text, icon and balloon tooltip for FoxNode rows in a tree. Icons come from the node's
 * descriptor, looked up through the FoxService given at construction, and tooltips come from
 * UIUtils using that service. Elements that are not FoxNodes get the fixed text "nix" and a shared
 * default icon.
 */
package com.cydalia.jface.treeviewer.provider;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.UIUtils;

import java.net.URL;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class FoxNodesLabelProvider extends GenericObservableMapCellLabelProvider {

  private FoxService foxService;

  public FoxNodesLabelProvider(IObservableMap attributeMap, FoxService foxService) {
    super(attributeMap, null);
    this.foxService = foxService;
  }
  
  /**
   * Loaded once when the class is initialised and shared by all instances. It is used when an
   * element is not a FoxNode or when its descriptor is not found.
   */
  private static final Image DEFAULT = getImage("text.gif");

    
  @Override
  public String getText(Object element) {
    if (element instanceof FoxNode) {
      FoxNode fn = (FoxNode)element;
      return fn.getName();
    }
    return "nix";
  }
  
    
  @Override
  public Image getImage(Object element) {

    if (element instanceof FoxNode) {
      
      FoxNode fn = (FoxNode)element;
      FoxNodeDesc nd = foxService.getFoxNodeDescById(fn.getDescId());
      if(nd != null) {
        return nd.getIcon();
      }
    }
    
    return DEFAULT;
  }

  @Override
  public String getToolTipText(Object element) {
    if (element != null && element instanceof FoxNode) {
      FoxNode node = (FoxNode)element;
      return UIUtils.getNodeToolTipText(node, foxService);
    }
    return null;
  }
  
  public int getToolTipStyle(Object object) {
    return SWT.BALLOON;
  }

  private static Image getImage(String file) {
    Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
    URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
    ImageDescriptor image = ImageDescriptor.createFromURL(url);
    return image.createImage();
  }


}
