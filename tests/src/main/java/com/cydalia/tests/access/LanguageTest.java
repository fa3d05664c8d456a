package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.preferences.MyPreferenceStore;
import com.cydalia.i18n.FoxTranslationAddOn;
import com.cydalia.i18n.Loc;
import com.cydalia.tests.Fox;

/** The start takes its language from the preference "language" (the translation add-on, as the workbench runs it). */
class LanguageTest {

	@Test
	void startReadsTheLanguagePreference() {
		String pref = MyPreferenceStore.getDefault().getString("language");
		assertEquals(pref, Loc.getLocale().getLanguage(), "started language");
		Locale before = Locale.getDefault();
		// The child context gives the add-on the window's services and is disposed afterwards.
		IEclipseContext ctx = Fox.ui(() -> Fox.windowContext().createChild());
		try {
			// The preference is shared with the running program, so the finally block restores it.
			MyPreferenceStore.getDefault().getStore().setValue("language", "de");
			Fox.ui(() -> ContextInjectionFactory.make(FoxTranslationAddOn.class, ctx));
			assertEquals("de", Loc.getLocale().getLanguage());
		} finally {
			MyPreferenceStore.getDefault().getStore().setValue("language", pref);
			// Running the add-on again restores the started language.
			Fox.ui(() -> ContextInjectionFactory.make(FoxTranslationAddOn.class, ctx));
			// The default locale is reset as well, in case the add-on run changed it.
			Locale.setDefault(before);
			Fox.ui(() -> ctx.dispose());
		}
		assertEquals(pref, Loc.getLocale().getLanguage());
	}
}
