/*
 * Exercises JavaTestUtility and Environment against the sample Range class (low 2, name "range",
 * LIMIT 7). It checks that sampled primitives, arrays and objects meet the methods' preconditions,
 * and that conditions are evaluated with Java semantics against instance members, imports and
 * bound names. Names that are not bound leave a condition undecided rather than false. It also
 * covers reflective access to fields and methods and the object cache.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import sample.Range;

import testing.generation.Environment;
import testing.generation.FuncTest;
import testing.generation.Parameter;
import testing.generation.primitive.JavaPrimitiveGenerator;

import type.parse.data.SpecNumber;

public class JavaTestUtilityTest {
	private static final String ROOT = System.getProperty("user.dir");

	/**
	 * The utility reads the specs from the Range source, with the working directory as the root.
	 */
	private final JavaTestUtility utility = new JavaTestUtility(new File(ROOT),
			new File("src/test/java/sample/Range.java"), true);

	private final Range instance = new Range();

	@Test
	public void samplesOfAnIntMeetThePrecondition() {
		// Every sample for x must meet m's precondition, and more than one value is required.
		List<Integer> samples = utility.getSamplePrimitives(instance, "m(int)", "x", int.class);

		assertTrue(samples.size() > 1);
		for (int x : samples) {
			assertTrue(x > 5 && x < 10);
		}
	}

	private Environment environment(List<String> imports, List<String> staticImports) {
		return new Environment(instance, imports, staticImports, null);
	}

	private static List<String> conditions(String... conditions) {
		return Arrays.asList(conditions);
	}

	@Test
	public void fieldsAndMethodsOfTheInstance() {
		Environment environment = environment(null, null);

		// With low 2 and name "range": getLow() + twice(3) is 2 + 6 = 8, the length is 5 and the
		// first char is 'r'.
		assertTrue(environment.isSatisfied(conditions("low == 2", "getLow() + twice(3) == 8",
				"this.name.length() == 5", "name.charAt(0) == 'r'")));
		assertFalse(environment.isSatisfied(conditions("low > 2")));
	}

	@Test
	public void staticMembersThroughImports() {
		Environment environment = environment(conditions("java.util.Collections"),
				conditions("java.lang.Math.abs", "java.lang.Integer.*"));

		// abs comes from a single static import and MIN_VALUE from Integer.*. LIMIT with no
		// qualifier resolves to Range's own constant, 7.
		assertTrue(environment.isSatisfied(conditions("Integer.MAX_VALUE > 0", "Math.max(1, 2) == 2",
				"abs(-3) == 3", "MIN_VALUE < 0", "Collections.emptyList().size() == 0",
				"java.lang.Long.MAX_VALUE > Integer.MAX_VALUE", "Range.LIMIT == LIMIT")));
		assertFalse(environment.isSatisfied(conditions("abs(-3) == 4")));
	}

	@Test
	public void javaArithmeticAndComparison() {
		Environment environment = environment(null, null);
		environment.bind("x", 7);

		// With x = 7, results follow Java rules: 7 / 2 = 3 (integer division), 7 % 4 = 3 and 7 /
		// 2.0 = 3.5. 2147483647 + 1 wraps to a negative int, 'a' + 1 is 98, and "a" + 7 is "a7",
		// of length 2.
		assertTrue(environment.isSatisfied(conditions("x / 2 == 3", "x % 4 == 3", "x / 2.0 == 3.5",
				"-x < 0", "2147483647 + 1 < 0", "'a' + 1 == 98", "(\"a\" + x).length() == 2",
				"!(x > 7) && (x >= 7 || x < 0)", "x * 2 - 1 >= 13")));
		// Division by zero makes the condition unsatisfied instead of propagating an exception.
		assertFalse(environment.isSatisfied(conditions("x / 0 == 1")));
		// The forall fails at i = 3, because 9 is not less than 7.
		assertFalse(environment.isSatisfied(conditions("(forall int i; 0 <= i && i <= 3; i * i < x)")));
	}

	@Test
	public void aConditionOnAnUnboundNameDoesNotFilter() {
		// y is declared as a parameter of the func test but is never bound.
		FuncTest funcTest = new FuncTest("sample", "Range", "f", "f(int,int)",
				Arrays.asList(new Parameter("x", new SpecNumber(int.class)),
						new Parameter("y", new SpecNumber(int.class))), null, null);
		Environment environment = new Environment(instance, null, null, funcTest);
		environment.bind("x", 1);

		// Clauses on the unbound y or on return do not filter. "x > 0 || y > 0" holds because x is
		// 1.
		assertTrue(environment.isSatisfied(conditions("y > x", "return == 2", "x > 0 || y > 0")));
		// The bound part still decides: with x = 1, "x < 0" is false, so the conjunction fails
		// whatever y is.
		assertFalse(environment.isSatisfied(conditions("y > 0 && x < 0")));
	}

	@Test
	public void samplesOfABooleanMeetThePrecondition() {
		// Only true meets the precondition "flag".
		assertEquals(Collections.singletonList(true),
				utility.getSamplePrimitives(instance, "check(boolean)", "flag", boolean.class));
	}

	@Test
	public void numberArraysMeetTheGuards() {
		// The generated array must have length 3 and an element at index 1 above 100.
		int[] array = (int[]) JavaPrimitiveGenerator.getSampleNumberArray(environment(null, null), "a",
				new SpecNumber(int.class), conditions("a.length == 3 && a[1] > 100"), 1, 4);

		assertEquals(3, array.length);
		assertTrue(array[1] > 100);
	}

	@Test
	public void candidatesHoldTheBoundsOfTheType() {
		// With no conditions, the double candidates include both ends of the type's range.
		List doubles = JavaPrimitiveGenerator.getCandidates(new SpecNumber(double.class), conditions());

		assertTrue(doubles.contains(-Double.MAX_VALUE) && doubles.contains(Double.MAX_VALUE));
	}

	@Test
	public void objectsMeetThePrecondition() throws Exception {
		List<String> strings = utility.getSampleObjects(instance, "text(String)", "s", String.class);
		List<int[]> arrays = utility.getSampleObjects(instance, "first(int[])", "a", int[].class);
		List<Range> ranges = utility.getSampleObjects(instance, "other(Range)", "r", Range.class);

		assertFalse(strings.isEmpty() || arrays.isEmpty() || ranges.isEmpty());
		strings.forEach(s -> assertTrue(s.length() > 3));
		// a[0] > 2 mirrors "a[0] > low", with low equal to 2 on the instance.
		arrays.forEach(a -> assertTrue(a.length >= 2 && a[0] > 2));
		ranges.forEach(r -> assertTrue(r.getLow() > 0));
	}

	@Test
	public void universalValuesMeetTheQuantifierGuard() throws Exception {
		// square's first quantifier (index 0) has the guard 0 <= i < 4, which yields 0 to 3.
		assertEquals(Arrays.asList(0, 1, 2, 3), utility.getUniversalValues(instance, "square()", 0));
	}

	@Test
	public void valuesOfAPrivateFieldAndOfAMethod() {
		// low is private, so it is read reflectively, and getLow is invoked by name.
		assertEquals(2, (int) JavaTestUtility.getFieldValue(instance, "low", int.class));
		assertEquals(2, (int) utility.<Integer> getMethodValue(instance, "getLow"));
	}

	@Test
	public void cachedObjectsAreAmongTheSamples() throws Exception {
		Range cached = utility.getSampleObject(Range.class);
		assertNotNull(cached);

		Range range = new Range();
		// An object cached for Range must then appear among the samples drawn for a Range
		// parameter.
		utility.cacheObjects(Range.class, Collections.singletonList(range));

		assertTrue(utility.getSampleObjects(instance, "other(Range)", "r", Range.class).contains(range));
	}
}
