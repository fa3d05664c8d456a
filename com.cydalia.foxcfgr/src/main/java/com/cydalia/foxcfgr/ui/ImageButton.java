/*
 * A 20-by-20 pixel Canvas that acts as an image button. Its icons are loaded once at construction
 * and released in dispose. A paint listener picks the fill from the selected and hover states,
 * picks the icon from the selection, and grays the icon while the button is disabled. The toggle
 * style flips the selection on each mouse down. An attached KeyListener has its shortcut blocked
 * whenever the button is disabled.
 */
package com.cydalia.foxcfgr.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A button with an image as its view. The image is drawn grayed if the button is disabled. There is an usual
 * button without any selection property. And there is a toggle button (on and off button) which could be
 * selected or not.
 */
public class ImageButton extends Canvas {

  public static final int STYLE_NONE              = 0;
  public static final int STYLE_TOGGLE            = 1;
  public static final int STYLE_ROTATE_ON_TOGGLE  = 2;

  private int     style             = STYLE_NONE;
  private boolean selected          = false;
  private boolean entered           = false;
  private Image   firstImage;
  private Image   secondImage;
  private KeyListener keyListener;

  public ImageButton(Composite parent, String name, String tooltip) {
    super(parent, SWT.NONE);
    this.setToolTipText(tooltip);
    setBackground(parent.getBackground());
    create(name, null);
  }

  public ImageButton(Composite parent, String name, String tooltip, int style) {
    super(parent, SWT.NONE);
    this.setToolTipText(tooltip);
    // The style must be assigned before create runs, because create reads it to decide whether the
    // toggle mouse listener is added.
    this.style = style;
    setBackground(parent.getBackground());
    create(name, null);
  }

  public ImageButton(Composite parent, String name, String tooltip, String name2) {
    super(parent, SWT.NONE);
    this.setToolTipText(tooltip);
    setBackground(parent.getBackground());
    create(name, name2);
  }

  /**
   * Only a real change redraws, so the grayed or normal icon appears, and updates the key listener
   * so its shortcut works only while the button is enabled.
   */
  public void setEnabled(boolean enabled) {
    if (enabled != getEnabled()) {
      super.setEnabled(enabled);
      redraw();
      if (keyListener != null) {
        keyListener.setKeyPressedPossible(isEnabled());
      }
    }
  }

  public void setKeyListener(KeyListener keyListener) {
    this.keyListener = keyListener;
    // The shortcut text is appended to the tooltip; for example "Delete" with STANDARD_DELETE
    // becomes "Delete (Del)".
    this.setToolTipText(getToolTipText() + " " + keyListener.getKeyListenerToolTipText());
    keyListener.setKeyPressedPossible(this.isEnabled());
  }

  private void create(String name, String name2) {
    firstImage = createImage(name);
    if (name2 != null) {
      secondImage = createImage(name2);
    }
    if (style == STYLE_ROTATE_ON_TOGGLE)
      createRotatedImage();
    // Passing this through the overridden setLayoutData also forces the 20 by 20 size hints.
    GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
    setLayoutData(gd);

    addPaintListener(new PaintListener() {

      public void paintControl(PaintEvent e) {
        // Selection takes precedence over hover; otherwise the plain parent background is painted,
        // erasing an earlier highlight.
        if (isSelected()) {
          e.gc.setBackground(new Color(Display.getCurrent(), 180, 180, 235));
          e.gc.fillRectangle(0, 0, 19, 19);
          e.gc.setForeground(new Color(Display.getCurrent(), 140, 140, 195));
          e.gc.drawRectangle(0, 0, 19, 19);
        } else if (entered) {
          e.gc.setBackground(new Color(Display.getCurrent(), 200, 200, 255));
          e.gc.fillRectangle(0, 0, 19, 19);
          e.gc.setForeground(new Color(Display.getCurrent(), 127, 181, 236));
          e.gc.drawRectangle(0, 0, 19, 19);
        } else {
          e.gc.setBackground(getBackground());
          e.gc.fillRectangle(0, 0, 19, 19);
        }
        Image img = null;
        // The second image is shown only while selected; buttons without one always show the
        // first.
        if (secondImage != null && isSelected()) {
          img = secondImage;
        } else {
          img = firstImage;
        }
        if (!isEnabled()) {
          // A grayed copy is built on each paint and disposed right after drawing.
          Image newImage = new Image(getDisplay(), img, SWT.IMAGE_DISABLE);
          e.gc.drawImage(newImage, 2, 2);
          newImage.dispose();
        } else {
          e.gc.drawImage(img, 2, 2);
        }
      }

    });

    this.addMouseTrackListener(new MouseTrackListener() {
      public void mouseHover(MouseEvent e) {
        /* not needed */
      }

      public void mouseExit(MouseEvent e) {
        // For a toggle button that is still selected, the hover flag stays set when the mouse
        // leaves, so the highlight remains until it is deselected.
        if (style == STYLE_TOGGLE) {
          if (!isSelected()) {
            entered = false;
            redraw();
          }
        } else {
          entered = false;
          redraw();
        }
      }

      public void mouseEnter(MouseEvent e) {
        entered = true;
        redraw();
      }
    });

    if (style == STYLE_TOGGLE) {
      addMouseListener(new MouseAdapter() {
        public void mouseDown(MouseEvent e) {
          // Selection is flipped before redraw, so the next paint already uses the new state.
          setSelection(!selected);
          redraw();
          super.mouseDown(e);
        }
      });
    }
  }

  private Image createImage(String name) {
    // A name without ".gif" gets ".png" appended, so "add" loads "icons/add.png" through
    // createIcon.
    return ImageCreator
        .createIcon(name.endsWith(".gif") ? name : name + ".png");
  }

  private void createRotatedImage() {
    /* not used at the moment */
  }

  public void setSelection(boolean newVal) {
    selected = newVal;
  }

  public boolean isSelected() {
    return selected;
  }

  public void dispose() {
    // Both icons are disposed here because the Canvas does not release them itself.
    if (firstImage != null)
      firstImage.dispose();
    if (secondImage != null)
      secondImage.dispose();
    super.dispose();
  }

  public void setLayoutData(Object data) {
    if (data instanceof GridData) {
      GridData gd = (GridData) data;
      // The size hints are overwritten for any GridData, whatever the caller set, keeping the
      // painted 20 by 20 area fully visible.
      gd.widthHint = 20;
      gd.heightHint = 20;
    }

    super.setLayoutData(data);
  }

}
