/*
 * Dialog for entering or editing one function: a name, a generic code picked from the
 * GlobalCacheConstants table, an IR code string, and a port picked from the ports held by the
 * given GlobalCacheDevices. Each widget's listener copies its value into a field as the user
 * edits, so the getters return the entered values after the dialog has closed. The generic-code
 * combo works by list position while the field keeps the integer code. The port combo indexes into
 * devices.getGlobalCachePorts(), so that list must keep its order while the dialog is open.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GlobalCacheDeviceFunctionDlg extends Dialog {

    /**
     * Defaults for the first constructor, which fills only the code.
     */
    private String name="";
    private int genericCode = 0;
    private String code="";
    /**
     * Set only when devices has at least one port, so it stays null otherwise and callers of
     * getPort must handle null.
     */
    private GlobalCachePort port;
    private GlobalCacheDevices devices;

    public GlobalCacheDeviceFunctionDlg(Shell parentShell, GlobalCacheDevices devices, String irCode) {
        super(parentShell);
        this.devices = devices;
        // A null IR code becomes an empty string because SWT's Text.setText does not accept null.
        code = irCode != null ? irCode : "";
    }

    /**
     * Unlike the first constructor, this one takes name and code as given, so both must be
     * non-null before createDialogArea passes them to setText.
     */
    public GlobalCacheDeviceFunctionDlg(Shell parentShell, GlobalCacheDevices devices, String name, int genericCode,
            String code) {
        super(parentShell);
        this.devices = devices;
        this.name = name;
        this.genericCode = genericCode;
        this.code = code;

    }

    @Override
    protected void configureShell(Shell newShell) {
        // The title is set before super.configureShell and is the same whether a code is being
        // added or edited.
        newShell.setText(Loc.get("add_ir_code"));
        super.configureShell(newShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // A two-column grid, so each label is followed by its input on the same row.
        parent.setLayout(new GridLayout(2, false));

        Label nameLabel = new Label(parent, SWT.NONE);
        nameLabel.setText(Loc.get("name") + " : ");
        nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
                false));

        final Text nameText = new Text(parent, SWT.BORDER);
        nameText.setText(name);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
                false));

        nameText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                name = nameText.getText();
            }
        });

        Label genericCodeLabel = new Label(parent, SWT.NONE);
        genericCodeLabel.setText(Loc.get("generic_code") + " : ");
        genericCodeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
                false, false));

        final Combo genericCodeCombo = new Combo(parent, SWT.READ_ONLY
                | SWT.BORDER);
        genericCodeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
                true, false));

        // Items are added in list order so that a combo index equals the list position used by the
        // listener and the preselection below.
        for (GlobalCacheConstants.GenericCode genericCode : GlobalCacheConstants.getGenericCodes()) {
            genericCodeCombo.add(genericCode.genericCodeText);
        }

        genericCodeCombo.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Turns the selected position back into the stored integer, e.g. position 27 gives
                // code 32, "OPENCLOSE".
                genericCode = GlobalCacheConstants.getGenericCodes()
                        .get(genericCodeCombo.getSelectionIndex()).genericCode;

            }
        });

        // select() does not fire the selection listener, so the field is set by hand to match the
        // entry shown; a code not in the list falls back to the first entry.
        int selected = 0;
        // Searches by value for the incoming code: genericCode 33 selects position 28 ("PAUSE"),
        // while 27 finds no entry, so position 0 is shown and the field is reset to 0.
        for (int k = 0; k < GlobalCacheConstants.getGenericCodes().size(); k++) {
            if (GlobalCacheConstants.getGenericCodes().get(k).genericCode == genericCode) {
                selected = k;
                break;
            }
        }
        genericCode = GlobalCacheConstants.getGenericCodes().get(selected).genericCode;
        genericCodeCombo.select(selected);

        Label codeLabel = new Label(parent, SWT.NONE);
        codeLabel.setText(Loc.get("code") + " : ");
        codeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
                false));

        final Text codeText = new Text(parent, SWT.BORDER);
        codeText.setText(code);
        codeText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
                false));

        codeText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                code = codeText.getText();
            }
        });

        Label portLabel = new Label(parent, SWT.NONE);
        portLabel.setText(Loc.get("port") + " : ");
        portLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
                false, false));

        // Port names are gathered into an array for Combo.setItems in the order of
        // getGlobalCachePorts, so combo index k always means port k.
        String[] ports = new String[devices.getGlobalCachePorts().size()];
        int i=0;
        for (GlobalCachePort gcp : devices.getGlobalCachePorts()) {
            ports[i]=gcp.getPort();
            i++;
        }
        final Combo portCombo = new Combo(parent, SWT.READ_ONLY
                | SWT.BORDER);
        // When ports exist, the first one is preselected and stored by hand because select() fires
        // no selection event. With no ports, the combo stays empty and disabled, and port stays
        // null.
        if (ports.length>0) {
            portCombo.setItems(ports);
            portCombo.select(0);
            port = devices.getGlobalCachePorts().get(0);
            portCombo.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {

                    // Reads the port list again on every selection, so it relies on the list
                    // having the same order as when the items were set.
                    port = devices.getGlobalCachePorts().get(portCombo.getSelectionIndex());

                    super.widgetSelected(e);
                }

            });
        } else {
            portCombo.setEnabled(false);
        }
        portCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
                true, false));

        return super.createDialogArea(parent);
    }

    public String getNameText() {
        return name;
    }

    /**
     * Returns the integer generic code rather than its display text, and 0 when the starting code
     * was not in the table.
     */
    public int getGenericCodeText() {
        return genericCode;
    }

    public String getCodeText() {
        return code;
    }

    public GlobalCachePort getPort() {
        return port;
    }

}
