package testing.aquisition.structure.quantifier;

import java.util.Collection;

import testing.aquisition.structure.Scope;
import testing.generation.Parameter;

/**
 * A universal quantifier: its variable and the guard that the variable's
 * values meet.
 */
public class UniversalQuantifier extends Scope {
	private Parameter parameter;
	private Collection<String> guard;

	public UniversalQuantifier(Parameter parameter, Collection<String> guard) {
		this.parameter = parameter;
		this.guard = guard;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public Collection<String> getGuard() {
		return guard;
	}
}
