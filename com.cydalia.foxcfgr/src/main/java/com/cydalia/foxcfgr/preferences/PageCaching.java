/*
 * A preference page with no field editors that shows a single button; clicking it deletes the
 * entries of the cache directory, resolved against the process's working directory.
 */
package com.cydalia.foxcfgr.preferences;

import com.cydalia.i18n.Loc;

import java.io.File;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PageCaching extends FieldEditorPreferencePage {

	public PageCaching() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
	}

	protected Control createContents(Composite parent) {

		// Called before the contents are built, this hides the Restore Defaults and Apply buttons,
		// which would have nothing to act on since the page adds no field editors.
		this.noDefaultAndApplyButton();
		
		Composite top = new Composite(parent, SWT.LEFT);
		top.setLayout(new GridLayout(1, true));

		final Button clearCachingButton = new Button(top, SWT.PUSH);
		clearCachingButton.setText(Loc.get("pref_clear_cache"));
		clearCachingButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		clearCachingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				clearCachingButton.setEnabled(false);
				
				super.widgetSelected(e);
				
				// The path is relative, so it resolves against the directory the application was
				// started in.
				File dir = new File("./cache/");
				if (dir.exists()) {
					File[] files = dir.listFiles();
					// listFiles() returns null if the path is not a directory or cannot be read
					if (files != null) {
						// Only direct entries are deleted; File.delete returns false without
						// throwing when it fails, for example on a non-empty subdirectory, and
						// that result is not checked.
						for (File f : files) {
							f.delete();
						}
					}
				}

			}
		});
		
		return top;
	}

}
