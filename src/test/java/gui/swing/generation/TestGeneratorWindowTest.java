/*
 * Drives TestGeneratorHandler through the shared event bus, as the window does, over a temporary
 * root with src/p/A.java and a separate tests folder. A log4j appender records each warning with
 * the name of its thread, and readiness is judged from the handler's return values and its "bad
 * user data" warning. The last test checks that validation logs from another thread, that cancel
 * shuts the executor down, and that a later validate still runs.
 */
package gui.swing.generation;

import static gui.event.ButtonControlEvent.ButtonControl.*;
import static org.junit.Assert.*;

import gui.event.ButtonControlEvent;
import gui.event.ButtonControlEvent.ButtonControl;
import gui.event.RootDirectoryChangeEvent;
import gui.event.TestDirectoryChangeEvent;
import gui.model.UserInformation;
import gui.swing.selection.SPESTCheckboxFileTree;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import manager.DataManagerFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the handler through the event bus as the window does.
 */
public class TestGeneratorWindowTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The two lists fill in step at the same index, and they are copy-on-write because worker
	 * threads add to them while the test thread reads them.
	 */
	private final List<String> warnings = new CopyOnWriteArrayList<>();
	private final List<String> threads = new CopyOnWriteArrayList<>();

	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent e) {
			threads.add(e.getThreadName());
			warnings.add(e.getRenderedMessage());
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};

	private TestGeneratorHandler handler;
	/**
	 * The tree is given the root in setUp and stands in for the window's file selection.
	 */
	private SPESTCheckboxFileTree tree = new SPESTCheckboxFileTree();
	private File root, source, tests;

	@Before
	public void setUp() throws Exception {
		root = folder.newFolder("root");
		tests = folder.newFolder("tests");
		new File(root, "src/p").mkdirs();
		source = new File(root, "src/p/A.java");
		Files.write(source.toPath(), "package p; class A {}".getBytes());
		handler = new TestGeneratorHandler();
		// The appender is attached only to the handler's logger and removed again in tearDown.
		Logger.getLogger(TestGeneratorHandler.class).addAppender(appender);
		tree.setRootDirectory(root);
	}

	@After
	public void tearDown() {
		Logger.getLogger(TestGeneratorHandler.class).removeAppender(appender);
		// The handler is unregistered so that it does not react to events posted by later tests.
		DataManagerFactory.getEventBus().unregister(handler);
	}

	/**
	 * Posts a button event carrying the root, the given test directory and true. It returns
	 * whether the handler logged its bad-user-data warning, and warnings is cleared first so
	 * earlier warnings cannot count.
	 */
	private boolean refused(ButtonControl button, String testDirectory) {
		warnings.clear();
		DataManagerFactory.getEventBus().post(new ButtonControlEvent(button,
				new UserInformation(root.getPath(), testDirectory, true)));
		return warnings.contains("Failed to start validation: bad user data");
	}

	@Test
	public void treeShowsJavaFiles() {
		// The tree over root/src/p/A.java is expected to show four rows, with nothing selected at
		// first.
		assertEquals(4, tree.getRowCount());
		assertTrue(tree.getSelectedFiles().isEmpty());
		tree.setFileSelected(source, true);
		assertTrue(handler.fileSelectionChanged(tree));
	}

	@Test
	public void readiness() throws Exception {
		// The root has no compiled classes yet, so it is not accepted, and an empty path is not
		// accepted either.
		assertFalse(handler.rootDirectoryChange(new RootDirectoryChangeEvent(root)));
		assertFalse(handler.rootDirectoryChange(new RootDirectoryChangeEvent(new File(""))));
		assertTrue(handler.testDirectoryChange(new TestDirectoryChangeEvent(tests)));
		// A test directory that does not exist is refused.
		assertFalse(handler.testDirectoryChange(new TestDirectoryChangeEvent(new File(root, "no"))));

		tree.setFileSelected(source, true);
		// Validation is refused while the root is not ready, even with a file selected and a valid
		// test directory.
		assertTrue(refused(VALIDATE, tests.getPath()));

		new File(root, "target/p").mkdirs();
		Files.write(new File(root, "target/p/A.class").toPath(), new byte[0]);
		// Once target/p/A.class exists, the same root is accepted.
		assertTrue(handler.rootDirectoryChange(new RootDirectoryChangeEvent(root)));
		// Generate is refused for an empty test directory path and for one that does not exist.
		assertTrue(refused(GENERATE, ""));
		assertTrue(refused(GENERATE, new File(root, "no").getPath()));

		tree.setFileSelected(source, false);
		// With nothing selected, validation is refused and fileSelectionChanged reports false.
		assertTrue(refused(VALIDATE, tests.getPath()));
		assertFalse(handler.fileSelectionChanged(tree));
	}

	/** @return the thread that logged the problem of A.java, null if none within ten seconds */
	private String problemLoggedBy() throws InterruptedException {
		// Polls up to 100 times with a 100 ms sleep after each pass, which gives the ten-second
		// limit. The index i is shared by warnings and threads.
		for (int wait = 0; wait < 100; wait++, Thread.sleep(100)) {
			for (int i = 0; i < warnings.size(); i++) {
				if (warnings.get(i).endsWith("A.java: line 1: unknown name n")) {
					return threads.get(i);
				}
			}
		}
		return null;
	}

	@Test
	public void validateOffTheWindowsThreadThenCancelThenValidateAgain() throws Exception {
		Files.write(source.toPath(), "package p; class A { /*@ pre: n > 0; @*/ void f() {} }".getBytes());
		new File(root, "target/p").mkdirs();
		Files.write(new File(root, "target/p/A.class").toPath(), new byte[0]);
		DataManagerFactory.getEventBus().post(new RootDirectoryChangeEvent(root));
		tree.setFileSelected(source, true);
		assertFalse(refused(VALIDATE, tests.getPath()));
		String thread = problemLoggedBy();
		assertNotNull(thread);
		// The problem must be logged on a thread other than the test thread, so validation runs
		// off the caller.
		assertNotEquals(Thread.currentThread().getName(), thread);
		assertFalse(refused(CANCEL, tests.getPath()));
		// Cancel is accepted and shuts down the handler's executor.
		assertTrue(handler.listeningExecutorService.isShutdown());
		// After the shutdown, a new validate is still accepted and logs the same problem again.
		assertFalse(refused(VALIDATE, tests.getPath()));
		assertNotNull(problemLoggedBy());
	}
}
