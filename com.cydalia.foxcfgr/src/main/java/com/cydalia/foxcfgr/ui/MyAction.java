package com.cydalia.foxcfgr.ui;

import org.eclipse.jface.action.Action;

/**
 * An action which additionally tells whether it is visible.
 */
public abstract class MyAction extends Action {

  /**
   * Own Action class with more specific informations. Requires an additional isVisible() function.
   */
  public abstract boolean isVisible();

}
