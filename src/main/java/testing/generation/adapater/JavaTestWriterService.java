/*
 * Generates JUnit 4 source for the non-private func tests of one source file and writes it as
 * ClassTest.java under the test output directory, in subdirectories that mirror the package. call
 * filters the tests, creates the directories and writes the text; getTestSource builds the package
 * line, imports and class, then has appendTest emit one method per test. Each method nests one for
 * loop per parameter over sample values from JavaTestUtility. An optional if tests the
 * preconditions, then comes the call and one assertTrue per postcondition, and finally the opened
 * blocks are closed.
 */
package testing.generation.adapater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import symbol.table.generator.Accessor;

import testing.generation.FuncTest;
import testing.generation.Parameter;

import type.parse.data.SpecObject;

/**
 * Writes the JUnit 4 test of a source file's func tests to
 * {@code TESTDIR/<package dirs>/<Class>Test.java}.
 */
public class JavaTestWriterService implements Callable<File> {
	private static Logger logger = LoggerFactory.getLogger(JavaTestWriterService.class);

	private String sourcePath;
	private String testOutPath;
	private String rootDirPath;
	private Collection imports;
	private Collection<FuncTest> funcTests;

	public JavaTestWriterService(String sourcePath, String testOutPath, String rootDirPath,
			Collection imports, Collection<FuncTest> funcTests) {
		this.sourcePath = sourcePath;
		this.testOutPath = testOutPath;
		this.rootDirPath = rootDirPath;
		this.imports = imports;
		this.funcTests = funcTests;
	}

	/**
	 * @return The written test file, null when there is no test to write or
	 *         it could not be written
	 */
	@Override
	public File call() {
		// The generated code calls each function directly on the instance or class, so private
		// ones are left out; if none remain, nothing is written.
		List<FuncTest> tests = funcTests.stream().filter(t -> t.getAccessor() != Accessor.PRIVATE)
				.collect(Collectors.toList());
		if (tests.isEmpty()) {
			return null;
		}
		// Package and class come only from the first kept test, so every test lands in one file;
		// package "a.b" and class "C" give TESTDIR/a/b/CTest.java.
		String packageName = tests.get(0).getPackageName();
		String className = tests.get(0).getClassName();
		File directory = packageName.isEmpty() ? new File(testOutPath)
				: new File(testOutPath, packageName.replace('.', File.separatorChar));
		File testFile = new File(directory, className + "Test.java");
		try {
			// Missing directories are created, and Files.write with no options replaces any
			// existing test file.
			Files.createDirectories(directory.toPath());
			Files.write(testFile.toPath(), getTestSource(packageName, className, tests)
					.getBytes(StandardCharsets.UTF_8));
			return testFile;
		} catch (IOException e) {
			// A failed write also returns null, so the caller cannot tell it apart from having no
			// tests.
			logger.warn("Unable to write the test: " + testFile, e);
			return null;
		}
	}

	private String getTestSource(String packageName, String className, List<FuncTest> tests) {
		StringBuilder out = new StringBuilder();
		if (!packageName.isEmpty()) {
			out.append("package ").append(packageName).append(";\n\n");
		}
		// The LinkedHashSet keeps the given import order and drops duplicates before the imports
		// the generated body itself uses are added.
		Set<String> allImports = new LinkedHashSet<>(imports);
		allImports.add("org.junit.Test");
		allImports.add("java.io.File");
		allImports.add("testing.JavaTestUtility");
		Set<String> staticImports = new LinkedHashSet<>();
		// Static imports from all tests are merged without duplicates, plus assertTrue for the
		// postcondition checks.
		tests.forEach(t -> staticImports.addAll(t.getStaticImports()));
		staticImports.add("org.junit.Assert.assertTrue");
		allImports.forEach(i -> out.append("import ").append(i).append(";\n"));
		staticImports.forEach(i -> out.append("import static ").append(i).append(";\n"));
		out.append("\npublic class ").append(className).append("Test {\n");
		Set<String> names = new HashSet<>();
		for (FuncTest test : tests) {
			String name = test.getFunctionName();
			// Overloads share a function name, so a counter is appended until the name is unused:
			// three tests named f become f, f1 and f2.
			for (int i = 1; !names.add(name); i++) {
				name = test.getFunctionName() + i;
			}
			appendTest(out, name, className, test);
		}
		return out.append("}\n").toString();
	}

