package type.parse.data;

import type.parse.SpecType;

/**
 * An array type.
 *
 * @param <T>
 *            The array class
 */
public class SpecArray<T> extends SpecType<T> {

	public SpecArray(Class<T> arrayClass) {
		super(arrayClass);
	}
}
