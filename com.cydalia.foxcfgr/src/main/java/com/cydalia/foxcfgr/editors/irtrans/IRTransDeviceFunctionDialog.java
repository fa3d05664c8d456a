/*
 * Dialog for entering or editing one device function: a name, a generic code picked from a
 * read-only combo, and a code string. Each widget's listener copies its value into a field, and
 * the getters read those fields. The scan button disables itself and hands off to
 * `IIRTransLearnCode`. A later call to `setCode` fills in the learned code and re-enables the
 * button. `setCode` relies on `createDialogArea` having already created `codeText` and
 * `scanButton`.
 */
package com.cydalia.foxcfgr.editors.irtrans;

import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IRTransDeviceFunctionDialog extends MyDialog {
	
	private String name = "";
	
	private int genericCode = 0;
	
	private String code = "";

	/**
	 * Called by `scan`; it is expected to answer by calling `setCode` on this dialog.
	 */
	private IIRTransLearnCode learnCodeService;
	
	/**
	 * Kept as fields so that `setCode` can update the text and re-enable the button after
	 * `createDialogArea` has run.
	 */
	private Text codeText;
	
	private ImageButton scanButton;
	
	public IRTransDeviceFunctionDialog(Shell parentShell, String irCode,IIRTransLearnCode learnCodeService) {
		
		super(parentShell, Loc.get("add_ir_code"), null, new Point(300,300));
		// A null code becomes an empty string, because `codeText.setText` later receives this
		// value.
		code = irCode != null ? irCode : "";
		this.learnCodeService = learnCodeService;
	}
	
	/**
	 * Used when editing an existing function, with all three values prefilled.
	 */
	public IRTransDeviceFunctionDialog(Shell parentShell,String name, int genericCode, String code, IIRTransLearnCode learnCodeService) {
		super(parentShell, Loc.get("add_ir_code"), null, new Point(300,300));
		this.name = name;
		this.genericCode = genericCode;
		this.code = code;
		this.learnCodeService = learnCodeService;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		parent.setLayout(new GridLayout(1,false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		container.setLayout(new GridLayout(3, false));
	
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false));
		
		final Text nameText = new Text(container,SWT.BORDER);
		nameText.setText(name);
		nameText.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				name = nameText.getText();
			}
		});
		
		Label genericCodeLabel = new Label(container, SWT.NONE);
		genericCodeLabel.setText(Loc.get("generic_code") + " : ");
		genericCodeLabel.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false));
		
		final Combo genericCodeCombo = new Combo(container,SWT.READ_ONLY | SWT.BORDER);
		genericCodeCombo.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
		// Entries are added in list order, so a combo index equals a position in
		// `IRTransConstants.getGenericCodes()`.
		for(IRTransGenericCode genericCode : IRTransConstants.getGenericCodes()) {
			genericCodeCombo.add(genericCode.getGenericCodeText());
		}
		genericCodeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the selected combo index back to its code value; for example, index 27
				// yields code 32.
				genericCode = IRTransConstants.getGenericCodes().get(genericCodeCombo.getSelectionIndex()).getGenericCode();
			}
		});
		// preselect the entry of the given generic code (falls back to the first entry)
		int selectedIndex = IRTransConstants.getIdOfGenericCode(genericCode);
		// Overwrites `genericCode` with the entry actually shown, so an unknown value such as 27
		// becomes 0 even if the user never touches the combo.
		genericCode = IRTransConstants.getGenericCodes().get(selectedIndex).getGenericCode();
		genericCodeCombo.select(selectedIndex);
		
		Label codeLabel = new Label(container, SWT.NONE);
		codeLabel.setText(Loc.get("code") + " : ");
		codeLabel.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false));
	
		codeText = new Text(container,SWT.BORDER);
		codeText.setText(code);
		codeText.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		codeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				code = codeText.getText();
			}
		});
		
		scanButton = new ImageButton(container, "cmd_Search.gif",Loc.get("scan"));
		scanButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				scan();
				super.mouseDown(e);
			}
		});
		
		return container;
	}
	
	/**
	 * The button stays disabled until `setCode` runs, which blocks a second learn request while
	 * one is pending.
	 */
	private void scan() {
		scanButton.setEnabled(false);
		learnCodeService.learnCode();
	}
	
	public String getNameText() {
		return name;
	}
	
	/**
	 * Returns the numeric generic code, not its label.
	 */
	public int getGenericCodeText() {
		return genericCode;
	}
	
	public String getCodeText() {
		return code;
	}
	
	/**
	 * A null or blank code leaves the current text unchanged, but the scan button is re-enabled in
	 * every case.
	 */
	public void setCode(String code) {
		if (code != null && !code.trim().equals("")) {
			this.code = code;
			codeText.setText(this.code);
		}
		
		scanButton.setEnabled(true);
	}
}
