package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.filemgr.FileEntry;
import com.cydalia.tests.Fox;

/**
 * Tools > File manager lists the controller's files; rename, make folder and delete go through the dialog's
 * buttons, upload and download through the service calls the dialog makes after its native file dialog.
 * The stand-in keeps its files in data/files of the run directory.
 */
class FileManagerTest {

	private static final Path AREA = Path.of("data", "files");

	@Test
	void fileManagerListsRenamesMakesFoldersUploadsDownloadsAndDeletes() throws Exception {
		Fox.login();
		Files.createDirectories(AREA);
		Files.writeString(AREA.resolve("fm-note.txt"), "hello");
		Files.deleteIfExists(AREA.resolve("fm-renamed.txt"));
		Fox.command("com.cydalia.foxcfgr.command.filemanager", null);
		Shell dlg = Fox.dialog("File manager", 10000);
		assertNotNull(dlg, "no file manager");
		Tree tree = Fox.ui(() -> Fox.controls(dlg, Tree.class).get(0));
		Fox.expect("file list from the controller", () -> Run.item(tree, "fm-note.txt") != null);

		// rename
		Run.select(tree, Run.item(tree, "fm-note.txt"));
		Run.click(dlg, "Rename");
		Shell ren = Fox.dialog("Rename", 5000);
		assertNotNull(ren, "no rename dialog");
		Fox.ui(() -> Fox.controls(ren, Text.class).get(0).setText("fm-renamed.txt"));
		Fox.press(ren, "OK");
		Fox.expect("renamed in the dialog", () -> Run.item(tree, "fm-renamed.txt") != null && Run.item(tree, "fm-note.txt") == null);
		assertTrue(Files.exists(AREA.resolve("fm-renamed.txt")) && !Files.exists(AREA.resolve("fm-note.txt")), "not renamed on the controller");

		// make a folder at the top (nothing selected)
		Run.select(tree, null);
		Run.click(dlg, "Create directory");
		Shell mk = Fox.dialog("Create directory", 5000);
		assertNotNull(mk, "no folder dialog");
		Fox.ui(() -> Fox.controls(mk, Text.class).get(0).setText("fm-folder"));
		Fox.press(mk, "OK");
		Fox.expect("folder shown", () -> Run.item(tree, "fm-folder") != null);
		assertTrue(Files.isDirectory(AREA.resolve("fm-folder")), "no folder on the controller");

		// upload into the folder and download again
		byte[] data = "uploaded".getBytes(StandardCharsets.UTF_8);
		Fox.ui(() -> Fox.fox().sendUploadFile("fm-up.txt", "fm-folder", data));
		Fox.expect("uploaded file in the dialog's folder", () -> ((FileEntry) Run.item(tree, "fm-folder").getData()).getFiles().stream()
				.anyMatch(f -> "fm-up.txt".equals(f.getName())));
		assertArrayEquals(data, Files.readAllBytes(AREA.resolve("fm-folder/fm-up.txt")));
		Path down = Files.createTempFile("fm-down", ".txt");
		Fox.ui(() -> Fox.fox().sendDownloadFile("fm-up.txt", "fm-folder", down.toFile()));
		assertTrue(Fox.waitFor(() -> down.toFile().length() == data.length, 10000), "not downloaded");
		// a download whose file cannot be written (its folder does not exist) says so
		Fox.ui(() -> Fox.fox().sendDownloadFile("fm-up.txt", "fm-folder", down.resolveSibling("fm-gone").resolve("fm-not-written.txt").toFile()));
		Shell notWritten = Fox.dialog("fm-not-written.txt", 10000);
		assertNotNull(notWritten, "no message that the download was not written");
		Fox.press(notWritten, "OK");

		// delete the folder with its file
		Run.select(tree, Run.item(tree, "fm-folder"));
		Run.click(dlg, "Delete");
		Shell confirm = Fox.dialog("will be deleted", 5000);
		assertNotNull(confirm, "no delete question");
		Fox.press(confirm, "OK");
		Fox.expect("folder gone from the dialog", () -> Run.item(tree, "fm-folder") == null);
		assertTrue(!Files.exists(AREA.resolve("fm-folder")), "folder still on the controller");
		Fox.press(dlg, "Close");
		Files.deleteIfExists(down);
	}
}
