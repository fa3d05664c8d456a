/*
 * Provides a text field that accepts only numbers between a minimum and a maximum. Each edit fires
 * a modify listener that checks the text, updates the cached value and either snaps out-of-range
 * input to a bound, shown as a localized label, or rewrites rejected text from that value. The
 * isCurrentTextUpdate flag lets those label writes pass the listener untouched. Losing focus turns
 * a bare "", "-" or "." back into formatted text.
 */
package com.cydalia.foxcfgr.ui;

import com.ibm.icu.text.DecimalFormat;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Simple input control for double values, including minimum and maximum
 * settings.
 * <p>
 * This class uses simple SWT Text.
 */
public class MyDoubleSpinner extends Composite {
	/**
	 * Default lower bound; the upper default is the largest double, so only the lower side is
	 * limited unless setMaximum or setMinimum is called.
	 */
	public static final double MIN_VALUE = -1000000;
	public static final double MAX_VALUE = Double.MAX_VALUE;
	
	private Text spinnerText;
	private double value = 0;
	private double max = MAX_VALUE;
	private double min = MIN_VALUE;
	private int maxDigits = Integer.MAX_VALUE;
	/**
	 * Set only while a bound label is written, so the modify listener skips that programmatic
	 * change.
	 */
	private boolean isCurrentTextUpdate;
	

	public MyDoubleSpinner(Composite parent, int style) {
		super(parent, SWT.NONE);
		createSpinnerText(style);
	}
	
	private void createSpinnerText(int style) {
		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);

		spinnerText = new Text(this, style);
		spinnerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (!isCurrentTextUpdate) {
					if (isTextAllowed()) {
						// Partial entries such as "-" or "." are allowed while typing and count as
						// 0 until more is typed.
						if (isSpinnerTextException()) value = 0;
						else {
							value = Double.parseDouble(spinnerText.getText());
							// A value equal to a bound also counts as out of range, since the
							// checks use <= and >=; for example, with min 0, typing "0" stores 0
							// and shows the minimum label.
							if (isOutOfMinAndMaxRange()) {
								if (isOutOfMinValue()) {
									value = min;
									setMinValueText();
								}
								else {
									value = max;
									setMaxValueText();
								}
							}
							else {
								value = Double.parseDouble(spinnerText.getText());
							}
						}
					}
					else {
						// A bound label is not numeric, so the next user edit lands here;
						// resetting a value sitting on a bound makes the field restart at "0.00"
						// instead of showing the bound again.
						if (value == min || value == max) value = 0;

						// This write is not guarded, so the listener runs again on the formatted
						// text, which parses and is accepted.
						setNewText();
					}
				}
			}
		});
		spinnerText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// After a partial entry the value is 0, so the field shows "0.00" instead of a
				// dangling "-" or ".".
				if (isSpinnerTextException()) setNewText();
				super.focusLost(e);
			}
		});
		spinnerText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	}

	private boolean isTextAllowed() {
		try {
			if (isSpinnerTextException()) return true;
			Double.parseDouble(spinnerText.getText());
			// While maxDigits keeps its initial Integer.MAX_VALUE, the fraction-digit count is not
			// checked.
			if (maxDigits == Integer.MAX_VALUE || getSizeOfDigits() <= maxDigits) return true;
			else return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean isSpinnerTextException() {
		if (spinnerText.getText().trim().equals("")
			|| spinnerText.getText().trim().equals("-")
			|| spinnerText.getText().trim().equals(".")) return true;
		else return false;
	}
	
	private boolean isOutOfMinAndMaxRange() {
		if (isOutOfMinValue() || isOutOfMaxValue()) return true;
		else return false;
	}
	
	private boolean isOutOfMinValue() {
		if (value <= min) return true;
		else return false;
	}

	private boolean isOutOfMaxValue() {
		if (value >= max) return true;
		else return false;
	}

	/**
	 * Counts characters after the first decimal point; for example, "12.345" gives 3 and "7" gives
	 * 0, and whitespace-only text gives 0.
	 */
	private int getSizeOfDigits() {
		if (spinnerText.getText() != null
				&& spinnerText.getText().trim().length() == 0) {
			return 0;
		}

		boolean pointExists = false;
		int digits = 0;
		String text = spinnerText.getText();

		for (int i = 0; i < spinnerText.getText().length(); i++) {
			if (text.charAt(i) == '.') pointExists = true;
			else {
				if (pointExists) digits++;
			}
		}

		return digits;
	}

	private void setNewText() {
		String valueText = value + "";
		DecimalFormat df = new DecimalFormat("0.00");
		// Always two fraction digits, for example 3.14159 becomes "3.14"; any comma is changed to
		// a point so the text can be parsed again by Double.parseDouble.
		valueText = df.format(value).replaceAll(",", ".");
		spinnerText.setText(valueText);
		// Moves the caret to the end of the new text.
		spinnerText.setSelection(spinnerText.getText().length());
	}
	
	private void setMinValueText() {
		isCurrentTextUpdate = true;
		spinnerText.setText(Loc.get("minimum_value"));
		isCurrentTextUpdate = false;
	}

	private void setMaxValueText() {
		isCurrentTextUpdate = true;
		spinnerText.setText(Loc.get("maximum_value"));
		isCurrentTextUpdate = false;
	}

	/**
	 * Set a new value for this MyDoubleSpinner and updates the shown text.
	 * @param value
	 */
	public void setValue(double value) {
		this.value = value;
		setNewText();
	}

	/**
	 * @return Returns the value of this MyDoubleSpinner.
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Sets the maximum for this MyDoubleSpinner.
	 * @param max
	 */
	public void setMaximum(double max) {
		this.max = max;
	}

	/**
	 * Sets the minimum for this MyDoubleSpinner.
	 * @param min
	 */
	public void setMinimum(double min) {
		this.min = min;
	}

	/**
	 * Add a {@link ModifyListener} for this MyDoubleSpinner.
	 * @param listener
	 */
	public void addModifyListener(ModifyListener listener) {
		spinnerText.addModifyListener(listener);
	}
}
