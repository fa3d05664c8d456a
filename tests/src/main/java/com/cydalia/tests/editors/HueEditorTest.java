package com.cydalia.tests.editors;

import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.HueEditorPart;
import com.cydalia.tests.Fox;

/** Linking the bridge gives the node a user name (Delete then enabled in the open editor); deleting takes it away. */
class HueEditorTest {

	private static Button button(HueEditorPart e, String text) {
		return Fox.ui(() -> Fox.first(Fox.controls(AvEditors.widget(e), Button.class), b -> b.getText().equals(text)));
	}

	@Test
	void linkAndDeleteTheBridgeDevice() {
		HueEditorPart e = AvEditors.open("fox.philips.hue", HueEditorPart.class);
		Fox.ui(() -> Fox.press(button(e, "Link device")));
		Fox.expect("linked", () -> Fox.node("fox.philips.hue").getProperty("username") != null);
		// the open editor follows the user name the controller gave
		Fox.expect("delete not enabled for a linked bridge", () -> button(e, "Delete device").getEnabled());
		Fox.shot("hue-linked");
		Fox.ui(() -> Fox.press(button(e, "Delete device")));
		Fox.expect("unlinked", () -> Fox.node("fox.philips.hue").getProperty("username") == null);
		Fox.expect("delete still enabled", () -> !button(e, "Delete device").getEnabled());
		AvEditors.close(e);
	}
}
