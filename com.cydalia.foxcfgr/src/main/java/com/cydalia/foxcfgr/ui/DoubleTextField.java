package com.cydalia.foxcfgr.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A GUI component used for editing a double value between a min and a max value.
 */
public class DoubleTextField {

  /*************************************************************************************************************
   * Attributes
   ************************************************************************************************************/

  /** No unit is specified. */
  public static final String UNIT_NONE    = null;
  /** The "percent" unit. */
  public static final String UNIT_PERCENT = "%";

  /** The unit shown behind the value. */
  private String unit = UNIT_NONE;
  /** The current value. */
  private double newValue;
  /** The last valid value, restored if an invalid text was entered. */
  private double oldValue;
  /** The min value of the scale. */
  private double min;
  /** The max value of the scale. */
  private double max;
  /** The number of digits shown after the comma. */
  private int    digits;
  /** The textfield, which is actually used to set the number. */
  private Text   text;

  /*************************************************************************************************************
   * Constructor
   ************************************************************************************************************/

  /**
   * Constructor for this UI element.
   * @param comp  The parent composite.
   * @param style The style which should be used. (Normally 0)
   */
  public DoubleTextField(Composite comp, int style) {
    // The Text must exist before setValue, which writes into it. Both values start at 0, so 0 is
    // restored until a valid entry is made.
    text = new Text(comp, style);
    setValue(0);
    setOldValue(0);
  }

  /*************************************************************************************************************
   * Methods
   ************************************************************************************************************/

  /**
   * Checks, whether an entered text correspond to the correct input. Only a double between min and max is okay.
   */
  public boolean checkDoubleTextCorrect() {
    // Empty text is replaced by 0 and then parsed like any other input, so it is accepted only
    // when 0 lies within min and max.
    if (text.getText().equals("")) {
      setValue(0);
    }
    // The placeholder counts as valid and leaves newValue and oldValue untouched.
    if (text.getText().equals(Constants.STRING_UNDEFINED))
      return true;

    try {
      // A trailing unit suffix is removed before parsing, so a text shown by setValue parses again.
      String s = text.getText();
      if (unit != UNIT_NONE && s.endsWith(unit))
        s = s.substring(0, s.length() - unit.length());
      double temp = Double.parseDouble(s);
      // Both bounds are inclusive. A valid value also becomes the new restore point.
      if (!(temp < min || temp > max)) {
        oldValue = temp;
        setValue(temp);
        return true;
      } else {
        setValue(oldValue);
        return false;
      }
    }
    catch (Exception e) {
      // Any failure restores the last valid value, so the field never keeps unparsable text.
      setValue(oldValue);
      return false;
    }
  }

  /*************************************************************************************************************
   * Getters and Setters
   ************************************************************************************************************/

  /**
   * Setter for {@link #unit}.
   * @param newValue The desired new value.
   */
  public void setUnit(String newValue) {
    unit = newValue;
  }

  /**
   * Setter for {@link #digits}.
   * @param newValue The desired new value.
   */
  public void setDigits(int newValue) {
    digits = newValue;
  }

  /**
   * Getter for {@link #digits}.
   * @return The value of {@link #digits}
   */
  public int getDigits() {
    return digits;
  }

  /**
   * Getter for {@link #text}.
   * @return The value of {@link #text}
   */
  public Text getText() {
    return text;
  }

  /**
   * Getter for {@link #oldValue}.
   * @return The value of {@link #oldValue}
   */
  public double getOldValue() {
    return oldValue;
  }

  /**
   * Getter for {@link #min}.
   * @return The value of {@link #min}
   */
  public double getMin() {
    return min;
  }

  /**
   * Getter for {@link #max}.
   * @return The value of {@link #max}
   */
  public double getMax() {
    return max;
  }

  /**
   * Setter for {@link #oldValue}.
   * @param newValue The desired new value.
   */
  public void setOldValue(double newValue) {
    oldValue = newValue;
  }

  /**
   * Setter for {@link #min}.
   * @param newValue The desired new value.
   */
  public void setMin(double newValue) {
    min = newValue;
  }

  /**
   * Setter for {@link #max}.
   * @param newValue The desired new value.
   */
  public void setMax(double newValue) {
    max = newValue;
  }

  /**
   * Sets the text of {@link #text} to {@link Constants#STRING_UNDEFINED}.
   */
  public void setStringUndefined() {
    text.setText(Constants.STRING_UNDEFINED);
  }

  /**
   * Setter for {@link #newValue}.
   * @param v The desired new value.
   */
  public void setValue(double v) {
    newValue = v;
    // For example, 12.5 with UNIT_PERCENT shows "12.5 %", and with UNIT_NONE just "12.5".
    text.setText(newValue + (unit == UNIT_NONE ? "" : " " + unit));
  }

  /**
   * Getter for {@link #newValue}.
   * @return The value of {@link #newValue}
   */
  public double getValue() {
    return newValue;
  }

}
