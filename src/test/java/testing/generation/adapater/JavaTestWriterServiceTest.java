/*
 * Builds a small bank project, compiles it, and has TestGeneratorHandler write a JUnit test for
 * it. It then compiles that test and runs it in a child JVM, first against the correct class (exit
 * 0) and then against a broken one (exit 1). Finally it checks the written text for the package,
 * the imports, the sample loops, the overload names and the skipping of the private method.
 */
package testing.generation.adapater;

import static org.junit.Assert.*;

import gui.event.RootDirectoryChangeEvent;
import gui.swing.generation.TestGeneratorHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import manager.DataManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generates the test of a small project, compiles and runs it in a child JVM.
 */
public class JavaTestWriterServiceTest {
	/**
	 * The class covers a precondition with a quantified postcondition, a void method, a static
	 * method, array and object parameters, an overloaded total, and a private method.
	 */
	private static final String SOURCE = "package bank;\n\npublic class Account {\n"
			+ "\tprivate int balance = 10;\n\n"
			+ "\t/*@ pre: amount > 0 && amount <= balance;\n\t  post: return == balance;\n"
			+ "\t  post: (forall int i; 0 <= i && i < 3; i * amount >= 0); @*/\n"
			+ "\tpublic int withdraw(int amount) { balance -= amount; return balance; }\n\n"
			+ "\t/*@ post: keep || balance == 0; @*/\n"
			+ "\tpublic void clear(boolean keep) { if (!keep) balance = 0; }\n\n"
			+ "\t/*@ pre: name != null; post: return == name.length(); @*/\n"
			+ "\tpublic static int length(String name) { return name.length(); }\n\n"
			+ "\t/*@ pre: values != null && values.length > 0; post: return == values[0]; @*/\n"
			+ "\tpublic int first(int[] values) { return values[0]; }\n\n"
			+ "\t/*@ pre: other != null; post: return == balance + other.balance; @*/\n"
			+ "\tpublic int total(Account other) { return balance + other.balance; }\n\n"
			+ "\t/*@ post: return == balance + extra; @*/\n"
			+ "\tpublic int total(int extra) { return balance + extra; }\n\n"
			+ "\t/*@ pre: x > 0; @*/\n\tprivate int secret(int x) { return x; }\n}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final String classPath = System.getProperty("java.class.path");

	@Test
	public void generatedTestPassesThenFails() throws Exception {
		File root = folder.newFolder("project");
		File classes = new File(root, "classes");
		File source = new File(root, "src/bank/Account.java");
		File tests = folder.newFolder("tests");
		File testClasses = folder.newFolder("test-classes");
		source.getParentFile().mkdirs();
		classes.mkdirs();
		// Account must be compiled first, because the classes folder is on the test's classpath.
		compile(source, SOURCE, classes, "");

		TestGeneratorHandler handler = new TestGeneratorHandler();
		// The root is announced on the event bus before generation, and the handler is
		// unregistered right afterwards so later tests are unaffected.
		DataManagerFactory.getEventBus().post(new RootDirectoryChangeEvent(root));
		handler.generateJavaTests(root, Collections.singletonList(source), tests, true, false);
		DataManagerFactory.getEventBus().unregister(handler);

		File written = new File(tests, "bank/AccountTest.java");
		assertTrue("not written: " + written, written.isFile());
		String test = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
		// The written test is compiled against the project's classes plus this JVM's classpath.
		compile(written, null, testClasses, classes.getPath());
		String cp = testClasses + File.pathSeparator + classes;
		run(cp, 0);

		// length now returns one more than name.length(), which breaks its postcondition, so the
		// child JUnit run must exit with 1.
		compile(source, SOURCE.replace("return name.length();", "return name.length() + 1;"), classes, "");
		run(cp, 1);

		assertTrue(test, test.startsWith("package bank;"));
		assertTrue(test.contains("import static org.junit.Assert.assertTrue;"));
		assertTrue(test.contains("Account instance = utility.getSampleObject(Account.class);"));
		// void method, no precondition
		assertTrue(test.contains("\t\t\tinstance.clear(keep);\n"));
		// static method, String and array parameters
		assertTrue(test.contains("int result = Account.length(name);"));
		// The String parameter is written with its fully qualified type in the loop header.
		assertTrue(test.contains("for (java.lang.String name : utility.getSampleObjects(instance, \"length(String)\""));
		assertTrue(test.contains("for (int[] values : utility.getSampleObjects(instance, \"first(int[])\""));
		assertTrue(test.contains("for (int amount : utility.getSamplePrimitives(instance, \"withdraw(int)\", \"amount\", int.class))"));
		// overloads, private method
		assertTrue(test.contains("public void total() throws Exception"));
		// The second total overload gets a numeric suffix so the two test methods have distinct
		// names.
		assertTrue(test.contains("public void total1() throws Exception"));
		// No test is generated for the private method secret.
		assertFalse(test.contains("secret"));
	}

	private void compile(File file, String text, File out, String extraPath) throws Exception {
		if (text != null) {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		// Annotation processing is turned off, and a return of 0 means the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d",
				out.getPath(), "-cp", extraPath + File.pathSeparator + classPath, file.getPath()));
	}

	private void run(String cp, int expected) throws Exception {
		File log = new File(folder.getRoot(), "run.log");
		// The child JVM opens java.lang and java.util to unnamed modules so that reflective access
		// into them works. Its combined output goes to run.log.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp",
				cp + File.pathSeparator + classPath, "org.junit.runner.JUnitCore", "bank.AccountTest")
				.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(process.waitFor(3, TimeUnit.MINUTES));
		// The log text is the assertion message, so a wrong exit code shows the JUnit output.
		assertEquals(new String(Files.readAllBytes(log.toPath())), expected, process.exitValue());
	}
}
