package type;

import java.util.ArrayList;
import java.util.List;

import testing.generation.Parameter;

/**
 * Helpers over specification types.
 */
public class TypeUtiltiy {

	/**
	 * @param parameters
	 *            The parameters of a function
	 * @return The Java class of each parameter, in order
	 */
	public static List getParameterClasses(List<Parameter> parameters) {
		List classes = new ArrayList();
		for (Parameter parameter : parameters) {
			classes.add(parameter.getObjectClass());
		}
		return classes;
	}
}
