/*
 * Holds a function's parameter list and its SpecType, filled in through setters; both stay null
 * until set.
 */
package symbol.table.generator;

import java.util.List;

import type.parse.SpecType;

/**
 * A function of the class under analysis.
 */
public class Function {
	private List parameters;
	private SpecType type;

	public List getParameters() {
		return parameters;
	}

	public void setParameters(List parameters) {
		this.parameters = parameters;
	}

	public SpecType getType() {
		return type;
	}

	public void setType(SpecType type) {
		this.type = type;
	}
}
