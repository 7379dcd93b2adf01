package com.caldarel.testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the back end replacement (stubs/server, stubs.server.BackendServer) for the tests: a separate
 * process (an HTTPS server can't run inside Robolectric's JVM) on 127.0.0.1 ports 80 and 443, with the
 * class path, keystore and seed data the build made (pom: backend.dir, backend.password, backend.seed).
 * It runs once per test JVM and is stopped when the JVM ends.
 * <p>
 * {@link #start()} runs it with the seed data (stubs/server/seed.json); {@link #start(Path)} restarts it
 * with a data file of the test's own (e.g. one holding a validation code, the only way an event gets
 * paid). The server's output goes to backend.log beside the keystore.
 * <p>
 * The server's process id lives in the system properties, so that every class loader of the JVM
 * (Robolectric makes its own) sees the same server.
 */
public final class Backend {

	private static final String KEY_PID = "com.caldarel.testsupport.Backend.pid";
	private static final String KEY_DATA = "com.caldarel.testsupport.Backend.data";
	private static final String KEY_HOOK = "com.caldarel.testsupport.Backend.hook";

	private Backend() {
	}

	/** Starts the server with the seed data, unless it already runs with it. */
	public static void start() {
		Path seed = seed();
		synchronized (System.getProperties()) {
			if (running() != null && seed.toString().equals(System.getProperty(KEY_DATA)))
				return;
			launch(seed);
		}
	}

	/** (Re)starts the server with the given data file, from a fresh state. */
	public static void start(Path data) {
		synchronized (System.getProperties()) {
			launch(data.toAbsolutePath());
		}
	}

	/** Stops the server if it runs. */
	public static void stop() {
		synchronized (System.getProperties()) {
			ProcessHandle p = running();
			System.clearProperty(KEY_PID);
			System.clearProperty(KEY_DATA);
			if (p != null)
				end(p);
		}
	}

	private static ProcessHandle running() {
		String pid = System.getProperty(KEY_PID);
		if (pid == null)
			return null;
		return ProcessHandle.of(Long.parseLong(pid)).filter(ProcessHandle::isAlive).orElse(null);
	}

	private static void launch(Path data) {
		if (!Files.isRegularFile(data))
			throw new IllegalStateException("no back end data file " + data);
		ProcessHandle old = running();
		if (old != null)
			end(old);
		Path dir = dir();
		Path log = dir.resolve("backend.log");
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// the app's "device-local" dates are this JVM's
		cmd.add("-Duser.timezone=" + TimeZone.getDefault().getID());
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		cmd.add(classPath(dir));
		cmd.add("stubs.server.BackendServer");
		cmd.add("--data");
		cmd.add(data.toString());
		cmd.add("--keystore");
		cmd.add(dir.resolve("server.p12").toString());
		cmd.add("--password");
		cmd.add(System.getProperty("backend.password", "stubs-backend"));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Process p;
		try {
			p = pb.start();
		} catch (IOException e) {
			throw new IllegalStateException("can't start the back end: " + cmd, e);
		}
		CountDownLatch ready = new CountDownLatch(1);
		Thread pump = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
				 PrintStream out = new PrintStream(Files.newOutputStream(log), true, "UTF-8")) {
				String line;
				while ((line = in.readLine()) != null) {
					out.println(line);
					if (line.startsWith("backend ready"))
						ready.countDown();
				}
			} catch (IOException ignored) {
				// the process ended
			}
		}, "backend-output");
		pump.setDaemon(true);
		pump.start();
		try {
			long until = System.currentTimeMillis() + 60_000;
			while (!ready.await(200, TimeUnit.MILLISECONDS)) {
				if (!p.isAlive() || System.currentTimeMillis() > until) {
					end(p.toHandle());
					throw new IllegalStateException("the back end didn't start (ports 80 and 443 must be free and the user root); see " + log
							+ ":\n" + tail(log));
				}
			}
		} catch (InterruptedException e) {
			end(p.toHandle());
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while the back end started", e);
		}
		if (!answers(80) || !answers(443)) {
			end(p.toHandle());
			throw new IllegalStateException("the back end doesn't answer on 127.0.0.1:80 and :443; see " + log);
		}
		System.setProperty(KEY_PID, Long.toString(p.pid()));
		System.setProperty(KEY_DATA, data.toString());
		if (System.getProperty(KEY_HOOK) == null) {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				ProcessHandle running = running();
				if (running != null)
					end(running);
			}, "backend-stop"));
			System.setProperty(KEY_HOOK, "added");
		}
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void end(ProcessHandle p) {
		p.destroy();
		try {
			p.onExit().get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			p.destroyForcibly();
			try {
				p.onExit().get(10, TimeUnit.SECONDS);
			} catch (Exception ignored) {
				// gone or stuck: nothing more to do
			}
		}
	}

	/** The build's backend dir (keystore, class path file): the property the pom sets, else beside the test classes. */
	private static Path dir() {
		String d = System.getProperty("backend.dir");
		if (d != null)
			return Paths.get(d);
		return testClasses().getParent().resolve("backend");
	}

	/** The server's classes (compiled with the test classes) and the jars the build listed. */
	private static String classPath(Path dir) {
		Path file = dir.resolve("classpath.txt");
		String jars;
		try {
			jars = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new IllegalStateException("no back end class path at " + file + " (made by the build's initialize phase)", e);
		}
		return testClasses() + File.pathSeparator + jars;
	}

	/** The test classes dir: the property the pom sets, else where Backend.class lies. */
	private static Path testClasses() {
		String d = System.getProperty("backend.classes");
		if (d != null)
			return Paths.get(d);
		String name = Backend.class.getName().replace('.', '/') + ".class";
		java.net.URL url = ClassLoader.getSystemResource(name);
		if (url == null || !"file".equals(url.getProtocol()))
			throw new IllegalStateException("can't find the test classes dir; set -Dbackend.classes");
		try {
			Path file = Paths.get(url.toURI());
			return file.getRoot().resolve(file.subpath(0, file.getNameCount() - name.split("/").length));
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Path seed() {
		String s = System.getProperty("backend.seed");
		if (s != null)
			return Paths.get(s).toAbsolutePath();
		return Paths.get(System.getProperty("basedir", System.getProperty("user.dir")), "stubs", "server", "seed.json").toAbsolutePath();
	}

	private static String tail(Path log) {
		try {
			List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
			return String.join("\n", lines.subList(Math.max(0, lines.size() - 20), lines.size()));
		} catch (IOException e) {
			return "";
		}
	}
}
