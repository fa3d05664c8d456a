/*
 * Tests IFC and KNX import by sending inline file contents through sendImportCmd with the
 * parameters the handlers use, then polling the node tree until the imported nodes appear by name.
 * The child helper looks one level deep, so each check walks down the tree one step at a time.
 */
package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/**
 * File > Import IFC and Import KNX. The handlers open a native file dialog; the test calls the service method
 * they call with the chosen file's bytes and the same parameters.
 */
class ImportFilesTest {

	@Test
	void ifcBuildingArrivesWithItsStoreysAndRooms() {
		Fox.login();
		assertTrue(Fox.canRun("com.cydalia.foxcfgr.command.importifc"), "import IFC not offered");
		// The timestamp makes the name unique per run, so a building left by an earlier run cannot
		// satisfy the check.
		String building = "Office " + System.currentTimeMillis();
		// A minimal STEP text with one storey and two spaces and no building entity. The
		// building's name comes only from the buildingname parameter.
		String ifc = "ISO-10303-21;\nDATA;\n"
				+ "#20=IFCBUILDINGSTOREY('2aXdq0nQb0Ax4Gk0bq0q01',$,'Ground floor',$,$,$,$,$,.ELEMENT.,0.);\n"
				+ "#30=IFCSPACE('2aXdq0nQb0Ax4Gk0bq0q02',$,'Meeting room',$,$,$,$,$,.ELEMENT.,.INTERNAL.,$);\n"
				+ "#40=IFCSPACE('2aXdq0nQb0Ax4Gk0bq0q03',$,'Kitchen',$,$,$,$,$,.ELEMENT.,.INTERNAL.,$);\nENDSEC;\n";
		// as the handler with nothing selected: under the root, the file name without ".ifc" as building name
		Map<String, String> params = new HashMap<>();
		// "root" puts the building at the top level, where the following check looks for it.
		params.put("nodeid", "root");
		// The named encoding matches the ISO-8859-1 bytes sent below.
		params.put("encoding", "ISO-8859-1");
		params.put("buildingname", building);
		Fox.ui(() -> Fox.fox().sendImportCmd("ifc", params, ifc.getBytes(StandardCharsets.ISO_8859_1)));
		Fox.expect("the building in the tree", () -> child(Fox.fox().getFoxConf().getConfig(), building) != null);
		FoxNode storey = Fox.ui(() -> child(child(Fox.fox().getFoxConf().getConfig(), building).getFoxNodes(), "Ground floor"));
		assertNotNull(storey, "no storey below the building");
		Fox.expect("the rooms below the storey", () -> child(storey.getFoxNodes(), "Kitchen") != null && child(storey.getFoxNodes(), "Meeting room") != null);
		// An imported space must become a fox.room node.
		assertEquals("fox.room", Fox.ui(() -> child(storey.getFoxNodes(), "Kitchen").getDescId()));
	}

	@Test
	void knxGroupAddressesArriveBelowTheSelectedGateway() {
		Fox.login();
		FoxNode gw = Fox.node("fox.knx.ip.gateway");
		Fox.select(gw);
		Fox.expect("gateway selected", () -> Fox.fox().getSelectedFoxNode() == gw);
		assertTrue(Fox.canRun("com.cydalia.foxcfgr.command.importknx"), "import KNX not offered for a gateway");
		// The ü tests that the ISO-8859-1 bytes are decoded with the named encoding. The timestamp
		// keeps the name unique per run.
		String light = "K\u00fcche light " + System.currentTimeMillis();
		// Tab-separated rows after a project line: a dotted path ending in the group address, the
		// name, the EIS type and a last field.
		String esf = "Test project\r\nLights.Ground floor.1/0/7\t" + light + "\tEIS 1 'Switching' (1 Bit)\tLow\r\n"
				+ "Lights.Ground floor.1/0/8\tK\u00fcche dimmer\tEIS 2 'Dimming - Control' (4 Bit)\tLow\r\n";
		Map<String, String> params = new HashMap<>();
		params.put("gwnodeid", gw.getId());
		params.put("encoding", "ISO-8859-1");
		// the handler sends the file's bytes as they are and names their encoding
		Fox.ui(() -> Fox.fox().sendImportCmd("knx", params, esf.getBytes(StandardCharsets.ISO_8859_1)));
		// Group addresses are looked for directly below the gateway, not deeper.
		Fox.expect("the group address below the gateway, its name intact", () -> child(Fox.node("fox.knx.ip.gateway").getFoxNodes(), light) != null);
		assertEquals("fox.knx.object", Fox.ui(() -> child(Fox.node("fox.knx.ip.gateway").getFoxNodes(), light).getDescId()));
	}

	/**
	 * Returns the first node in the list with exactly that name, searching one level only. It
	 * returns null for a null list or when nothing matches.
	 */
	private static FoxNode child(List<FoxNode> nodes, String name) {
		if (nodes != null) {
			for (FoxNode n : nodes) {
				if (name.equals(n.getName())) {
					return n;
				}
			}
		}
		return null;
	}
}
