/*
 * Tests the ADS client editor of fox.beckhoff.ads.client without its native file dialog. The TPY
 * text is written to a temp file and parsed, then an AdsImportDlg is opened on the UI thread with
 * the editor's current symbols and structures. On OK, the test copies the choice into the editor's
 * fields as the import does. Three of four symbols are ticked and saved, and the "config" property
 * must hold them and an enum mark. After reopening, one symbol is deleted and saved. A second test
 * checks how a symbol name with two periods is listed in the dialog.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.beckhoff.AdsImportDlg;
import com.cydalia.foxcfgr.editors.beckhoff.AdsImportTpy;
import com.cydalia.foxcfgr.editors.beckhoff.AdsStructure;
import com.cydalia.foxcfgr.editors.beckhoff.AdsSymbol;
import com.cydalia.foxcfgr.editors.beckhoff.AdsSymbolSelection;
import com.cydalia.tests.Fox;

/**
 * ADS client: symbols chosen from an exported .tpy file (a structure and an enum among its data types) are kept
 * by the controller; one is deleted again. The import button opens a native file dialog; the test calls what the
 * editor calls with the chosen file and takes the dialog's result as the editor does.
 */
class AdsClientEditorTest {

	/**
	 * ST_Room is 48 bits: REAL fTemp at bit 0 (32 bits) plus INT nMode at bit 32 (16 bits). E_Mode
	 * is an INT enum with two values. The four symbols lie at byte offsets 0, 2, 4 and 10, so
	 * stRoom spans bytes 4 to 9, just before nUnused. Only nUnused is left unticked later.
	 */
	private static final String TPY = "<?xml version=\"1.0\"?>\n<PlcProjectInfo>\n<DataTypes>\n"
			+ "<DataType><Name>ST_Room</Name><BitSize>48</BitSize>"
			+ "<SubItem><Name>fTemp</Name><Type>REAL</Type><BitSize>32</BitSize><BitOffs>0</BitOffs></SubItem>"
			+ "<SubItem><Name>nMode</Name><Type>INT</Type><BitSize>16</BitSize><BitOffs>32</BitOffs></SubItem></DataType>\n"
			+ "<DataType><Name>E_Mode</Name><BitSize>16</BitSize><Type>INT</Type>"
			+ "<EnumInfo><Text>Off</Text><Enum>0</Enum></EnumInfo><EnumInfo><Text>Auto</Text><Enum>1</Enum></EnumInfo></DataType>\n"
			+ "</DataTypes>\n<Symbols>\n"
			+ sym("MAIN.bLamp", "BOOL", 16416, 0, 1) + sym("MAIN.eMode", "E_Mode", 16416, 2, 16)
			+ sym("GVL.stRoom", "ST_Room", 16416, 4, 48) + sym("GVL.nUnused", "INT", 16416, 10, 16)
			+ "</Symbols>\n</PlcProjectInfo>\n";

	/**
	 * Builds one Symbol element; name and type are inserted without XML escaping.
	 */
	private static String sym(String name, String type, int group, int offset, int bits) {
		return "<Symbol><Name>" + name + "</Name><Type>" + type + "</Type><IGroup>" + group + "</IGroup><IOffset>" + offset
				+ "</IOffset><BitSize>" + bits + "</BitSize></Symbol>\n";
	}

