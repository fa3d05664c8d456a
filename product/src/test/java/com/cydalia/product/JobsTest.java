package com.cydalia.product;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * The job tests: starts the controller stand-in and the server stand-ins on free ports of 127.0.0.1, then
 * the laid-out product with the tests fragment (tests/) and its test runner, pointed at them; each test
 * that ran inside the product is reported here as one test. -Dfox.test.include=<regex> picks tests.
 */
class JobsTest {

	/**
	 * Filled by startStandin; jobs destroys every entry once the product has ended or been killed.
	 */
	private final List<Process> standins = new ArrayList<>();

	@TestFactory
	Stream<DynamicTest> jobs() throws Exception {
		// An assumption, not an assertion: without DISPLAY the whole factory is skipped.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		File product = new File("target/product").getAbsoluteFile();
		Path run = new File("target/" + System.getProperty("fox.test.rundir", "jobs-run")).toPath().toAbsolutePath();
		// Cleared first, so that a results.txt or log left by an earlier run cannot pass the
		// existence check below.
		deleteTree(run);
		Files.createDirectories(run.resolve("configuration"));
		copyTree(product.toPath().resolve("offline"), run.resolve("offline"));
		// the product's configuration, its settings left to the command line, plus the tests fragment and the JUnit API
		StringBuilder ini = new StringBuilder();
		boolean inBundles = false;
		for (String line : Files.readAllLines(product.toPath().resolve("configuration/config.ini"))) {
			// inBundles stays true from the osgi.bundles= line through its backslash-continued
			// lines. The plugins are appended to the last of those lines, the one without a
			// trailing backslash. Example: "osgi.bundles=a,\" followed by "  b" turns "  b" into "
			// b,\" plus one "  reference:file:" line per plugin.
			inBundles |= line.startsWith("osgi.bundles=");
			if (inBundles && !line.endsWith("\\")) {
				for (File f : new File("target/test-plugins").getAbsoluteFile().listFiles()) {
					line += ",\\\n  reference:file:" + f.getAbsolutePath();
				}
				inBundles = false;
			}
			// Each fox. line is commented out, so those settings come only from the -D options of
			// the product command.
			ini.append(line.startsWith("fox.") ? "# " + line : line).append('\n');
		}
		Files.writeString(run.resolve("configuration/config.ini"), ini);

		int controllerPort = freePort();
		int udpPort = freePort();
		// The controller's UDP port also becomes the product's scan port, and the store port also
		// serves the alexa and fitbit URLs.
		int store = freePort(), backup = freePort(), docs = freePort();
		startStandin(run, "java", "-Dfoxcore.port=" + controllerPort, "-Dfoxcore.udpport=" + udpPort,
				"-Dfoxcore.state=" + run.resolve("data/configs/current.cfg"), "-jar", System.getProperty("fox.controller.jar"));
		startStandin(run, "java", "-Dstore.port=" + store, "-Dbackup.port=" + backup, "-Ddocs.port=" + docs, "-jar",
				System.getProperty("fox.servers.jar"));
		Path results = run.resolve("results.txt");
		// Test selection defaults to ".*", and the lifeCycleURI points the product at the tests'
		// TestRunner.
		List<String> cmd = new ArrayList<>(List.of("java", "-Dfox.test.port=" + controllerPort, "-Dfox.test.udpport=" + udpPort,
				"-Dfox.test.results=" + results, "-Dfox.test.include=" + System.getProperty("fox.test.include", ".*"),
				"-Dfox.store.host=127.0.0.1:" + store, "-Dfox.store.ssl=false", "-Dfox.docservice.host=127.0.0.1:" + docs,
				"-Dfox.docs.host=127.0.0.1:" + docs, "-Dfox.backup.url=http://127.0.0.1:" + backup,
				"-Dfox.alexa.url=http://127.0.0.1:" + store, "-Dfox.fitbit.url=http://127.0.0.1:" + store,
				"-Dfox.scan.address=127.0.0.1", "-Dfox.scan.port=" + udpPort, "-Dfox.test.backupport=" + backup, "-Dosgi.noShutdown=false",
				"-jar", product + "/plugins/org.eclipse.osgi.jar", "-configuration", run.resolve("configuration").toUri().toString(),
				"-data", run.resolve("workspace").toString(), "-consoleLog", "-clean", "-clearPersistedState",
				"-lifeCycleURI", "bundleclass://com.cydalia.foxcfgr/com.cydalia.tests.TestRunner"));
		// Output goes to product.log rather than to a pipe, so the product cannot stall on a full
		// pipe that nobody reads.
		Process app = new ProcessBuilder(cmd).directory(run.toFile()).redirectErrorStream(true)
				.redirectOutput(run.resolve("product.log").toFile()).start();
		try {
			// A product still running after 30 minutes is killed; the missing or partial results
			// then show in the assertions below.
			if (!app.waitFor(30, TimeUnit.MINUTES)) {
				app.destroyForcibly();
			}
		} finally {
			for (Process p : standins) {
				p.destroy();
			}
		}
		assertTrue(Files.exists(results), "the product wrote no test results; see " + run.resolve("product.log"));
		List<DynamicTest> tests = new ArrayList<>();
		for (String line : Files.readAllLines(results, StandardCharsets.UTF_8)) {
			// The limit of 4 keeps tabs inside the message; f[0] is the status and f[1] the test
			// name.
			String[] f = line.split("\t", 4);
			// Undoes the escaping: backslash-n becomes a newline and a doubled backslash becomes
			// one.
			String msg = f.length > 3 ? f[3].replace("\\n", "\n").replace("\\\\", "\\") : "";
			tests.add(DynamicTest.dynamicTest(f[1], () -> {
				// SKIP aborts the test as skipped, FAIL fails it with the message, and any other
				// status passes.
				assumeTrue(!"SKIP".equals(f[0]), "disabled");
				if ("FAIL".equals(f[0])) {
					fail(msg);
				}
			}));
		}
		return tests.stream();
	}

	private void startStandin(Path dir, String... cmd) throws IOException {
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		standins.add(p);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		long end = System.currentTimeMillis() + 20000;
		String line;
		while (System.currentTimeMillis() < end && (line = in.readLine()) != null) {
			if (line.contains("STARTING COMPLETE") || line.contains("store/licence")) {
				break;
			}
		}
		Thread drain = new Thread(() -> {
			try {
				while (in.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose a free port; the socket closes on return, leaving the port
		// for the process it is given to.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each directory exists before
			// its files are copied. Resolving the relative path as a string also works when the
			// two paths belong to different file systems.
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void deleteTree(Path p) throws IOException {
		if (Files.exists(p)) {
			try (Stream<Path> s = Files.walk(p)) {
				// Deepest paths first (most name elements), so each directory is already empty
				// when delete reaches it; a failed delete only returns false and is ignored.
				s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(x -> x.toFile().delete());
			}
		}
	}
}
