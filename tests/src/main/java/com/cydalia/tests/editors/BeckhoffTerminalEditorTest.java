package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** Beckhoff EtherCAT coupler: a scan reads the terminals the controller finds. */
class BeckhoffTerminalEditorTest {

	@Test
	void scanReadsTheTerminals() {
		Fox.login();
		FoxNode n = Fox.node("fox.ec.0x04e22c22");
		Object ed = Ed.open(n);
		Ed.call(ed, "scan");
		Fox.expect("terminals found", () -> String.valueOf(n.getOutputValues().get("config")).contains("1008"));
		Ed.shot("beckhoff-scan");
		Ed.close(ed);
	}
}
