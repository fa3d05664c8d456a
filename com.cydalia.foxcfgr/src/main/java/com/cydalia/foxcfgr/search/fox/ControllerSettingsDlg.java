/*
 * Builds a two-column SWT form from one ControllerData and lets the user edit its network fields.
 * Each editable field gets a modify listener that calls validateFields, which enables or disables
 * the write button. The checkbox swaps which gateway field is enabled. On write, the handler
 * copies the field texts back into the same ControllerData object that the caller passed in, sends
 * it through ControllerScanner.writeToController and closes the dialog. The caller's object
 * therefore holds the edited values afterwards.
 */
package com.cydalia.foxcfgr.search.fox;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the network settings of one scanned controller and writes them permanently with a 'W'
 * command through the scanner. Controller type and MAC are shown read-only and never written back.
 */
public class ControllerSettingsDlg extends MyDialog
{

    /**
     * Edited in place by the write handler. Its broadcast address, set during the scan, decides
     * where writeToController sends the command.
     */
    private ControllerData ctrlData = null;
    /**
     * Only used to send the write command; this dialog never starts a scan.
     */
    private ControllerScanner scanner;
    /**
     * Created in createButtonsForButtonBar. validateFields uses it, so no field listener may fire
     * before it exists.
     */
    Button writeButton;
    /**
     * Each text field mirrors the ControllerData property with the same suffix. The write handler
     * copies them back one by one, except txtMac and txtController.
     */
    private Text txtIp1;
    private Text txtMask1;
    private Text txtGw1;
    private Text txtMac;
    private Text txtIp2;
    private Text txtMask2;
    private Text txtGw2;
    private Text txtDns1;
    private Text txtDns2;
    private Text txtDns3;
    private Text txtController;
    private Button btnUseSecondGateway;

