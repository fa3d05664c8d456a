package com.cydalia.foxcfgr.ui;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;

/**
 * This is a Listener which should listen for special keys which are combined in the keyButtons array. If all
 * keys are pressed in the correct moment, the action (keyPressed) will be thrown, which have been implemented.
 * REMARK: The keys will be removed from the storage list, if the letter or whatever is released. So it may
 * happen, that all keys are not saved anymore. And you have to pressed them all again to be executed.
 */
public abstract class KeyListener {

  /*************************************************************************************************************
   * Attributes
   ************************************************************************************************************/

  public static final int KEY_UP    = SWT.ARROW_UP;
  public static final int KEY_DOWN  = SWT.ARROW_DOWN;

  public static final int STANDARD_FIRST_KEY      = SWT.CTRL;
  public static final int NOT_STANDARD_FIRST_KEY  = SWT.SHIFT;

  /**
   * Each array lists keys that must all be held at once. Their order is not checked.
   */
  public static final int STANDARD_DELETE[]                   = { SWT.DEL };
  public static final int STANDARD_ADD[]                      = { 43 };
  public static final int STANDARD_EDIT[]                     = { STANDARD_FIRST_KEY, 'e' };
  public static final int STANDARD_UP[]                       = { STANDARD_FIRST_KEY, KEY_UP };
  public static final int STANDARD_DOWN[]                     = { STANDARD_FIRST_KEY, KEY_DOWN };
  public static final int STANDARD_ADD_ALTERNATIVE_1[]        = { STANDARD_FIRST_KEY, 'a' };
  public static final int STANDARD_ADD_ALTERNATIVE_2[]        = { NOT_STANDARD_FIRST_KEY, 'a' };
  public static final int STANDARD_DELETE_ALTERNATIVE_1[]     = { STANDARD_FIRST_KEY, 'd' };
  public static final int STANDARD_DELETE_ALTERNATIVE_2[]     = { NOT_STANDARD_FIRST_KEY, 'd' };

  boolean     refreshAllOnClick;
  /** All the keys which should be pressed together. */
  private int       keyButtons[];
  /** A list of all the pressed buttons yet. */
  private List<Integer> pressedKeyCodes     = new LinkedList<Integer>();
  /** If the keyPressedMethod should be executed or not. */
  private boolean   keyPressedPossible = true;

