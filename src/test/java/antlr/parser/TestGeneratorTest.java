/*
 * Writes a small class with a spec block into a temporary folder, runs the parser service and then
 * the validator service on it, and checks what comes out. Valid specs must yield exactly one func
 * test, whose names, types, preconditions and Java condition forms are checked. Each invalid spec
 * must yield one error that names the line of its clause.
 */
package antlr.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import message.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import antlr.service.AntlrParserService;
import antlr.service.AntlrValidatorService;
import symbol.table.generator.JavaSymbolTable;
import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.FuncTest;
import testing.generation.TestInformation;
import type.parse.data.SpecObject;

/**
 * Tests the checks and the func tests of the TestGenerator tree grammar.
 */
public class TestGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Parses and validates a class A whose method carries the spec; the spec's
	 * first clause is on line 7.
	 */
	private Message<TestInformation> validate(String spec, String method) throws Exception {
		File file = new File(folder.getRoot(), "A.java");
		String source = "package p;\nimport java.util.List;\npublic class A {\n\tprivate int balance;\n"
				+ "\tpublic int size() { return 0; }\n\t/*@\n" + spec + "\n\t@*/\n\t" + method + " { }\n}\n";
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
		// The raw message from the parser is passed straight to the validator, which resolves
		// names against the given root folder and symbol table.
		Message parsed = new AntlrParserService(file).call();
		return new AntlrValidatorService(folder.getRoot(), file, new JavaSymbolTable(), parsed).call();
	}

	private FuncTest funcTest(String spec, String method) throws Exception {
		Message<TestInformation> message = validate(spec, method);
		// Errors are compared as lists so that a failure prints the unexpected errors themselves,
		// not just a count.
		assertEquals(new ArrayList(), new ArrayList(message.getErrors()));
		assertFalse(message.containsProblems());
		assertEquals(1, message.getData().getFuncTests().size());
		return message.getData().getFuncTests().iterator().next();
	}

	@Test
	public void correctFileGivesFuncTests() throws Exception {
		FuncTest test = funcTest("pre: x > 5 && x < 10;\npre: names != null;\npost: return == balance + x;",
				"public int add(int x, List<String> names)");
		assertEquals("p", test.getPackageName());
		assertEquals("A", test.getClassName());
		assertEquals("add", test.getFunctionName());
		// The mangled name uses each parameter's raw type, so List<String> appears as List.
		assertEquals("add(int,List)", test.getMangledName());
		assertEquals(Arrays.asList("x > 5 && x < 10", "names != null"), test.getPreconditions());
		assertEquals(int.class, test.getReturnType());
		assertEquals(List.class, test.getParameters().get(1).getObjectClass());
		// The element type String survives as the first generic parameter of the List parameter's
		// type.
		SpecObject names = (SpecObject) test.getParameters().get(1).getType();
		assertEquals(String.class, ((SpecObject) names.getGenericParameters().get(0)).getRepresentedClass());
	}

	@Test
	public void eachErrorHasItsLine() throws Exception {
		// Each pair is a clause and the signature it is checked against, and each pair must
		// produce exactly one error.
		String[][] cases = { { "pre: y > 0;", "public void m(int x)" }, { "pre: x && true;", "public void m(int x)" },
				{ "pre: x == true;", "public void m(int x)" }, { "pre: x + 1;", "public void m(int x)" },
				{ "pre: return > 0;", "public int m(int x)" }, { "post: return == null;", "public void m(int x)" },
				{ "pre: u.size > 0;", "public void m(Unknown u)" }, { "pre: x.size() > 0;", "public void m(String x)" },
				{ "pre: (forall int i; i; x > i);", "public void m(int x)" } };
		for (String[] check : cases) {
			Message<TestInformation> message = validate("pre: true;\n" + check[0], check[1]);
			assertEquals(check[0], 1, message.getErrors().size());
			// A reported line of 8 shows that errors point at the failing clause, not at the start
			// of the spec block.
			assertTrue(check[0], message.getErrors().iterator().next().toString().startsWith("line 8: "));
		}
	}

	@Test
	public void quantifierIsANestedScope() throws Exception {
		FuncTest test = funcTest("post: (forall int i; 0 <= i && i < x; i * x >= 0);", "public void m(int x)");
		// The quantifier is kept as its own scope, with a bound variable and a guard of its own.
		UniversalQuantifier quantifier = (UniversalQuantifier) test.getNestedScopes().get(0);
		assertEquals("i", quantifier.getParameter().getId());
		assertEquals(int.class, quantifier.getParameter().getObjectClass());
		assertEquals(Arrays.asList("0 <= i && i < x"), new ArrayList(quantifier.getGuard()));
		// Values for i come from the utility by mangled name and quantifier index 0, are filtered
		// by the guard and tested with allMatch. Each lambda casts the Object parameter i$ back to
		// int as i.
		assertEquals("utility.getUniversalValues(instance, \"m(int)\", 0).stream()"
				+ ".filter(i$ -> { int i = (int) i$; return ((0 <= i) && (i < x)); })"
				+ ".allMatch(i$ -> { int i = (int) i$; return ((i * x) >= 0); })", test.getJavaPostconditions().get(0));
	}

	@Test
	public void javaFormsOfFieldsCallsAndReturn() throws Exception {
		FuncTest test = funcTest("pre: balance > size() && Math.abs(x) < Integer.MAX_VALUE;\npost: return == x;",
				"public int m(int x)");
		// The field is read reflectively through the static getFieldValue and the call goes
		// through utility.getMethodValue, both cast to int. Static calls and constants are left as
		// written, and every binary operation is parenthesised.
		assertEquals("((((int) JavaTestUtility.getFieldValue(instance, \"balance\", int.class)) > "
				+ "((int) utility.getMethodValue(instance, \"size\"))) && (Math.abs(x) < Integer.MAX_VALUE))",
				test.getJavaPreconditions().get(0));
		// The keyword return becomes the local name result.
		assertEquals("(result == x)", test.getJavaPostconditions().get(0));
	}
}