    public ControllerSettingsDlg(Shell parentShell, ControllerData ctrlData, ControllerScanner scanner)
    {
        // Only stores the references. ctrlData is read later, in createDialogArea, so its getters
        // must already return the values to show.
        super(parentShell, Loc.get("controller_settings"), "Detail", new Point(450, 550), true, true, true);
        this.ctrlData = ctrlData;
        this.scanner = scanner;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // The dialog area gets a single column holding one container. The container's two columns
        // pair a label on the left with its field on the right, one row each.
        parent.setLayout(new GridLayout(1, false));
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        container.setLayout(new GridLayout(2, false));

        Label lblController = new Label(container, SWT.NONE);
        lblController.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblController.setText(Loc.get("controller_type") + " :");

        txtController = new Text(container, SWT.BORDER);
        txtController.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtController.setText(ctrlData.getName());
        // Read-only: the write handler never copies this field or txtMac back.
        txtController.setEditable(false);

        Label lblMac = new Label(container, SWT.NONE);
        lblMac.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblMac.setText(Loc.get("mac_address") + " :");

        txtMac = new Text(container, SWT.BORDER);
        txtMac.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Shown as hex via getMacHex, while commands use getMac.
        txtMac.setText(ctrlData.getMacHex());
        txtMac.setEditable(false);

        // Two empty labels fill both grid columns, giving a spacer row.
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label lblIpAddress = new Label(container, SWT.NONE);
        lblIpAddress.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblIpAddress.setText(Loc.get("ip_address") + " :");

        txtIp1 = new Text(container, SWT.BORDER);
        txtIp1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtIp1.setText(ctrlData.getIp1());
        // The listener is added after setText, so filling the field does not run validateFields.
        txtIp1.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        Label lblNetworkMask = new Label(container, SWT.NONE);
        lblNetworkMask.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblNetworkMask.setText(Loc.get("network_mask") + " :");

        txtMask1 = new Text(container, SWT.BORDER);
        txtMask1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtMask1.setText(ctrlData.getMask1());
        // Same pattern as txtIp1: fill first, then listen, so only user edits trigger validation.
        txtMask1.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        Label lblGateway = new Label(container, SWT.NONE);
        lblGateway.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblGateway.setText(Loc.get("gateway") + " :");

        txtGw1 = new Text(container, SWT.BORDER);
        txtGw1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtGw1.setText(ctrlData.getGw1());
        txtGw1.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label lblDns = new Label(container, SWT.NONE);
        lblDns.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        // Unlike the other labels, the DNS labels are literal text and do not go through Loc.
        lblDns.setText("Dns1 :");

        txtDns1 = new Text(container, SWT.BORDER);
        txtDns1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtDns1.setText(ctrlData.getDns1());
        txtDns1.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        Label lblDns2 = new Label(container, SWT.NONE);
        lblDns2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblDns2.setText("Dns2 :");

        txtDns2 = new Text(container, SWT.BORDER);
        txtDns2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtDns2.setText(ctrlData.getDns2());
        txtDns2.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        Label lblDns3 = new Label(container, SWT.NONE);
        lblDns3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblDns3.setText("Dns3 :");

        txtDns3 = new Text(container, SWT.BORDER);
        txtDns3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtDns3.setText(ctrlData.getDns3());
        txtDns3.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Group secondInterfaceGroup = new Group(container, SWT.NONE);
        secondInterfaceGroup.setText(Loc.get("second_interface"));
        // Horizontal span 2 makes the group cover both container columns. Its own two-column grid
        // repeats the label-field pairing.
        secondInterfaceGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        secondInterfaceGroup.setLayout(new GridLayout(2, false));

        Label lblIp2 = new Label(secondInterfaceGroup, SWT.NONE);
        lblIp2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblIp2.setText(Loc.get("ip_address") + " :");

        txtIp2 = new Text(secondInterfaceGroup, SWT.BORDER);
        txtIp2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtIp2.setText(ctrlData.getIp2());
        txtIp2.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        Label lblMask2 = new Label(secondInterfaceGroup, SWT.NONE);
        lblMask2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblMask2.setText(Loc.get("network_mask") + " :");

        txtMask2 = new Text(secondInterfaceGroup, SWT.BORDER);
        txtMask2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtMask2.setText(ctrlData.getMask2());
        txtMask2.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        Label lblGw2 = new Label(secondInterfaceGroup, SWT.NONE);
        lblGw2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblGw2.setText(Loc.get("gateway") + " :");

        txtGw2 = new Text(secondInterfaceGroup, SWT.BORDER);
        txtGw2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtGw2.setText(ctrlData.getGw2());

        // A single empty label fills the left column, so the checkbox lands in the right column
        // under the fields.
        new Label(secondInterfaceGroup, SWT.NONE);

        // Checked means the gateway of the second interface is used and Gw1 is disabled; unchecked
        // means the reverse.
        btnUseSecondGateway = new Button(secondInterfaceGroup, SWT.CHECK);
        btnUseSecondGateway.setText(Loc.get("use_second_gateway"));
        btnUseSecondGateway.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        btnUseSecondGateway.addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Checked gives enableGw1(false), which enables Gw2 and disables Gw1. Validation
                // then runs again because the required gateway has changed.
                enableGw1(!btnUseSecondGateway.getSelection());
                validateFields();
            }

