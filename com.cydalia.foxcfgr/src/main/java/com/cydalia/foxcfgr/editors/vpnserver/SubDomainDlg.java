/*
 * Dialog for editing a client's forwarding domain as two parts: a free-text sub domain and a base
 * domain picked from a read-only combo of the given domains. Listeners keep the fields sub and
 * domain in step with the widgets, so after the dialog closes getFwDomain can join them into the
 * full name. VpnServerEditingSupport opens it from the domain cell and writes the result back to
 * the ClientInfo and the FoxService.
 */
package com.cydalia.foxcfgr.editors.vpnserver;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SubDomainDlg extends MyDialog {
    private FoxService foxService;
    private Text subText;
    private Combo domainCombo;
    private ClientInfo ci;
    /**
     * getFwDomain appends this directly after sub with no separator, so any dot between the parts
     * must already be part of this value.
     */
    private String domain;
    private String sub;
    private String[] domains;

    public SubDomainDlg(Shell parentShell, FoxService foxService, String domain, String sub, String domains[], ClientInfo ci) {
        super(parentShell, "SubDomain", "Logging", new Point(400, 200), true, true, true);
        this.foxService = foxService;
        this.domain = domain;
        this.sub = sub;
        this.domains = domains;
        this.ci = ci;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayout(new GridLayout(1, false));

        Composite container = new Composite(parent, SWT.NULL);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(3, false));

        Label nameLabel = new Label(container, SWT.NULL);
        nameLabel.setText("Sub domain : ");
        nameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        subText = new Text(container, SWT.BORDER);
        // Only whether sub is null is checked here; the shown text is recomputed from the client's
        // current fwDomain, e.g. "pc1.lan" gives "pc1".
        subText.setText(sub==null?"":VpnServerEditingSupport.getSubDomain(ci));
        subText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        subText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				sub = subText.getText();
			}
		});
        
        domainCombo = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
        // With no domains nothing can be chosen, so both inputs are disabled and domain keeps the
        // value passed to the constructor.
        if (domains == null || domains.length == 0) {
            domainCombo.setEnabled(false);
            subText.setEnabled(false);
        } else {
            domainCombo.setItems(domains);
            // Preselects the first entry that the current domain ends with, otherwise index 0;
            // e.g. domain ".office.lan" with domains {".x", ".lan"} selects index 1.
            int sel = 0;
            if (domain != null) {
                for (int i=0; i<domains.length; i++) {
                    if (domain.endsWith(domains[i])) {
                        sel = i;
                        break;
                    }
                }
            }
            domainCombo.select(sel);
            // Replaces the passed-in domain with the exact combo entry, so getFwDomain uses the
            // listed spelling even if the user changes nothing.
            domain = domainCombo.getText();
        }
        domainCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        domainCombo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                domain = domainCombo.getText();
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
        });

        return container;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
        
        // Custom button id 901; its listener closes the dialog directly instead of going through
        // okPressed or cancelPressed.
        Button setSubDomainButton = createButton(parent, 901 , "Set sub domain", true);
        setSubDomainButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	System.out.println("new domain set:"+subText.getText()+domainCombo.getText());
                super.widgetSelected(e);
                close();
            }
        });
    }
    
    /**
     * Joins sub and domain directly, e.g. "pc1" and ".lan" give "pc1.lan". An empty or null sub
     * yields null, which the caller stores as the client's fwDomain.
     */
    public String getFwDomain() {
        return (sub!= null && !sub.isEmpty())?sub+domain:null;
    }
}
