package type.parse.data;

import java.util.ArrayList;
import java.util.List;

import type.parse.SpecType;

/**
 * A class type with the types of its generic parameters.
 *
 * @param <T>
 *            The class represented
 */
public class SpecObject<T> extends SpecType<T> {
	private List<SpecObject> genericParameters = new ArrayList<>();

	public SpecObject(Class<T> clazz) {
		super(clazz);
	}

	public void addGenericParameter(SpecObject parameter) {
		genericParameters.add(parameter);
	}

	public List<SpecObject> getGenericParameters() {
		return genericParameters;
	}
}