            // Left empty because a checkbox toggle arrives through widgetSelected.
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });

        // Attached here, after the checkbox, instead of right after setText on txtGw2. Either
        // position is after the initial fill, so loading still does not validate.
        txtGw2.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                validateFields();
            }
        });

        // Starts unchecked with Gw1 active, whatever gateway the controller reported.
        enableGw1(true);

        return container;
    }

    /**
     * Exactly one of the two gateway fields is enabled at any time.
     */
    private void enableGw1(boolean enable)
    {
        // Disabling only greys the field out and keeps its text. The write handler picks the
        // gateway to send from the checkbox, not from the enabled state.
        txtGw2.setEnabled(!enable);
        txtGw1.setEnabled(enable);
    }

    /**
     * IP1 and mask1 are always required. With IP2 filled, IP2 and mask2 are required, plus the
     * gateway chosen by the checkbox. With IP2 empty, Gw1 is required whatever the checkbox shows,
     * and mask2 is not checked. DNS fields are optional but must be valid when filled.
     */
    private void validateFields()
    {
        boolean valid = true;
        if (!isValidAddress(txtIp1.getText()) || !isValidAddress(txtMask1.getText()))
        {
            valid = false;
        }
        // A non-empty IP2, even one made only of spaces, switches on all the second-interface
        // checks, and those spaces then fail isValidAddress.
        if (!txtIp2.getText().isEmpty())
        {
            if (!isValidAddress(txtIp2.getText()) || !isValidAddress(txtMask2.getText()))
            {
                valid = false;
            }
            // Only the gateway named by the checkbox is checked. The other one may hold anything,
            // because the write handler clears it.
            if (btnUseSecondGateway.getSelection() && !isValidAddress(txtGw2.getText()))
            {
                valid = false;
            }
            if (!btnUseSecondGateway.getSelection() && !isValidAddress(txtGw1.getText()))
            {
                valid = false;
            }
        }
        else
        { //second interface not used
            if (!isValidAddress(txtGw1.getText()))
            {
                valid = false;
            }
        }
        // An empty DNS field passes. A filled one must parse, e.g. "8.8.8" has three parts and
        // disables the button.
        if (!txtDns1.getText().isEmpty() && !isValidAddress(txtDns1.getText()))
        {
            valid = false;
        }
        if (!txtDns2.getText().isEmpty() && !isValidAddress(txtDns2.getText()))
        {
            valid = false;
        }
        if (!txtDns3.getText().isEmpty() && !isValidAddress(txtDns3.getText()))
        {
            valid = false;
        }
        // Needs writeButton to be set already, or this throws a NullPointerException.
        writeButton.setEnabled(valid);
    }

    private boolean isValidAddress(String str)
    {
        // Null and empty are rejected here because the DNS checks call this only for non-empty
        // text, while required fields rely on this rejection.
        if (str == null || str.isEmpty())
        {
            return false;
        }
        // String.split drops trailing empty strings, so "1.2.3.4." still gives four parts. "1.2.3"
        // gives three and returns false.
        String[] parts = str.split("\\.");
        if (parts != null && parts.length == 4)
        {
            for (int i = 0; i < 4; i++)
            {
                int value = -1;
                try
                {
                    // parseInt accepts leading zeros and a sign, so "010" counts as 10. Non-digits
                    // or an empty part such as in "1..2.3" throw and end the check.
                    value = Integer.parseInt(parts[i]);
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
                if (value < 0 || value > 255)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Cancel is the default button, so Enter does not write.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
        writeButton = createButton(parent, FREE_DIALOG_BUTTON_ID_1, Loc.get("write_settings"), false);
        // Stays disabled until a field is edited or the gateway choice changes, because
        // validateFields runs only then. This holds even when the loaded values are valid.
        writeButton.setEnabled(false);
        // Runs only while validateFields has left the button enabled, so the fields it copies
        // passed validation on the last edit.
        writeButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // IP2 and mask2 are copied even when empty.
                ctrlData.setIp1(txtIp1.getText());
                ctrlData.setIp2(txtIp2.getText());
                ctrlData.setMask1(txtMask1.getText());
                ctrlData.setMask2(txtMask2.getText());
                // The unused gateway is cleared, so the command carries only one gateway.
                if (btnUseSecondGateway.getSelection() && !txtIp2.getText().isEmpty())
                {
                    ctrlData.setGw1("");
                    ctrlData.setGw2(txtGw2.getText());
                }
                else
                {
                    // Also taken when the box is checked but IP2 is empty. This matches
                    // validateFields, which then required Gw1.
                    ctrlData.setGw1(txtGw1.getText());
                    ctrlData.setGw2("");
                }
                // Empty DNS texts are stored as empty strings. writeToController still writes
                // their '/' separators, so the later fields keep their positions.
                ctrlData.setDns1(txtDns1.getText());
                ctrlData.setDns2(txtDns2.getText());
                ctrlData.setDns3(txtDns3.getText());

                // true sends 'W', the permanent write. The send expects no reply, and the dialog
                // closes without any answer from the controller.
                scanner.writeToController(ctrlData, true);
                // Closes before calling super. SelectionAdapter.widgetSelected has an empty body,
                // so that call has no effect.
                close();
                super.widgetSelected(e);
            }
        });
    }
}
