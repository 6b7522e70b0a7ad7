package support;

import org.apache.commons.lang3.ClassUtils;

/**
 * Rules shared by the generators of test data.
 */
public class GenerationSupport {

	/**
	 * @param from
	 *            The class of the value
	 * @param to
	 *            The class assigned to
	 * @return true if a value of from can be assigned to to, with widening
	 *         and boxing
	 */
	public static boolean isAssignmentPossible(Class from, Class to) {
		return ClassUtils.isAssignable(from, to, true);
	}

	/**
	 * @param clazz
	 *            The class of the values to generate
	 * @return true for primitives, their wrappers and arrays of them
	 */
	public static boolean isForPrimitiveGeneration(Class clazz) {
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		return clazz.isPrimitive() || ClassUtils.isPrimitiveWrapper(clazz);
	}
}
