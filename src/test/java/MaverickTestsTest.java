/*
 * Tests the MaverickTests command-line program against an in-process Apache MINA SSHD SFTP server
 * on a random local port. Server listeners record created sessions, bytes written per file,
 * removed paths and negotiated ciphers in static collections. Two volatile flags let a test drop
 * the last byte of each write or alter the first byte of each read. resetServer clears these
 * records and points the virtual file system at a fresh temporary directory before every test. run
 * calls main in this JVM and captures standard output, while runChild starts a new JVM when exit
 * codes or system properties matter.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.ssh2.Ssh2Client;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MaverickTests against an in-process SFTP server (Apache MINA SSHD) that counts what it sees.
 */
class MaverickTestsTest {

	/**
	 * Started once for the class and shared by all tests; its port is read after start.
	 */
	private static SshServer sshd;
	private static final VirtualFileSystemFactory FILE_SYSTEM = new VirtualFileSystemFactory();
	private static final AtomicInteger SESSIONS = new AtomicInteger();
	/**
	 * Keyed by the server-side file path; each stream gathers, in call order, the bytes of every
	 * write to that file, including bytes later truncated away.
	 */
	private static final Map<String, ByteArrayOutputStream> WRITTEN = new ConcurrentHashMap<>();
	private static final List<String> REMOVED = Collections.synchronizedList(new ArrayList<>());
	private static final List<String> CIPHERS = Collections.synchronizedList(new ArrayList<>());
	/**
	 * When set, the read listener adds one to the first byte of each non-empty read.
	 */
	private static volatile boolean corruptReads;
	private static volatile boolean shortWrites;

	/**
	 * A new directory for each test method, installed as the SFTP home in resetServer.
	 */
	@TempDir
	Path root;

	@BeforeAll
	static void startServer() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, so run and runChild pass sshd.getPort().
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		// Only user/secret is accepted, so passing "wrong" as the password makes every connection
		// fail authentication.
		sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		sshd.setFileSystemFactory(FILE_SYSTEM);
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void written(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
					byte[] data, int dataOffset, int dataLen, Throwable thrown) throws IOException {
				// The data is recorded before any truncation, so WRITTEN shows what the client
				// sent even when the file on disk ends up shorter.
				WRITTEN.computeIfAbsent(localHandle.getFile().toString(), name -> new ByteArrayOutputStream())
						.write(data, dataOffset, dataLen);
				if (shortWrites) {
					// Cuts the file one byte short of the end of this write; a single 1024-byte
					// write at offset 0 leaves 1023 bytes, which the client reports as "content
					// length 1023 differs from 1024".
					localHandle.getFileChannel().truncate(offset + dataLen - 1);
				}
			}

			@Override
			public void read(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
					byte[] data, int dataOffset, int dataLen, int readLen, Throwable thrown) {
				// The readLen check skips empty reads, which have no byte to change; bumping byte
				// 0 (written as 0) makes the client report "content differs at offset 0".
				if (corruptReads && readLen > 0) {
					data[dataOffset]++;
				}
			}

