package testing.aquisition.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * A scope of a specification, holding the scopes nested in it in source
 * order.
 */
public class Scope {
	private List<Scope> nestedScopes = new ArrayList<>();

	public List<Scope> getNestedScopes() {
		return nestedScopes;
	}

	public void addNestedScope(Scope scope) {
		nestedScopes.add(scope);
	}
}