	private void appendTest(StringBuilder out, String name, String className, FuncTest test) {
		// The method declares Exception, so anything the utility or the called function throws
		// fails the test.
		out.append("\n\t@Test\n\tpublic void ").append(name).append("() throws Exception {\n");
		out.append("\t\tJavaTestUtility utility = new JavaTestUtility(new File(").append(quote(rootDirPath))
				.append("), new File(").append(quote(sourcePath)).append("), true);\n");
		out.append("\t\t").append(className).append(" instance = utility.getSampleObject(").append(className)
				.append(".class);\n");
		// The body starts at two tabs and each opened loop or if adds one; the closing loop uses
		// this length to know how many braces to write.
		String indent = "\t\t";
		for (Parameter parameter : test.getParameters()) {
			Class clazz = parameter.getObjectClass();
			String type = getTypeName(clazz);
			String id = parameter.getId();
			out.append(indent).append("for (").append(type).append(' ').append(id).append(" : utility.");
			// Primitives and wrappers use getSamplePrimitives. Other types use getSampleObjects,
			// which also gets the class of each generic component; a List<String> parameter xs
			// gives getSampleObjects(instance, "<mangled>", "xs", java.util.List.class,
			// java.lang.String.class).
			if (clazz != null && (clazz.isPrimitive() || ClassUtils.isPrimitiveWrapper(clazz))) {
				out.append("getSamplePrimitives(instance, ").append(quote(test.getMangledName())).append(", ")
						.append(quote(id)).append(", ").append(type).append(".class)) {\n");
			} else {
				out.append("getSampleObjects(instance, ").append(quote(test.getMangledName())).append(", ")
						.append(quote(id)).append(", ").append(type).append(".class");
				if (parameter.getType() instanceof SpecObject) {
					for (SpecObject component : ((SpecObject<?>) parameter.getType()).getGenericParameters()) {
						out.append(", ").append(getTypeName(component.getRepresentedClass())).append(".class");
					}
				}
				out.append(")) {\n");
			}
			indent += "\t";
		}
		List<String> pre = test.getJavaPreconditions();
		// A single precondition is used as is, and several are parenthesized and joined: ["x > 0",
		// "y != x"] becomes if ((x > 0) && (y != x)). Value combinations that fail it are skipped
		// without an assertion.
		if (!pre.isEmpty()) {
			out.append(indent).append("if (")
					.append(pre.size() == 1 ? pre.get(0)
							: pre.stream().map(c -> "(" + c + ")").collect(Collectors.joining(" && ")))
					.append(") {\n");
			indent += "\t";
		}
		out.append(indent);
		Class returnType = test.getReturnType();
		// For a non-void function the return value is bound to a local named result; void
		// functions are only called.
		if (returnType != void.class) {
			out.append(getTypeName(returnType)).append(" result = ");
		}
		out.append(test.isStatic() ? className : "instance").append('.').append(test.getFunctionName())
				.append('(').append(test.getParameters().stream().map(Parameter::getId)
						.collect(Collectors.joining(", "))).append(");\n");
		// The i-th Java postcondition is paired with the i-th source postcondition, whose text
		// becomes the failure message, so both lists must line up.
		for (int i = 0; i < test.getJavaPostconditions().size(); i++) {
			out.append(indent).append("assertTrue(").append(quote(test.getPostconditions().get(i))).append(", ")
					.append(test.getJavaPostconditions().get(i)).append(");\n");
		}
		// Each pass drops one tab and closes one block until two tabs remain: two parameters and a
		// precondition give five tabs and three closing braces.
		while (indent.length() > 2) {
			indent = indent.substring(1);
			out.append(indent).append("}\n");
		}
		out.append("\t}\n");
	}

	/**
	 * @param clazz
	 *            A resolved class, or null for an unresolved one (a type
	 *            variable)
	 * @return The canonical name of the class, Object for null
	 */
	private static String getTypeName(Class clazz) {
		// Canonical names give nested classes in dot form and arrays with brackets, so int[] is
		// written as "int[]".
		return clazz == null ? "Object" : clazz.getCanonicalName();
	}

	/**
	 * @param text
	 *            Any text
	 * @return The text as a Java string literal
	 */
	private static String quote(String text) {
		// Backslashes are escaped first so those added by the later replacements are not doubled;
		// the path C:\dir becomes "C:\\dir".
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\t", "\\t") + '"';
	}
}
