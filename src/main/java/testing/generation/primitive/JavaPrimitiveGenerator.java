package testing.generation.primitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import testing.generation.Environment;

import type.parse.data.SpecNumber;

/**
 * Makes primitive values and arrays of them that meet the guards of a
 * parameter.
 */
public class JavaPrimitiveGenerator {
	/**
	 * The seed is fixed, so runs repeat. The generator is shared, though, so the values drawn
	 * depend on the order of the calls.
	 */
	private static final Random RANDOM = new Random(1357);
	private static final int RANDOM_COUNT = 5;
	private static final int ATTEMPTS = 50;
	private static final int MAX_LENGTH = 10;

	/**
	 * @param parameterId
	 *            The name that the guards (source text) give to the value
	 * @return The candidates of the type that meet the guards
	 */
	public static Collection getSamplePrimitiveNumbers(Environment environment, String parameterId,
			SpecNumber type, Collection<String> guards) {
		return filter(environment, parameterId, getCandidates(type, guards), guards);
	}

	/**
	 * @return true and false, those that meet the guards
	 */
	public static Collection getSamplePrimitiveBooleans(Environment environment, String parameterId,
			Collection<String> guards) {
		return filter(environment, parameterId, Arrays.asList(true, false), guards);
	}

	/**
	 * @return The whole numbers from -100 to 100 and around the guards'
	 *         literals that meet the guards, boxed
	 */
	public static Collection getAllPrimitiveNumbers(Environment environment, String parameterId,
			SpecNumber type, Collection<String> guards) {
		List<Number> numbers = new ArrayList<>();
		for (long i = -100; i <= 100; i++) {
			numbers.add(i);
		}
		// The numbers -100 to 100, less those out of the type's range: for char only 0 to 100
		// remain.
		return filter(environment, parameterId, box(type, addLiterals(numbers, guards)), guards);
	}

	/**
	 * @param lengthBounds
	 *            The least and the greatest length, by default 0 and 10
	 * @return A primitive array of the type that meets the guards, else the
	 *         last one tried
	 */
	public static Object getSampleNumberArray(Environment environment, String parameterId, SpecNumber type,
			Collection<String> guards, int... lengthBounds) {
		return getSampleArray(environment, parameterId, type.getRepresentedClass(), getCandidates(type, guards),
				guards, lengthBounds);
	}

	/**
	 * @return A boolean array that meets the guards, else the last one tried
	 */
	public static Object getSampleBooleanArray(Environment environment, String parameterId,
			Collection<String> guards, int... lengthBounds) {
		return getSampleArray(environment, parameterId, boolean.class, Arrays.asList(true, false), guards,
				lengthBounds);
	}

	/**
	 * @return 0, 1, -1, the type's bounds, the guards' literals and their
	 *         neighbours (also negated) and a few random values, boxed
	 */
	public static List getCandidates(SpecNumber type, Collection<String> guards) {
		// Integers and the type's bounds are mixed; box compares them all as doubles.
		List<Number> numbers = new ArrayList<>(Arrays.asList(0, 1, -1, type.getMinimum(), type.getMaximum()));
		for (int i = 0; i < RANDOM_COUNT; i++) {
			// From -1000 to 1000 inclusive.
			numbers.add(RANDOM.nextInt(2001) - 1000);
		}
		return box(type, addLiterals(numbers, guards));
	}

	private static Object pick(List values) {
		return values.get(RANDOM.nextInt(values.size()));
	}

	private static List<Number> addLiterals(List<Number> numbers, Collection<String> guards) {
		for (Object literal : Environment.getLiterals(guards)) {
			if (literal instanceof Double) {
				double value = (Double) literal;
				// For a literal 5.0 this adds 4.0, 5.0, 6.0, -6.0, -5.0 and -4.0.
				numbers.addAll(Arrays.asList(value - 1, value, value + 1, -value - 1, -value, -value + 1));
			} else if (!(literal instanceof String)) {
				long value = (Long) Environment.convert(literal, long.class);
				numbers.addAll(Arrays.asList(value - 1, value, value + 1, -value - 1, -value, -value + 1));
			}
		}
		return numbers;
	}

	/** The numbers within the type's range, converted to it, once each. */
	private static List box(SpecNumber type, List<Number> numbers) {
		Class primitive = type.getRepresentedClass();
		double max = type.getMaximum().doubleValue();
		double min = type.getMinimum().doubleValue();
		Set values = new LinkedHashSet();
		for (Number number : numbers) {
			// Values out of range are dropped before conversion, not converted. A value equal to
			// one already kept is kept once, in the order first seen.
			if (number.doubleValue() >= min && number.doubleValue() <= max) {
				values.add(Environment.convert(number, primitive));
			}
		}
		return new ArrayList(values);
	}

	private static List filter(Environment environment, String parameterId, List values, Collection<String> guards) {
		List kept = new ArrayList();
		for (Object value : values) {
			if (meets(environment, parameterId, value, guards)) {
				kept.add(value);
			}
		}
		return kept;
	}

	/**
	 * @param environment
	 *            Evaluates the guards, null for none
	 * @return true when the guards hold (or cannot be decided) for the value
	 *         bound to the parameter's id
	 */
	public static boolean meets(Environment environment, String parameterId, Object value,
			Collection<String> guards) {
		// With no environment every value passes.
		if (environment == null) {
			return true;
		}
		environment.bind(parameterId, value);
		return environment.isSatisfied(guards);
	}

	private static Object getSampleArray(Environment environment, String parameterId, Class component,
			List candidates, Collection<String> guards, int... lengthBounds) {
		int least = lengthBounds.length > 0 ? lengthBounds[0] : 0;
		// If no greatest is given, it is at least least, so least 12 gives lengths of exactly 12.
		// A given greatest below least makes nextInt's bound zero or negative, which throws.
		int greatest = lengthBounds.length > 1 ? lengthBounds[1] : Math.max(least, MAX_LENGTH);
		Object array = null;
		for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
			// The length is drawn from least to greatest inclusive; bounds 1 and 4 give lengths 1
			// to 4.
			array = Array.newInstance(component, least + RANDOM.nextInt(greatest - least + 1));
			for (int i = 0; i < Array.getLength(array); i++) {
				Array.set(array, i, pick(candidates));
			}
			if (meets(environment, parameterId, array, guards)) {
				return array;
			}
		}
		// After 50 failed attempts the last array is returned even though it fails the guards, so
		// callers cannot assume it meets them.
		return array;
	}
}
