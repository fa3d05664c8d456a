/*
 * Base class for editor parts that each show one FoxNode, holding the injected services and the
 * part's dirty state. setMPart binds the part and its node and swaps in the icon of the node's
 * type. The UI event handlers then close the part when its node or an ancestor is deleted, and
 * relabel it when the node is renamed. A subclass can also register a browser, which can be
 * disposed and later recreated in the same place with the same URL.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractEditor {

  @Inject
  protected EPartService partService;
  
  @Inject
  protected FoxService foxService;
  
  @Inject
  protected MDirtyable dirty;
  
  private MPart part;
  private FoxNode partFoxNode;
  private boolean multiple = false;
  
  
  
  public void setMPart(MPart part) {
    this.part = part;
    
    if (part.getObject() instanceof FoxNode) {
      this.partFoxNode = (FoxNode) part.getObject();

      FoxNodeDesc nd = foxService.getFoxNodeDescById(getPartNode().getDescId());

      // Show the node type's icon instead of the default part icon
      part.getTransientData().put("e4_override_icon_image_key", nd.getIcon());
    }
  }
  
  public MPart getMPart() {
    return this.part;
  }
  
  public void setPartNode(FoxNode partFoxNode) {
    this.partFoxNode = partFoxNode;
  }
  
  public FoxNode getPartNode() {
    return this.partFoxNode;
  }
  
  public void setMultiple(boolean multiple) {
      this.multiple = multiple;
  }
  
  public boolean isMultiple() {
    return multiple;
  }
  
  private Browser browser;
  private Composite browserParent;
  private String url;
  
    /**
     * Remembers the parent and URL because restartBrowser needs them after the old browser has
     * been disposed.
     */
    public void setBrowser(Browser browser, String url) {
    	this.browserParent = browser.getParent();
    	this.browser = browser;
        this.url = url;
    }

    /**
     * Does nothing unless the registered browser has been disposed. The new browser gets GridData
     * spanning four columns, so the parent must use a GridLayout.
     */
    public void restartBrowser() {
    	if (browser != null) {
    		if (browser.isDisposed()) {
    			Browser newBrowser = new Browser(browserParent, SWT.NONE);
    			GridData gd_browser = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
    			newBrowser.setLayoutData(gd_browser);
    			newBrowser.setUrl(url);
    			browser = newBrowser;
    			browserParent.layout();
    		}
    	}
    }
    
    public void stopBrowser() {
    	if (browser != null) {
    		if (!browser.isDisposed()) {
    			browser.setVisible(false);
    			browser.stop();
    			browser.dispose();
    		}
    	}
    }

    @Inject
    @Optional
    private void getNotifiedDescs(@UIEventTopic("nodeDeleted") String deleteID) {
      if (partFoxNode != null) {
    	if (deleteID.equals(partFoxNode.getId()) ||
    			foxService.isChildOfDeletedNode(deleteID, partFoxNode)) {
    		// The second argument, true, removes the part from the model instead of only hiding
    		// it.
    		partService.hidePart(part, true);
    	}
      }
    }
  
    @Inject
    @Optional
    private void getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
      if (partFoxNode != null && renamedNode.getId().equals(partFoxNode.getId())) {
        part.setLabel(renamedNode.getName());
      }
    }
  
    
  
  @PreDestroy
  public abstract void dispose();
  
  @Focus
  public abstract void setFocus();
  
  public void cleanUp() {
    dirty.setDirty(false);
  }
  
  public void setDirty(boolean isDirty) {
    dirty.setDirty(isDirty);
  }
  
}