	@Test
	void importedSymbolsAreKeptAndOneIsDeleted() throws Exception {
		Fox.login();
		FoxNode n = Fox.node("fox.beckhoff.ads.client");
		Object ed = Ed.open(n);
		AdsImportTpy imp = read(TPY);
		List<AdsImportDlg> dlg = new LinkedList<>();
		// open blocks until the modal dialog closes, so it runs asynchronously. The dialog is
		// stored in the list so the test thread can reach its fields, and 0 from open means OK.
		Fox.async(() -> {
			AdsImportDlg d = new AdsImportDlg(((org.eclipse.swt.widgets.Control) Ed.get(ed, "importButton")).getShell(), imp, Ed.get(ed, "adsSymbols"), Ed.get(ed, "adsStructures"));
			dlg.add(d);
			if (d.open() == 0) {
				// what importAdsTpy does with the dialog's choice
				Ed.set(ed, "adsStructures", imp.getStructures());
				Ed.set(ed, "adsSymbols", d.getSymbols());
				List<AdsSymbolSelection> sel = new LinkedList<>();
				for (AdsSymbol s : d.getSymbols()) {
					sel.add(new AdsSymbolSelection(s, true));
				}
				// Each chosen symbol is wrapped as a selection marked true before the tree is
				// given its input.
				Ed.set(ed, "adsSymbolsInSelections", sel);
				((TreeViewer) Ed.get(ed, "symbolsTreeViewer")).setInput(sel);
				((TreeViewer) Ed.get(ed, "structureTreeViewer")).setInput(imp.getStructures());
			}
		});
		Shell s = Fox.dialog("Import", 5000);
		assertNotNull(s, "no import dialog");
		for (String name : new String[] { "MAIN.bLamp", "MAIN.eMode", "GVL.stRoom" }) {
			// Ticks the dialog row of the selection object found by name in the dialog's "symbols"
			// field.
			Ed.checkRow(s, find(dlg.get(0), name));
		}
		Fox.shot("ads-import");
		Fox.press(s, "OK");
		Ed.save(ed);
		Fox.expect("symbols at the controller", () -> String.valueOf(Ed.prop(n, "config")).contains("GVL.stRoom"));
		// The enum-typed symbol MAIN.eMode must be written with "t":"ENUM".
		assertTrue(Ed.prop(n, "config").contains("\"t\":\"ENUM\""), "enum type not marked");
		assertTrue(!Ed.prop(n, "config").contains("nUnused"), "an unchosen symbol was kept");

		Object again = Ed.reopen(ed, n);
		// Of the three chosen symbols, all come back, and the one structure ST_Room keeps both
		// members.
		assertEquals(3, ((List<?>) Ed.get(again, "adsSymbols")).size());
		List<AdsStructure> structs = Ed.get(again, "adsStructures");
		assertEquals("ST_Room", structs.get(0).getName());
		assertEquals(2, structs.get(0).getSymDefs().size());
		Fox.shot("ads-reopened");
		TreeViewer tv = Ed.get(again, "symbolsTreeViewer");
		Fox.ui(() -> {
			tv.expandAll();
			for (Object o : ((List<?>) tv.getInput())) {
				if (((AdsSymbolSelection) o).getAdsSymbol().getName().equals("MAIN.bLamp")) {
					tv.getTree().setFocus();
					tv.setSelection(new StructuredSelection(o));
				}
			}
		});
		// Only MAIN.bLamp is selected, so deleteSelected must remove it alone. MAIN.eMode is
		// checked to stay.
		Ed.call(again, "deleteSelected");
		Ed.save(again);
		Fox.expect("deleted at the controller", () -> !Ed.prop(n, "config").contains("bLamp"));
		assertTrue(Ed.prop(n, "config").contains("MAIN.eMode"));
		Ed.close(again);
	}

	/** A symbol of a function block's member ("MAIN.fbLamp.bOn", two periods) is listed under its full name. */
	@Test
	void symbolWithTwoPeriodsIsListed() throws Exception {
		Fox.login();
		FoxNode n = Fox.node("fox.beckhoff.ads.client");
		Object ed = Ed.open(n);
		AdsImportTpy imp = read("<?xml version=\"1.0\"?>\n<PlcProjectInfo>\n<DataTypes>\n</DataTypes>\n<Symbols>\n"
				+ sym("MAIN.fbLamp.bOn", "BOOL", 16416, 0, 1) + "</Symbols>\n</PlcProjectInfo>\n");
		List<AdsImportDlg> dlg = new LinkedList<>();
		Fox.async(() -> {
			AdsImportDlg d = new AdsImportDlg(((org.eclipse.swt.widgets.Control) Ed.get(ed, "importButton")).getShell(), imp, Ed.get(ed, "adsSymbols"), Ed.get(ed, "adsStructures"));
			dlg.add(d);
			d.open();
		});
		Shell s = Fox.dialog("Import", 5000);
		assertNotNull(s, "no import dialog");
		// The labels are joined with ";": a parent "MAIN", then the member under its full name
		// "MAIN.fbLamp.bOn", not cut at the second period.
		assertEquals("MAIN;MAIN.fbLamp.bOn;", Ed.labels(dlg.get(0), "symbolsTreeViewer"));
		Fox.press(s, "Cancel");
		Ed.close(ed);
	}

	/** What importAdsTpy reads from the file its dialog picked. */
	private static AdsImportTpy read(String tpy) throws Exception {
		// The file is deleted right after the constructor, so everything used later comes from
		// what the constructor parsed.
		File f = File.createTempFile("plc", ".tpy");
		Files.write(f.toPath(), tpy.getBytes(StandardCharsets.UTF_8));
		AdsImportTpy imp = new AdsImportTpy(f);
		f.delete();
		return imp;
	}

	/**
	 * Searches the dialog's private symbol list by exact name and fails the test with the name
	 * when it is absent.
	 */
	private static Object find(AdsImportDlg d, String name) {
		List<AdsSymbolSelection> all = Ed.get(d, "symbols");
		for (AdsSymbolSelection s : all) {
			if (s.getAdsSymbol().getName().equals(name)) {
				return s;
			}
		}
		throw new AssertionError("no symbol " + name);
	}
}
