package format;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Formats names of classes and methods.
 */
public class ClassNameFormat {

	/**
	 * @param method
	 *            A method
	 * @return The method's name with the simple erased names of its
	 *         parameters, such as {@code name(int[],String,List)}; null for a
	 *         null method
	 */
	public static String getMangledName(Method method) {
		if (method == null) {
			return null;
		}
		return method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName)
				.collect(Collectors.joining(",", "(", ")"));
	}
}
