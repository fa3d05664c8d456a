package com.cydalia.product;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts the laid-out product as the README does and waits until the login screen is created. */
class StartTest {

	@Test
	void startShowsTheLoginScreen() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		File product = new File("target/product");
		File data = Files.createTempDirectory("foxws").toFile();
		Process p = new ProcessBuilder("java", "-Dosgi.framework=plugins/org.eclipse.osgi.jar", "-jar", "plugins/org.eclipse.equinox.launcher.jar", "-configuration", "file:configuration/",
				"-data", data.getAbsolutePath(), "-consoleLog", "-clean", "-clearPersistedState")
				.directory(product).redirectErrorStream(true).start();
		// ends a start that hangs without output
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(120000);
			} catch (InterruptedException e) {
				return;
			}
			p.destroyForcibly();
		});
		watchdog.setDaemon(true);
		watchdog.start();
		boolean loginScreen = false;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			long end = System.currentTimeMillis() + 90000;
			String line;
			while (!loginScreen && System.currentTimeMillis() < end && (line = in.readLine()) != null) {
				// LoginPart logs this from its @PostConstruct, when the login perspective renders it.
				loginScreen = line.contains("LoginPart") && line.contains("CREATE controls");
			}
		} finally {
			watchdog.interrupt();
			p.destroy();
			if (!p.waitFor(10, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
		}
		assertTrue(loginScreen, "LoginPart was not created");
	}
}
