/*
 * Builds a preference page with a combo for the application language and a checkbox that, when
 * ticked, enables a second combo for the help language. Both combos share one table of ISO
 * language codes. The help combo's enabled state is set in three places: by the checkbox's
 * valueChanged, from the stored flag when the page is created, and from the default flag in
 * performDefaults.
 */
package com.cydalia.foxcfgr.preferences;

import com.cydalia.i18n.Loc;

import java.util.Locale;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PageLanguage extends FieldEditorPreferencePage {

	/**
	 * Parent of the checkbox and the help combo; setEnabled needs it to reach the combo's label
	 * and control.
	 */
	private Composite useDifferentLanguageForHelpComposite;
	private ComboFieldEditor cfe;
	
	public PageLanguage() { super(GRID); }
		
	@Override
	protected void createFieldEditors() {
		
		// One row per ISO code: the label names the language in its own locale and the stored
		// value is the code, e.g. "fr" gives "français" and "fr".
		String[][] entryNamesAndValues = new String[Locale.getISOLanguages().length][2];
		int index =0;
		for (String language : Locale.getISOLanguages()) {
			Locale locale = new Locale(language);
			entryNamesAndValues[index][0] = locale.getDisplayLanguage(locale);
			entryNamesAndValues[index][1] = locale.getLanguage();
			index++;
		}
		addField(new ComboFieldEditor("language", Loc.get("pref_language")+" : ", entryNamesAndValues, getFieldEditorParent() ));
		
		Label separator = new Label(getFieldEditorParent(), SWT.SEPARATOR | SWT.HORIZONTAL);
		// Spans both grid columns of the page, with a height hint of 20 pixels.
		GridData sepGD = new GridData(SWT.FILL, GridData.CENTER, true, false, 2,1);
		sepGD.heightHint = 20;
		separator.setLayoutData(sepGD);
		
		useDifferentLanguageForHelpComposite = new Composite(getFieldEditorParent(), SWT.NONE);
		useDifferentLanguageForHelpComposite.setLayout(new GridLayout(1, true));
		useDifferentLanguageForHelpComposite.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		
		// cfe is assigned only after this editor is added, so the null check skips toggling until
		// the combo exists.
		BooleanFieldEditor bfe = new BooleanFieldEditor("different_language_for_help", Loc.get("pref_use_different_language_for_help"), useDifferentLanguageForHelpComposite){
			@Override
			protected void valueChanged(boolean oldValue, boolean newValue) {
				if (cfe != null) cfe.setEnabled(newValue, useDifferentLanguageForHelpComposite); 
				super.valueChanged(oldValue, newValue);
			}
		};
		addField(bfe);
		
		cfe = new ComboFieldEditor("language_for_help", Loc.get("pref_language_for_help")+" : ", entryNamesAndValues, useDifferentLanguageForHelpComposite );
		// valueChanged fires only on changes, so the starting state is read from the stored flag
		// here.
		cfe.setEnabled(MyPreferenceStore.getDefault().getBoolean("different_language_for_help"), useDifferentLanguageForHelpComposite);
        addField(cfe);
        
        Label infoLabel = new Label(getFieldEditorParent(), SWT.NONE);
        infoLabel.setText(Loc.get("pref_restart_configurator_to_refresh_language"));
        infoLabel.setEnabled(false);
        infoLabel.setLayoutData( new GridData(GridData.END, GridData.END, true, false,2,1));
	}

	@Override
	protected void performDefaults() {
		 super.performDefaults();
		 // super.performDefaults resets the editors; the help combo is then enabled or disabled to
		 // match the default flag.
		 Boolean value =  MyPreferenceStore.getDefault().getStore().getDefaultBoolean("different_language_for_help");
		 if (cfe != null) cfe.setEnabled(value, useDifferentLanguageForHelpComposite);
	}

}
