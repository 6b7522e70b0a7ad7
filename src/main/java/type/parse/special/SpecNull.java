package type.parse.special;

import type.parse.SpecType;

/**
 * The type of {@code null}; {@code SpecNull.class} stands for it in lists of
 * parameter classes.
 */
public class SpecNull extends SpecType<SpecNull> {

	public SpecNull() {
		super(SpecNull.class);
	}
}
