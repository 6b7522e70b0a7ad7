package testing.generation;

import type.parse.SpecType;

/**
 * A named parameter or quantified variable and its type.
 *
 * @param <T>
 *            The Java type of the parameter
 */
public class Parameter<T> {
	private String id;
	private SpecType<T> type;

	public Parameter(String id, SpecType<T> type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public SpecType<T> getType() {
		return type;
	}

	/**
	 * @return The Java class of the parameter, null if its type is unknown
	 */
	public Class<T> getObjectClass() {
		return type == null ? null : type.getRepresentedClass();
	}
}
