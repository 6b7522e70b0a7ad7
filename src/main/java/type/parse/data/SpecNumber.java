package type.parse.data;

import org.apache.commons.lang3.ClassUtils;

import type.parse.SpecType;

/**
 * A numeric primitive type and its range.
 */
public class SpecNumber extends SpecType {

	public SpecNumber(Class primitive) {
		super(primitive);
	}

	/**
	 * @return The smallest value of the type
	 */
	public Number getMinimum() {
		// Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values, so the negated
		// maximum is used as the lower bound.
		if (getRepresentedClass() == float.class) {
			return -Float.MAX_VALUE;
		} else if (getRepresentedClass() == double.class) {
			return -Double.MAX_VALUE;
		}
		return (Number) getBound("MIN_VALUE");
	}

	/**
	 * @return The largest value of the type
	 */
	public Number getMaximum() {
		return (Number) getBound("MAX_VALUE");
	}

	private Object getBound(String name) {
		Class wrapper = ClassUtils.primitiveToWrapper(getRepresentedClass());
		try {
			Object bound = wrapper.getField(name).get(null);
			// char bounds come back as ints (0 and 65535), so callers can treat them as a Number.
			return bound instanceof Character ? (int) (Character) bound : bound;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
