package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.HueEditorPart;
import com.cydalia.tests.Fox;

/** Linking the bridge gives the node a user name (Delete then enabled); deleting takes it away. */
class HueEditorTest {

	private static Button button(HueEditorPart e, String text) {
		return Fox.ui(() -> Fox.first(Fox.controls(AvEditors.widget(e), Button.class), b -> b.getText().equals(text)));
	}

	@Test
	void linkAndDeleteTheBridgeDevice() {
		HueEditorPart e = AvEditors.open("fox.philips.hue", HueEditorPart.class);
		Fox.ui(() -> Fox.press(button(e, "Link device")));
		Fox.expect("linked", () -> Fox.node("fox.philips.hue").getProperty("username") != null);
		AvEditors.close(e);
		HueEditorPart again = AvEditors.open("fox.philips.hue", HueEditorPart.class);
		Fox.shot("hue-linked");
		assertTrue(Fox.ui(() -> button(again, "Delete device").getEnabled()), "delete not enabled for a linked bridge");
		Fox.ui(() -> Fox.press(button(again, "Delete device")));
		Fox.expect("unlinked", () -> Fox.node("fox.philips.hue").getProperty("username") == null);
		AvEditors.close(again);
	}
}
