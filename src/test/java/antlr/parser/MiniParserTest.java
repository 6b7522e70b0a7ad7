/*
 * Tests the parser on small sources. Each test builds a fresh lexer and token stream from a string
 * through parser(), runs one rule, and compares the result with expected values: the tree printed
 * in nested parentheses, the imports collected, and the error and warning messages.
 */
package antlr.parser;

import static org.junit.Assert.assertEquals;

import antlr.MiniLexer;

import java.util.Arrays;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.junit.Test;

public class MiniParserTest {
	/**
	 * Replaced on every parser() call; the last test reads it to map a subtree back to its source
	 * text.
	 */
	private CommonTokenStream tokens;

	private MiniParser parser(String source) {
		tokens = new CommonTokenStream(new MiniLexer(new ANTLRStringStream(source)));
		return new MiniParser(tokens);
	}

	private String parse(MiniParser parser) throws RecognitionException {
		return ((Tree) parser.program(null).getTree()).toStringTree();
	}

	@Test
	public void readsTheDeclarationsAndTheSpecOfAMethod() throws RecognitionException {
		MiniParser parser = parser("package a.b;\nimport java.util.List;\nimport java.util.*;\n"
				+ "import static java.lang.Math.abs;\nimport static java.lang.Math.*;\n"
				+ "public class Account<T> extends Base<T> implements Comparable<T> {\n"
				+ "\tprivate int balance = f(1, 2), limit; Map<String, List<Integer>> map;\n"
				+ "\tAccount() { if (x) { s = \"}\"; } }\n"
				+ "\t/*@ pre: amount > 0 && (forall int i; 0 <= i; a[i] != null); post: return == balance; @*/\n"
				+ "\t@Override @SuppressWarnings({\"x\"})\n"
				+ "\tpublic static <E> int withdraw(final int amount, String... a) throws Exception { return r -> { }; }\n"
				+ "\tstatic enum E { A { void f() {} } }\n}\n");
		// Only fields, constructors, methods and specs reach the tree. Initializers, bodies,
		// annotations, throws clauses, type parameters and the nested enum are dropped. The
		// declaration of limit becomes its own FIELD with the same modifiers, String... becomes
		// String[], and final disappears.
		assertEquals("(PROGRAM (package a.b) (class Account (FIELD (MODIFIERS private) int balance)"
				+ " (FIELD (MODIFIERS private) int limit) (FIELD MODIFIERS Map<String,List<Integer>> map)"
				+ " (CONSTRUCTOR MODIFIERS Account PARAMS) (METHOD (MODIFIERS public static) int withdraw"
				+ " (PARAMS (PARAM int amount) (PARAM String[] a)) (SPEC (PRE (&& (> amount 0)"
				+ " (FORALL int i (<= 0 i) (!= (INDEX a i) null)))) (POST (== return balance))))))", parse(parser));
		assertEquals(Arrays.asList("java.util.List", "java.util.*"), parser.getFileImports().returnImports);
		assertEquals(Arrays.asList("java.lang.Math.abs", "java.lang.Math.*"), parser.getStaticImports().returnImports);
		// A sum of zero shows that both message lists are empty.
		assertEquals(0, parser.getErrorMessages().errorMessages.size() + parser.getWarningMessages().warningMessages.size());
	}

	@Test
	public void dropsASpecWithASyntaxErrorAndGoesOn() throws RecognitionException {
		MiniParser parser = parser("class A {\n/*@ pre: x > 0;\n post: (x; @*/\nvoid m(int x) {}\n"
				+ "/*@ pre: x > 1; @*/ void n(int x) {}\n}");
		assertEquals("(PROGRAM (class A (METHOD MODIFIERS void m (PARAMS (PARAM int x)))"
				+ " (METHOD MODIFIERS void n (PARAMS (PARAM int x)) (SPEC (PRE (> x 1))))))", parse(parser));
		assertEquals(Arrays.asList("line 3: mismatched input ';' expecting RPAREN"), parser.getErrorMessages().errorMessages);
	}

	@Test
	public void warnsOfASpecNotFollowedByAMethod() throws RecognitionException {
		MiniParser parser = parser("class A {\n/*@ pre: true; @*/\nint f;\n/*@ pre: true; @*/\n}");
		parse(parser);
		// One warning comes for the spec before the field and one for the spec before the closing
		// brace.
		assertEquals(Arrays.asList("line 2: specification is not followed by a method",
				"line 4: specification is not followed by a method"), parser.getWarningMessages().warningMessages);
	}

	@Test
	public void groupsOperatorsByPrecedenceAndKeepsTheSourceText() throws RecognitionException {
		Tree tree = (Tree) parser("a - b - c * -d.e(f)[0] < 2 == !g || h && i % 3 > 1").expression().getTree();
		// Subtraction groups to the left, NEG covers the whole chain d.e(f)[0], and && binds
		// tighter than ||.
		assertEquals("(|| (== (< (- (- a b) (* c (NEG (INDEX (METHOD_CALL d e (ARGS f)) 0)))) 2) (! g))"
				+ " (&& h (> (% i 3) 1)))", tree.toStringTree());
		// The path goes through ==, then <, then the outer -, and takes its second child, the
		// product.
		Tree product = tree.getChild(0).getChild(0).getChild(0).getChild(1);
		// The node's token indexes recover the exact source text of the product, spaces included.
		assertEquals("c * -d.e(f)[0]", tokens.toString(product.getTokenStartIndex(), product.getTokenStopIndex()));
	}
}