			@Override
			public void removed(ServerSession session, Path path, boolean isDirectory, Throwable thrown) {
				// Only successful removals count, so a failed delete never adds to the expected
				// total.
				if (thrown == null) {
					REMOVED.add(path.toString());
				}
			}
		});
		sshd.setSubsystemFactories(List.of(sftp));
		sshd.addSessionListener(new SessionListener() {
			@Override
			public void sessionCreated(Session session) {
				// One increment per connection the program opens, which the pooling tests compare.
				SESSIONS.incrementAndGet();
			}

			@Override
			public void sessionNegotiationEnd(Session session, Map<KexProposalOption, String> clientProposal,
					Map<KexProposalOption, String> serverProposal, Map<KexProposalOption, String> negotiated,
					Throwable reason) {
				// Stored as "client-to-server server-to-client", e.g. "aes256-ctr aes256-ctr".
				CIPHERS.add(negotiated.get(KexProposalOption.C2SENC) + " " + negotiated.get(KexProposalOption.S2CENC));
			}
		});
		sshd.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		sshd.stop(true);
	}

	@BeforeEach
	void resetServer() {
		// Paths the program uses fall under root, and removed paths are reported relative to it,
		// such as "/Maverick-Tests/task-0".
		FILE_SYSTEM.setDefaultHomeDir(root);
		SESSIONS.set(0);
		WRITTEN.clear();
		REMOVED.clear();
		CIPHERS.clear();
		corruptReads = false;
		shortWrites = false;
	}

	/**
	 * Calls main with every option set, since they stay set between calls; later options win.
	 */
	private static String run(String... args) {
		// Defaults come first so that options in args, appended later, override them; the caller
		// supplies the password and the two counts after host, port and user.
		List<String> all = new ArrayList<>(List.of("--workload-type", "normal", "--pooling-scope", "process",
				"--debug", "0", "--dummy-sleep-millis", "100", "127.0.0.1", String.valueOf(sshd.getPort()), "user"));
		all.addAll(List.of(args));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Restored in finally so a main that throws, as in the bad-option tests, still leaves
		// System.out intact.
		System.setOut(new PrintStream(out, true));
		try {
			MaverickTests.main(all.toArray(new String[0]));
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private record Result(int exitCode, String output) {
	}

	/**
	 * Runs MaverickTests in a new JVM, since main may exit and the properties are read once.
	 */
	private static Result runChild(List<String> properties, String... args) throws Exception {
		// Uses the same java executable and class path as the test JVM.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(properties);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "MaverickTests"));
		command.addAll(List.of(args));
		// Standard error is merged into the output, and the stream is read to its end before
		// waitFor, so the child cannot block on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return new Result(process.waitFor(), output);
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end still counts: "x
		// ERROR: y ERROR: " splits into 3 pieces, giving 2; part is used as a regular expression.
		return text.split(part, -1).length - 1;
	}

	@Test
	void normalWorkloadWritesChecksAndDeletesFiles() throws Exception {
		String out = run("secret", "2", "3");
		assertTrue(out.contains("Done."), out);
		assertFalse(out.contains(" ERROR: "), out);
		assertFalse(out.contains("Writing file"), out);
		// Two tasks with three files each give six files, each 1024 bytes where byte i equals i %
		// 256.
		assertEquals(6, WRITTEN.size());
		for (ByteArrayOutputStream file : WRITTEN.values()) {
			byte[] bytes = file.toByteArray();
			assertEquals(1024, bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				assertEquals((byte) (i % 256), bytes[i]);
			}
		}
		// Eight removals are the six files plus the two task directories.
		assertEquals(8, REMOVED.size(), REMOVED.toString());
		assertTrue(REMOVED.containsAll(List.of("/Maverick-Tests/task-0", "/Maverick-Tests/task-1")), REMOVED.toString());
		try (var left = Files.list(root.resolve("Maverick-Tests"))) {
			assertEquals(0, left.count());
		}

		// Per-file progress lines appear only at debug level 3; the first run at level 0 showed
		// none.
		out = run("secret", "1", "1", "--debug", "3");
		assertTrue(out.contains("Writing file") && out.contains("Reading file") && out.contains("Deleting file"), out);
	}

	@Test
	void poolingScopesDecideHowConnectionsAreShared() throws Exception {
		// With no pooling, each of the six file units opens its own session; THREAD gives one per
		// thread, and the process scopes give 1 or 2 depending on task overlap.
		assertEquals(6, sessionsOfNoneWorkload("none"));
		// The pool is built from the scope the preceding run left set, since options persist
		// between main calls.
		assertEquals("new", handOutAfterReturningTwo());
		assertEquals(2, sessionsOfNoneWorkload("THREAD"));
		assertEquals("new", handOutAfterReturningTwo());
		for (String scope : List.of("process", "process_fifo")) {
			int sessions = sessionsOfNoneWorkload(scope);
			assertTrue(sessions == 1 || sessions == 2, scope + ": " + sessions);
			assertEquals(scope.equals("process") ? "last" : "first", handOutAfterReturningTwo());
		}
	}

	private static int sessionsOfNoneWorkload(String scope) {
		// Cleared here because earlier runs in the same test have already opened sessions.
		SESSIONS.set(0);
		run("secret", "2", "3", "--workload-type", "none", "--pooling-scope", scope);
		return SESSIONS.get();
	}

	/**
	 * Takes two connections from a new pool of the scope last set, gives them back in order, and
	 * takes one again in another thread: the first returned, the last returned or a new one.
	 */
	private static String handOutAfterReturningTwo() throws Exception {
		Method makePool = Class.forName("MaverickTests$ConnectionPoolFactory").getMethod("makePool");
		makePool.setAccessible(true);
		Object pool = makePool.invoke(null);
		Method create = pool.getClass().getMethod("create");
		Method destroy = pool.getClass().getMethod("destroy", Class.forName("MaverickTests$Connection"));
		Method flush = pool.getClass().getMethod("flush");
		create.setAccessible(true);
		destroy.setAccessible(true);
		flush.setAccessible(true);
		Object first = create.invoke(pool);
		// Ssh2Client keeps its socket in the private io field; reading it confirms that
		// TCP_NODELAY was applied.
		Field io = Ssh2Client.class.getDeclaredField("io");
		io.setAccessible(true);
		// pom.xml sets _ima.sftp.j2ssh.tcpNoDelay for the tests
		assertTrue(((Socket) io.get(first.getClass().getField("sshClient").get(first))).getTcpNoDelay());
		Object last = create.invoke(pool);
		destroy.invoke(pool, first);
		destroy.invoke(pool, last);
		// A one-element array lets the lambda hand its result back to this thread.
		Object[] again = new Object[1];
		// Taking the connection on another thread means a thread-scoped pool cannot reuse what
		// this thread returned, so it yields "new".
		Thread other = new Thread(() -> {
			try {
				again[0] = create.invoke(pool);
				destroy.invoke(pool, again[0]);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		other.start();
		other.join();
		flush.invoke(pool);
		return again[0] == first ? "first" : again[0] == last ? "last" : "new";
	}

	@Test
	void dummyWorkloadSleepsWhileHoldingAConnection() {
		long start = System.currentTimeMillis();
		String out = run("secret", "1", "2", "--workload-type", "dummy", "--pooling-scope", "none",
				"--dummy-sleep-millis", "1500");
		// One task with two sleeps of 1500 ms holding a connection cannot finish in under 3000 ms;
		// with no pooling it opens two sessions.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(2, SESSIONS.get());
		assertFalse(out.contains(" ERROR: "), out);
	}

	@Test
	void deadPooledConnectionIsReplaced() {
		// A 500 ms idle timeout lets the server close the pooled connection during the 1500 ms
		// sleep, so the next borrow finds it unusable and opens a second session. The setting is
		// removed in finally so later tests keep the default.
		CoreModuleProperties.IDLE_TIMEOUT.set(sshd, Duration.ofMillis(500));
		try {
			String out = run("secret", "1", "2", "--workload-type", "dummy", "--dummy-sleep-millis", "1500");
			assertTrue(out.contains("isUsable = false"), out);
			assertFalse(out.contains(" ERROR: "), out);
			assertEquals(2, SESSIONS.get());
		} finally {
			CoreModuleProperties.IDLE_TIMEOUT.remove(sshd);
		}
	}

	@Test
	void errorsEndOnlyTheirOwnTask() throws Exception {
		String out = run("wrong", "2", "1", "--pooling-scope", "none");
		// Both tasks fail authentication on their own, yet the run still prints Done.
		assertEquals(2, count(out, " ERROR: auth failed"), out);
		assertTrue(out.contains("Done."), out);
		assertTrue(WRITTEN.isEmpty());

		// A file already present where task 0 writes makes that task fail once. Its file is left
		// in place, while task 1 still writes its two files and cleans up after itself.
		Path task0 = Files.createDirectories(root.resolve("Maverick-Tests/task-0"));
		Files.write(task0.resolve("file-0"), new byte[0]);
		out = run("secret", "2", "2");
		assertEquals(1, count(out, " ERROR: "), out);
		assertTrue(Files.exists(task0.resolve("file-0")));
		assertFalse(Files.exists(root.resolve("Maverick-Tests/task-1")));
		assertEquals(2, WRITTEN.size(), WRITTEN.keySet().toString());

		// Removed so the next runs get past the existing-file check and reach the write and read
		// listeners.
		Files.delete(task0.resolve("file-0"));
		shortWrites = true;
		out = run("secret", "1", "1");
		assertTrue(out.contains(" ERROR: content length 1023 differs from 1024"), out);

		Files.delete(task0.resolve("file-0"));
		shortWrites = false;
		corruptReads = true;
		out = run("secret", "1", "1");
		assertTrue(out.contains(" ERROR: content differs at offset 0"), out);
	}

	@Test
	void commandLine() throws Exception {
		// "x:" takes a value, while "h" and "help" are flags. A repeated --x keeps the last value,
		// "-h" sets h but not help, and the remaining words stay in order.
		MaverickTests.CommandParser parser = new MaverickTests.CommandParser(
				new String[] { "a", "--x", "1", "b", "-h", "--x", "2", "c" }, "x:", "h", "help");
		assertEquals(List.of("a", "b", "c"), parser.getArgs());
		assertTrue(parser.hasOption("h"));
		assertFalse(parser.hasOption("help"));
		assertEquals("2", parser.getOptionValue("x"));
		assertThrows(IllegalArgumentException.class,
				() -> new MaverickTests.CommandParser(new String[] { "a", "--x" }, "x:").getArgs());
		assertThrows(IllegalArgumentException.class, () -> run("secret", "1", "1", "--pooling-scope", "global"));
		assertThrows(IllegalArgumentException.class, () -> run("secret", "1", "1", "--workload-type", "heavy"));

		// Usage goes to the child's output with exit code 1, which the test JVM must not run
		// in-process.
		Result help = runChild(List.of(), "--help");
		assertEquals(1, help.exitCode());
		assertTrue(help.output().contains("Usage:") && help.output().contains("--dummy-sleep-millis <millis>"), help.output());
		// One positional argument fewer than the other runs give yields exit code 9.
		assertEquals(9, runChild(List.of(), "127.0.0.1", "22", "user", "secret", "1").exitCode());
	}

	@Test
	void systemPropertiesChooseTheCipher() throws Exception {
		String port = String.valueOf(sshd.getPort());
		// The cipher property is read once per JVM, so each setting needs its own child; the child
		// connects to this server, so CIPHERS fills here.
		Result run = runChild(List.of("-D_ima.sftp.j2ssh.cipher=aes256-ctr"), "--workload-type", "none", "127.0.0.1", port,
				"user", "secret", "1", "1");
		assertTrue(run.output().contains("Done.") && !run.output().contains(" ERROR: "), run.output());
		assertEquals(List.of("aes256-ctr aes256-ctr"), CIPHERS);
		run = runChild(List.of("-D_ima.sftp.j2ssh.cipher=rot13"), "--workload-type", "none", "127.0.0.1", port, "user",
				"secret", "1", "1");
		// An unknown cipher name is reported as not supported.
		assertTrue(run.output().contains("is not supported"), run.output());
	}
}
