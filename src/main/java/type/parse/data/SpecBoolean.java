/*
 * Represents boolean by the primitive class, not the Boolean wrapper.
 */
package type.parse.data;

import type.parse.SpecType;

/**
 * The boolean type.
 */
public class SpecBoolean extends SpecType<Boolean> {

	public SpecBoolean() {
		super(boolean.class);
	}
}
