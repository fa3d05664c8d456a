package com.cydalia.tests.editors;

import com.cydalia.foxcfgr.ui.ImageButton;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** EnOcean gateway: learn mode switched on and off, the button following the gateway's answer. */
class EnOceanGatewayEditorTest {

	@Test
	void learnModeFollowsTheGateway() {
		Fox.login();
		FoxNode n = Fox.node("fox.enocean.gateway");
		Object ed = Ed12.open(n);
		ImageButton learn = Ed12.get(ed, "learnMode");
		Ed12.call(ed, "learnModeSelected", true);
		Fox.expect("learn mode on", () -> learn.isSelected() && Boolean.TRUE.equals(n.getOutputValues().get("lrnmode")));
		Ed12.shot("enocean-learn");
		Ed12.call(ed, "learnModeSelected", false);
		Fox.expect("learn mode off", () -> !learn.isSelected());
		Ed12.close(ed);
	}
}
