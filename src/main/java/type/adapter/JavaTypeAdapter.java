package type.adapter;

import org.apache.commons.lang3.ClassUtils;

import type.parse.SpecType;
import type.parse.data.SpecArray;
import type.parse.data.SpecBoolean;
import type.parse.data.SpecNumber;
import type.parse.data.SpecObject;
import type.parse.special.SpecNull;

/**
 * Adapts Java classes to specification types.
 */
public class JavaTypeAdapter {

	/**
	 * @param clazz
	 *            A Java class
	 * @return The specification type of the class
	 */
	public static SpecType getAdaptedType(Class clazz) {
		if (clazz == SpecNull.class) {
			return new SpecNull();
		} else if (clazz == boolean.class) {
			return new SpecBoolean();
		} else if (clazz != null && clazz.isPrimitive() && clazz != void.class) {
			return new SpecNumber(clazz);
		} else if (clazz != null && clazz.isArray()) {
			return new SpecArray(clazz);
		}
		return new SpecObject(clazz);
	}

	/**
	 * @param clazz
	 *            A primitive, a wrapper or an array of them
	 * @return The specification type of the primitive (of the component for
	 *         an array)
	 */
	public static SpecType getAdaptedPrimitiveType(Class clazz) {
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		return getAdaptedType(ClassUtils.wrapperToPrimitive(clazz) == null ? clazz
				: ClassUtils.wrapperToPrimitive(clazz));
	}
}
