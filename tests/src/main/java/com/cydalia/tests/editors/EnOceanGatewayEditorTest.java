/*
 * Drives the gateway editor through its private methods and fields by reflection via Ed. It checks
 * the results against the node's output values, the editor's device list and the gateway's child
 * nodes. Each test logs in, opens the editor for the same node and closes it without saving. The
 * two helpers read state once without waiting, so the tests call them inside Fox.expect polls or
 * on the UI thread. Both learn-mode tests switch learn mode back off before closing.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cydalia.foxcfgr.ui.ImageButton;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.enocean.EnOceanDevice;
import com.cydalia.foxcfgr.editors.enocean.EnOceanDevices;
import com.cydalia.tests.Fox;

/** EnOcean gateway: learn mode switched on and off, the button following the gateway's answer; learned devices kept when the connections change; actuators added with their offsets. */
class EnOceanGatewayEditorTest {

	@Test
	void learnModeFollowsTheGateway() {
		Fox.login();
		FoxNode n = Fox.node("fox.enocean.gateway");
		Object ed = Ed.open(n);
		ImageButton learn = Ed.get(ed, "learnMode");
		Ed.call(ed, "learnModeSelected", true);
		// The poll needs both the button and the gateway's lrnmode output to be on, so it waits
		// for the controller's answer and not only the local button state.
		Fox.expect("learn mode on", () -> learn.isSelected() && Boolean.TRUE.equals(n.getOutputValues().get("lrnmode")));
		// the devices waiting to be learned are listed
		Fox.expect("learned devices listed", () -> learned(ed, "0181A2B3") && learned(ed, "0181A2B4"));
		Fox.shot("enocean-learn");
		Ed.call(ed, "learnModeSelected", false);
		Fox.expect("learn mode off", () -> !learn.isSelected());
		Ed.close(ed);
	}

	@Test
	void learnedDevicesStayWhenTheConnectionsChange() {
		Fox.login();
		FoxNode n = Fox.node("fox.enocean.gateway");
		Object ed = Ed.open(n);
		Ed.call(ed, "learnModeSelected", true);
		Fox.expect("learned devices listed", () -> learned(ed, "0181A2B3") && learned(ed, "0181A2B4"));
		EnOceanDevices devices = Ed.get(ed, "enoceanDevices");
		List<EnOceanDevice> before = Fox.ui(() -> devices.getEnoceanDevices());
		// as the service posts it when a connection of the gateway changes: the editor rebuilds its list
		IEventBroker broker = Fox.ui(() -> Fox.windowContext().get(IEventBroker.class));
		Fox.ui(() -> broker.send("connChanged", n));
		// This compares references, so a rebuild is seen only when the editor puts in a new list
		// object; changing the old list in place would never pass this check.
		Fox.expect("list rebuilt", () -> devices.getEnoceanDevices() != before);
		assertTrue(Fox.ui(() -> learned(ed, "0181A2B3") && learned(ed, "0181A2B4")), "learned devices gone");
		Ed.call(ed, "learnModeSelected", false);
		Ed.close(ed);
	}

	@Test
	void actuatorsAddedTogetherGetTheNextOffsets() {
		Fox.login();
		FoxNode n = Fox.node("fox.enocean.gateway");
		Object ed = Ed.open(n);
		// the wizard's parent is the active shell, as it is when the button is clicked in the window
		Fox.ui(() -> ((Composite) Fox.partOf(ed).getWidget()).getShell().forceActive());
		Fox.expect("window active", () -> Fox.display().getActiveShell() != null);
		// This runs asynchronously so that the test thread is free to find the wizard with
		// Fox.dialog and press its buttons while the add call is still open.
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell wiz = Fox.dialog("New object", 5000);
		assertNotNull(wiz, "no wizard");
		Fox.ui(() -> {
			// The search field is the Text that has the SWT.SEARCH style bit. KeyUp follows
			// setText, as typing would, so the wizard filters its list.
			Text search = Fox.first(Fox.controls(wiz, Text.class), t -> (t.getStyle() & SWT.SEARCH) != 0);
			search.setText("EnOcean actuator");
			search.notifyListeners(SWT.KeyUp, new Event());
		});
		Ed.pick(wiz, o -> o instanceof FoxNodeDesc && "fox.enocean.a53808".equals(((FoxNodeDesc) o).getId()));
		// two objects
		Fox.ui(() -> {
			ImageButton add = Fox.first(Fox.controls(wiz, ImageButton.class), b -> b.getToolTipText().startsWith("Add"));
			Event e = new Event();
			// Setting button to 1 makes the press a first-button press, as a real mouse click
			// would deliver it.
			e.button = 1;
			add.notifyListeners(SWT.MouseDown, e);
		});
		Fox.shot("enocean-wizard");
		Fox.press(wiz, "Finish");
		// The bracketed numbers in the names are the offsets, so [0] and [1] show the two
		// actuators got consecutive offsets starting at 0.
		Fox.expect("two actuators with offsets 0 and 1", () -> actuator(n, "EnOcean actuator [0]") && actuator(n, "EnOcean actuator [1]"));
		Fox.shot("enocean-actuators");
		Ed.close(ed);
	}

	/**
	 * A device counts as learned only if its sid matches and it has no FoxNode attached.
	 */
	private static boolean learned(Object ed, String sid) {
		List<EnOceanDevice> devices = ((EnOceanDevices) Ed.get(ed, "enoceanDevices")).getEnoceanDevices();
		return devices.stream().anyMatch(d -> d.getFoxNode() == null && sid.equals(d.getSid()));
	}

	/**
	 * This returns false when the gateway has no child list, so the expect poll keeps retrying
	 * instead of failing on null.
	 */
	private static boolean actuator(FoxNode gateway, String name) {
		return gateway.getFoxNodes() != null && gateway.getFoxNodes().stream().anyMatch(c -> name.equals(c.getName()));
	}
}
