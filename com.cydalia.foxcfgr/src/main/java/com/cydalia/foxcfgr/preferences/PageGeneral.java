/*
 * A preference page editing the live events buffer size, which pushes a value into the service's
 * event list as its maximum size on Restore Defaults, Apply and OK.
 */
package com.cydalia.foxcfgr.preferences;

import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import javax.inject.Inject;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;

public class PageGeneral extends FieldEditorPreferencePage {

	@Inject
	protected FoxService foxService;
	
	public PageGeneral() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(MyPreferenceStore.KEY_LIVE_EVENTS_BUFFER, Loc.get("pref_live_events_buffer")
				+ " : ", getFieldEditorParent()));
	}

	@Override
	protected void performDefaults() {
		// super only resets the editor; the store's default int is pushed to the event list at
		// once, before anything is stored.
		super.performDefaults();
		//Updating Max Size of FoxEvents to default
		foxService.getFoxEvents().updateMaxSize(MyPreferenceStore.getDefault().getStore().getDefaultInt(MyPreferenceStore.KEY_LIVE_EVENTS_BUFFER));
	}

	@Override
	protected void performApply() {
		super.performApply();
		//Updating Max Size of FoxEvents to new value
		foxService.getFoxEvents().updateMaxSize(MyPreferenceStore.getDefault().getInt(MyPreferenceStore.KEY_LIVE_EVENTS_BUFFER));
	}

	@Override
	public boolean performOk() {
		// super.performOk runs first so the field editor's value is stored before it is read back
		// as an int; its result is returned unchanged.
		boolean result = super.performOk();
		//Updating Max Size of FoxEvents to new value
		foxService.getFoxEvents().updateMaxSize(MyPreferenceStore.getDefault().getInt(MyPreferenceStore.KEY_LIVE_EVENTS_BUFFER));
		return result;
	}

}