  /** A private class to get the relating keyCodes and the match with pressedButtons. */
  private class MyKeyAdapter extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      // The contains check ignores auto-repeat of a held key, so the action fires once per
      // combination. While keyPressedPossible is false nothing is recorded, but releases still
      // remove keys.
      if (keyPressedPossible == true && !pressedKeyCodes.contains(e.keyCode)) {
        pressedKeyCodes.add(e.keyCode);
        if (allKeysPressed()) {
          if (refreshAllOnClick == true) {
            // After firing with refresh on, every key must be pressed again. For example, with
            // {CTRL, 'e'} held, repeated 'e' events re-add only 'e', so the action does not fire
            // again.
            pressedKeyCodes = new LinkedList<Integer>();
          }
          KeyListener.this.keyPressed();
        }
      }
      super.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
      // The cast selects remove(Object). Without it the key code would be taken as a list index.
      pressedKeyCodes.remove((Integer) e.keyCode);
      super.keyReleased(e);
    }
  }

  /*************************************************************************************************************
   * Constructor
   ************************************************************************************************************/

  /**
   * Creates a new KeyListener, which will listen to the specified buttons. If all of these buttons are pressed
   * (maybe also before), the {@link #keyPressed()} will be executed once.
   *
   * @param viewer
   *            The TreeViewer or TableViewer which is listened on.
   * @param refreshAllOnClick
   *            If the pressedKeyCodes should be cleared and if there is a keyCode missing, it needs to be all
   *            pressed again to start the method.
   * @param keyButtons
   *            All the keys which should be pressed (maybe sequential but without releasing) to execute the
   *            keyPressed() method. You should press the buttons in the given order, but it's not be required.
   * @see {@link KeyListener#STANDARD_ADD}, {@link KeyListener#STANDARD_DELETE},
   *      {@link KeyListener#STANDARD_EDIT}, {@link KeyListener#STANDARD_UP},
   *      {@link KeyListener#STANDARD_DOWN}, {@link KeyListener#STANDARD_ADD_ALTERNATIVE_1},
   *      {@link KeyListener#STANDARD_ADD_ALTERNATIVE_2}, {@link KeyListener#STANDARD_DELETE_ALTERNATIVE_1},
   *      {@link KeyListener#STANDARD_DELETE_ALTERNATIVE_2}
   */
  public KeyListener(Viewer viewer, boolean refreshAllOnClick, int... keyButtons) {
    this.keyButtons = keyButtons;
    this.refreshAllOnClick = refreshAllOnClick;

    // Only tree and table viewers get the listener. Any other Viewer is left without one.
    if (viewer instanceof TreeViewer) {
      TreeViewer view = (TreeViewer) viewer;
      view.getTree().addKeyListener(new MyKeyAdapter());
    } else if (viewer instanceof TableViewer) {
      TableViewer view = (TableViewer) viewer;
      view.getTable().addKeyListener(new MyKeyAdapter());
    }
  }

  /**
   * Creates a new KeyListener, which will listen to the specified buttons. If all of these buttons are pressed
   * (maybe also before), the {@link #keyPressed()} will be executed once.
   *
   * @param c
   *            The Control on which the KeyListener should be added.
   * @param refreshAllOnClick
   *            If the pressedKeyCodes should be cleared and if there is a keyCode missing, it needs to be all
   *            pressed again to start the method.
   * @param keyButtons
   *            All the keys which should be pressed (maybe sequential but without releasing) to execute the
   *            keyPressed() method. You should press the buttons in the given order, but it's not be required.
   * @see {@link KeyListener#STANDARD_ADD}, {@link KeyListener#STANDARD_DELETE},
   *      {@link KeyListener#STANDARD_EDIT}, {@link KeyListener#STANDARD_UP},
   *      {@link KeyListener#STANDARD_DOWN}, {@link KeyListener#STANDARD_ADD_ALTERNATIVE_1},
   *      {@link KeyListener#STANDARD_ADD_ALTERNATIVE_2}, {@link KeyListener#STANDARD_DELETE_ALTERNATIVE_1},
   *      {@link KeyListener#STANDARD_DELETE_ALTERNATIVE_2}
   */
  public KeyListener(Control c, boolean refreshAllOnClick, int... keyButtons) {
    this.keyButtons = keyButtons;
    this.refreshAllOnClick = refreshAllOnClick;

    c.addKeyListener(new MyKeyAdapter());
  }

  /**
   * Creates a new KeyListener, which will listen to the specified buttons. If all of these buttons are pressed
   * (maybe also before), the {@link #keyPressed()} will be executed once.
   *
   * @param controls
   *            The Controls which should have the listener now.
   * @param refreshAllOnClick
   *            If the pressedKeyCodes should be cleared and if there is a keyCode missing, it needs to be all
   *            pressed again to start the method.
   * @param keyButtons
   *            All the keys which should be pressed (maybe sequential but without releasing) to execute the
   *            keyPressed() method. You should press the buttons in the given order, but it's not be required.
   * @see {@link KeyListener#STANDARD_ADD}, {@link KeyListener#STANDARD_DELETE},
   *      {@link KeyListener#STANDARD_EDIT}, {@link KeyListener#STANDARD_UP},
   *      {@link KeyListener#STANDARD_DOWN}, {@link KeyListener#STANDARD_ADD_ALTERNATIVE_1},
   *      {@link KeyListener#STANDARD_ADD_ALTERNATIVE_2}, {@link KeyListener#STANDARD_DELETE_ALTERNATIVE_1},
   *      {@link KeyListener#STANDARD_DELETE_ALTERNATIVE_2}
   */
  public KeyListener(Control controls[], boolean refreshAllOnClick, int... keyButtons) {
    this.keyButtons = keyButtons;
    this.refreshAllOnClick = refreshAllOnClick;

    // All controls share one pressedKeyCodes list, so keys pressed in different controls count
    // together.
    for (Control c : controls) {
      c.addKeyListener(new MyKeyAdapter());
    }
  }

  /*************************************************************************************************************
   * Methods
   ************************************************************************************************************/

  /**
   * Checks, whether all keys of the keyButtons-array are pressed yet. This method is only executed after adding
   * a key.
   * @return True if all keys are pressed at the moment.
   */
  private boolean allKeysPressed() {
    // A null array never matches, while an empty array matches on the first new key press. Extra
    // keys held besides the listed ones do not block a match.
    if (keyButtons != null) {
      for (int key : keyButtons) {
        boolean found = false;
        for (int key2 : pressedKeyCodes) {
          if (key2 == key) {
            found = true;
            break;
          }
        }
        if (!found)
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * This is the action which should be done, if all keys are pressed together. The main thing!
   */
  public abstract void keyPressed();

  /**
   * Gets the String of the keyButtons.
   * @param keyButton The key code.
   * @return The String which will be used to display this key, i.e. in a menu.
   */
  private String getTextForKeyButton(int keyButton) {
    // These cases are compared with the raw ints in keyButtons, so each must equal the code the
    // key delivers.
    if (keyButton == SWT.DEL) {
      return "Del";
    } else if (keyButton == SWT.CAPS_LOCK) {
      return "Caps lock";
    } else if (keyButton == SWT.SHIFT) {
      return "Shift";
    } else if (keyButton == SWT.CTRL) {
      return "Ctrl";
    } else if (keyButton == SWT.ALT) {
      return "Alt";
    } else if (keyButton == SWT.TAB) {
      return "Tab";
    } else if (keyButton == SWT.ARROW_DOWN) {
      return "Down";
    } else if (keyButton == SWT.ARROW_UP) {
      return "Up";
    } else if (keyButton == SWT.F2) {
      return "F2";
    }
    // Any other code must be a valid Unicode code point or Character.toChars throws. Letters are
    // shown in upper case, so 'e' becomes "E".
    return new StringBuilder().append(Character.toChars(keyButton)[0]).toString().toUpperCase();
  }

  /**
   * Makes a String like (Ctrl+A) out of the keyListener keyCodes.
   * @return Key text.
   */
  public String getKeyListenerToolTipText() {
    // For example, {STANDARD_FIRST_KEY, 'e'} gives "(Ctrl+E)". The counter i leaves out the "+"
    // after the last key. keyButtons must not be null here.
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    int i = 1;
    for (int k : getKeyButtons()) {
      sb.append(getTextForKeyButton(k));
      if (i < getKeyButtons().length) {
        sb.append("+");
      }
      i++;
    }
    sb.append(")");
    return sb.toString();
  }

  /*************************************************************************************************************
   * Setters and Getters
   ************************************************************************************************************/

  /**
   * @param b
   *            New keyPressedPossible value.
   */
  public void setKeyPressedPossible(boolean b) {
    this.keyPressedPossible = b;
  }

  /**
   * @return If keyPressedPossible is true or false.
   */
  public boolean isKeyPressedPossible() {
    return keyPressedPossible;
  }

  /**
   * @return The keyButtons pressed.
   */
  public int[] getKeyButtons() {
    return keyButtons;
  }

}
