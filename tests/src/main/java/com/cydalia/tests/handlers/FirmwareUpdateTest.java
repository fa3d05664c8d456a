package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cydalia.tests.Fox;

/**
 * Tools > Firmware update. The handler reads the image inline after its native file dialog; the test does with the chosen
 * file what it does (name without ".bin", snapshot, upload) and the handler's status listener answers the controller.
 * The progress dialog and the handler's own Yes (which uses the service kept by execute) sit behind the native dialog:
 * the test sends the restart as that Yes does.
 */
class FirmwareUpdateTest {

	private static final String CMD = "com.cydalia.foxcfgr.command.firmwareupdate";

	@Test
	void imageIsUploadedAfterABackupSnapshotAndTheRestartIsOffered() throws Exception {
		Fox.login();
		assertTrue(Fox.canRun(CMD), "firmware update not offered");
		File bin = File.createTempFile("fwtest", ".bin");
		byte[] image = new byte[3000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		Files.write(bin.toPath(), image);
		String name = bin.getName().substring(0, bin.getName().length() - ".bin".length());
		byte[] data = Files.readAllBytes(bin.toPath());
		Fox.ui(() -> {
			Fox.fox().sendCreateSnapshot("Backup_before_" + name);
			Fox.fox().sendUploadFirmware(name, data);
		});
		Shell ask = Fox.dialog("needs to be restarted", 10000);
		assertNotNull(ask, "no restart offered");
		Fox.press(ask, "No");
		// the controller stand-in shares the product's working directory: the snapshot was written before the image
		Path snapshot = Path.of("data", "configs", "Backup_before_" + name + ".cfg");
		Path stored = Path.of("data", "firmware", name);
		assertTrue(Files.isRegularFile(snapshot), "no backup snapshot at the controller");
		assertArrayEquals(image, Files.readAllBytes(stored), "image not stored by the controller");
		assertTrue(Files.getLastModifiedTime(snapshot).compareTo(Files.getLastModifiedTime(stored)) <= 0, "snapshot taken after the upload");

		Fox.ui(() -> Fox.fox().sendRestartServer());
		Fox.expect("restart reached the controller", () -> {
			Fox.ui(() -> Fox.fox().sendGetMessages(100, 100));
			Fox.sleep(300);
			return Fox.ui(() -> Fox.fox().foxMessages.getMessages() != null
					&& Fox.fox().foxMessages.getMessages().stream().anyMatch(m -> m.getMsg().startsWith("restart requested")));
		});

		Fox.ui(() -> Fox.fox().sendUploadFirmware("empty", new byte[0]));
		Shell err = Fox.dialog("could not be updated", 10000);
		assertNotNull(err, "a refused image is not reported");
		Fox.press(err, "OK");
		bin.delete();
	}
}
