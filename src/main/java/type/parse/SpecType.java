package type.parse;

/**
 * The type of a value named in a specification.
 *
 * @param <T>
 *            The Java type represented
 */
public abstract class SpecType<T> {
	private Class<T> representedClass;

	protected SpecType(Class<T> representedClass) {
		this.representedClass = representedClass;
	}

	/**
	 * @return The Java class this type stands for
	 */
	public Class<T> getRepresentedClass() {
		return representedClass;
	}
}
