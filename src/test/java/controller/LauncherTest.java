/*
 * Runs Launcher.main with standard output, error and input swapped for in-memory streams, then
 * checks the printed text or the log4j output. It covers a missing option, a source path that is
 * not a directory, and validation of several files. That validation must warn once for each bad
 * clause and put the sample class's func tests in the cache.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collection;

import manager.DataManagerFactory;
import manager.FileType;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testing.generation.FuncTest;

public class LauncherTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The original streams are saved so that restore can put them back after each test replaces
	 * them.
	 */
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final InputStream in = System.in;

	@After
	public void restore() {
		System.setOut(out);
		System.setErr(err);
		System.setIn(in);
	}

	private String run(String input, String... args) {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush makes sure everything printed is in the buffer by the time main returns.
		PrintStream stream = new PrintStream(printed, true);
		System.setOut(stream);
		System.setErr(stream);
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		Launcher.main(args);
		return printed.toString();
	}

	@Test
	public void missingOptionPrintsTheHelp() {
		String printed = run("");
		assertTrue(printed, printed.contains("Option is mandatory"));
		assertTrue(printed, printed.contains("--source -s value"));
	}

	@Test
	public void badSourceIsAskedForAndNoActionSaysSo() throws Exception {
		String dir = folder.getRoot().getPath();
		// The -s argument is a plain file rather than a directory, so the launcher asks for the
		// source root and reads the folder path from the supplied input.
		String printed = run(dir + "\n", "-s", folder.newFile("plain").getPath(), "-t", dir);
		assertTrue(printed, printed.contains("Please enter the Source Root Directory file path"));
		assertTrue(printed, printed.contains("Neither generate nor validate were specified"));
	}

	@Test
	public void validateLogsEachProblemAndCachesTheFuncTests() throws Exception {
		StringWriter log = new StringWriter();
		// The appender captures every log line in a StringWriter so the warnings can be counted.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		File bad = folder.newFile("Bad.java");
		Files.write(bad.toPath(), ("class Bad {\n int size;\n /*@ pre: size > ; @*/\n void a() {}\n"
				+ " /*@ pre: count > 0; @*/\n void b() {}\n /*@ pre: size + 1; @*/\n void c() {}\n"
				+ " /*@ pre: return > 0; @*/\n int d() { return 1; }\n /*@ post: true; @*/\n}\n").getBytes());
		String account = "src/test/java/sample/Account.java";

		// "-s ." makes the working directory the source root, so the sample Account file resolves
		// with its package.
		run("", "-s", ".", "-t", folder.getRoot().getPath(), "-v", bad.getPath(), account);

		String[] lines = log.toString().split("\n");
		// Exactly five lines means all came from Bad.java and the sample Account produced no
		// warnings.
		assertEquals(log.toString(), 5, lines.length);
		for (String line : lines) {
			assertTrue(line, line.startsWith("WARN - " + bad.getPath()));
		}
		for (int line : new int[] { 3, 5, 7, 9, 11 }) {
			assertTrue(log.toString(), log.toString().contains("line " + line + ":"));
		}
		// Validation stores the func tests per class in the data manager, and Account has two
		// specified methods.
		Collection<FuncTest> funcTests = (Collection<FuncTest>) DataManagerFactory
				.getFuncTestManager(FileType.JAVA).get(sample.Account.class).get();
		assertEquals(2, funcTests.size());
		assertTrue(funcTests.stream().anyMatch(t -> t.getMangledName().equals("withdraw(int)")
				&& t.getPreconditions().contains("amount > 0 && amount <= balance")));
	}

	@Test
	public void aMissingFileDoesNotStopTheOthers() throws Exception {
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		File bad = folder.newFile("Bad.java");
		Files.write(bad.toPath(), "class Bad {\n /*@ pre: count > 0; @*/\n void b() {}\n}\n".getBytes());

		// Gone.java is never created, and it is listed first to show that the bad file after it is
		// still validated.
		run("", "-s", ".", "-t", folder.getRoot().getPath(), "-v", new File(folder.getRoot(), "Gone.java").getPath(),
				bad.getPath());

		assertTrue(log.toString(), log.toString().contains(bad.getPath() + ": line 2: unknown name count"));
	}
}
