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
		Object ed = Ed.open(n);
		ImageButton learn = Ed.get(ed, "learnMode");
		Ed.call(ed, "learnModeSelected", true);
		Fox.expect("learn mode on", () -> learn.isSelected() && Boolean.TRUE.equals(n.getOutputValues().get("lrnmode")));
		Fox.shot("enocean-learn");
		Ed.call(ed, "learnModeSelected", false);
		Fox.expect("learn mode off", () -> !learn.isSelected());
		Ed.close(ed);
	}
}
