/*
 * Dialog with a single text field for a device name, opened either blank or prefilled with an
 * existing name. Every edit copies the field's text into name, so getNameText can be read after
 * the dialog has closed and its widgets are gone.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GlobalCacheDeviceDialog extends MyDialog {

    /**
     * Starts empty so the first constructor shows a blank field; the second constructor overwrites
     * it with the given name.
     */
    private String name="";

    public GlobalCacheDeviceDialog(Shell parent) {
        // Both constructors pass the same title key and a 300 by 150 size to MyDialog.
        super(parent, Loc.get("add_device"), null, new Point(300, 150));
    }

    public GlobalCacheDeviceDialog(Shell parent, String name) {
        super(parent, Loc.get("add_device"), null, new Point(300, 150));
        this.name = name;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // A one-column outer grid holds a two-column container, with the label on the left and a
        // stretching text field on the right.
        parent.setLayout(new GridLayout(1, false));
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
                true, true));
        container.setLayout(new GridLayout(2, false));

        Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setText(Loc.get("name") + " : ");
        nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
                false));

        final Text nameText = new Text(container, SWT.BORDER);
        nameText.setText(name);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
                false));

        // Copies the text on every change instead of reading it on OK, because the Text widget is
        // disposed once the dialog closes.
        nameText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                name = nameText.getText();
            }
        });

        return container;
    }

    public String getNameText() {
        return name;
    }

}
