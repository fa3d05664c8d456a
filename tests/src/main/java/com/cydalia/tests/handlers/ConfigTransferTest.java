package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/**
 * File > Export configuration / Import configuration and Import ICS. The handlers open a native file dialog;
 * the test calls the service methods they call with the chosen file, with the same parameters.
 */
class ConfigTransferTest {

	@Test
	void exportedConfigurationImportsBackWhenActivated() throws Exception {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		assertNotNull(cal);
		String name = Fox.ui(() -> cal.getName());
		File zip = File.createTempFile("conf", ".zip");
		zip.delete();
		Fox.ui(() -> Fox.fox().sendExportCmd("conf", new HashMap<>(), zip));
		assertTrue(Fox.waitFor(() -> zip.length() > 0, 10000), "no export written");
		try (ZipFile z = new ZipFile(zip)) {
			assertTrue(new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8).contains(name));
		}
		Fox.ui(() -> Fox.fox().sendRenameNode(cal.getId(), "changed after export", ""));
		Fox.expect("renamed", () -> "changed after export".equals(Run.nameOf("fox.calendar")));

		Map<String, String> params = new HashMap<>();
		params.put("activate", "yes");
		params.put("name", zip.getName());
		byte[] data = Files.readAllBytes(zip.toPath());
		Fox.ui(() -> Fox.fox().sendImportCmd("conf", params, data));
		Fox.expect("the imported configuration is active again", () -> name.equals(Run.nameOf("fox.calendar")));
		Run.reloaded();
		zip.delete();
	}

	@Test
	void icsEventsJoinTheSelectedCalendar() {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		Fox.select(cal);
		Fox.expect("calendar selected", () -> Fox.fox().getSelectedFoxNode() == cal);
		assertTrue(Run.canRun("com.cydalia.foxcfgr.command.importics"), "import ICS not offered for a calendar");
		String ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20301224\r\nSUMMARY:Test eve\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		Map<String, String> params = new HashMap<>();
		params.put("calnodeid", cal.getId());
		Fox.ui(() -> Fox.fox().sendImportCmd("ics", params, ics.getBytes(StandardCharsets.UTF_8)));
		Fox.expect("calendar entry arrives in the program", () -> {
			Object d = Fox.node("fox.calendar").getProperty("data");
			return d != null && d.toString().contains("20301224:Test eve");
		});
	}
}
