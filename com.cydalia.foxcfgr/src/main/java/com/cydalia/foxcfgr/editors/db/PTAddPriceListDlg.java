/*
 * Dialog that collects a start date and a default price for a price definition, showing the unit
 * and currency only as label text. Listeners copy each edit into the from and defaultPrice fields
 * as it happens, so the caller reads getFrom and getDefaultPrice after the dialog without touching
 * its widgets.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class PTAddPriceListDlg extends MyDialog {
	
	private String unit;
	private String currency;
	private long from;
	private double defaultPrice;

	public PTAddPriceListDlg(Shell parentShell, String unit, String currency) {
		super(parentShell, Loc.get("add_price_definition"), "cmd_Add", new Point(350, 300));		
		this.unit = unit;
		this.currency = currency;
		// Defaults the start to the current moment, so the calendar opens on today, and the price
		// to zero.
		this.from = System.currentTimeMillis();
		this.defaultPrice = 0;
	}		
	
	/**
	 * Preset variant: the calendar opens on the given from timestamp and the spinner on the given
	 * price.
	 */
	public PTAddPriceListDlg(Shell parentShell, String unit, String currency, long from, double defaultPrice) {
		super(parentShell, Loc.get("add_price_definition"), "cmd_Add", new Point(350, 300));	
		this.unit = unit;
		this.currency = currency;
		this.from = from;
		this.defaultPrice = defaultPrice;
	}		
	
	@Override
	protected Control createDialogArea(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(3, false));
        
        // FROM date
        Label fromLabel = new Label(container, SWT.NONE);
        fromLabel.setText(Loc.get("from") + " : ");
        fromLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        
        final DateTime fromDateTime = new DateTime(container, SWT.CALENDAR);	
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        // Calendar.MONTH and the SWT DateTime month are both zero-based, so the value passes
        // straight through.
        fromDateTime.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        fromDateTime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	 // A fresh Calendar carries the current time of day, so from becomes the picked
            	 // date at the clock time of the selection, not midnight.
            	 Calendar c = Calendar.getInstance();
            	 c.set(Calendar.DAY_OF_MONTH, fromDateTime.getDay());
            	 c.set(Calendar.MONTH, fromDateTime.getMonth());
            	 c.set(Calendar.YEAR, fromDateTime.getYear());
            	 from = c.getTimeInMillis();
                super.widgetSelected(e);
            }
        });
        fromDateTime.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));   
        
        // DEFAULT PRICE
        Label defaultPriceLabel = new Label(container, SWT.NONE);
        defaultPriceLabel.setText(Loc.get("default_price") + " (" + unit + ") : ");
        defaultPriceLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
        
        final Spinner spinner = new Spinner(container, SWT.BORDER);
		// With two decimal digits shown, the raw range 0 to 100000 appears as 0.00 to 1000.00.
		spinner.setMaximum(100000);
		spinner.setMinimum(0);
		spinner.setDigits(2);
		// Example: 12.5 becomes 1250. The product is rounded, so a product such as 28.9999… becomes
		// 29. The listener is added afterwards, so defaultPrice keeps the passed value until the
		// user edits.
		spinner.setSelection((int)Math.round(defaultPrice * 100));
		spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Reverses the scaling: a raw selection of 1250 gives 12.5.
				defaultPrice = (double)spinner.getSelection() / 100;
			}
		});
		spinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		Label currencyLabel = new Label(container, SWT.NONE);
        currencyLabel.setText(" " + currency);
        currencyLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
        return container;
	}
	
	public long getFrom() {
		return from;
	}

	public double getDefaultPrice() {
		return defaultPrice;
	}
}
