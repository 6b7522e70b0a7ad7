/*
 * Turns type names written in Java source into SpecTypes. resolve erases generics, builds array
 * classes from their components and loads the rest through a per-table cache. getSpecType then
 * attaches the generic arguments it parses from the text. Loading tries the name as written,
 * java.lang, the imports, the table's package and finally the reflexive support service.
 */
package symbol.table.generator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manager.DataManagerFactory;

import org.apache.commons.lang3.ClassUtils;

import type.adapter.JavaTypeAdapter;
import type.parse.SpecType;
import type.parse.data.SpecObject;

/**
 * The symbols of a Java file, with Java type resolution: primitives, arrays,
 * erased generics, java.lang, the imports, the file's package and the
 * analysed project's classes.
 */
public class JavaSymbolTable extends SymbolTable {
	/**
	 * Keyed by erased name; a failed lookup is stored as null, so each name is loaded at most once
	 * per table.
	 */
	private Map<String, Class> resolved = new HashMap<>();

	@Override
	public SpecType getSpecType(String typeName, Collection imports) {
		SpecType type = JavaTypeAdapter.getAdaptedType(resolve(typeName, imports));
		if (type instanceof SpecObject) {
			addGenericParameters((SpecObject) type, typeName, imports);
		}
		return type;
	}

	/**
	 * Adds the types of the generic parameters written in the type name.
	 */
	private void addGenericParameters(SpecObject type, String typeName, Collection imports) {
		int from = typeName.indexOf('<') + 1;
		// from stays 0 when there is no '<', so the loop does nothing. An argument ends at a ','
		// or '>' at depth 0: Map<String,List<Integer>> yields String, then List<Integer>, which
		// the recursion turns into List with the parameter Integer.
		for (int i = from, depth = 0; from > 0 && i < typeName.length(); i++) {
			char c = typeName.charAt(i);
			if (c == '<') {
				depth++;
			} else if (c == '>' && depth-- == 0 || c == ',' && depth == 0) {
				String argument = typeName.substring(from, i).replaceFirst("^\\?\\s*(extends|super)?\\s*", "");
				SpecObject parameter = new SpecObject(resolve(argument, imports));
				addGenericParameters(parameter, argument, imports);
				type.addGenericParameter(parameter);
				from = i + 1;
			}
		}
	}

	/**
	 * @return The erased class of the type name, null if it cannot be resolved
	 */
	private Class resolve(String typeName, Collection imports) {
		String name = typeName.replaceAll("<.*>", "");
		if (name.endsWith("[]")) {
			Class component = resolve(name.substring(0, name.length() - 2), imports);
			// For example, int[][] resolves int, then int[], then int[][]; an unresolved component
			// makes the whole array null.
			return component == null ? null : Array.newInstance(component, 0).getClass();
		}
		if (!resolved.containsKey(name)) {
			resolved.put(name, load(name, imports));
		}
		return resolved.get(name);
	}

	private Class load(String name, Collection imports) {
		List<String> candidates = new ArrayList<>();
		candidates.add(name);
		candidates.add("java.lang." + name);
		List searched = new ArrayList(imports);
		String head = name.replaceFirst("\\..*", "");
		for (Object anImport : imports) {
			String text = (String) anImport;
			if (text.endsWith("." + head)) {
				candidates.add(text + name.substring(head.length()));
			} else if (text.endsWith(".*")) {
				candidates.add(text.substring(0, text.length() - 1) + name);
			}
		}
		if (!getPackageName().isEmpty()) {
			candidates.add(getPackageName() + "." + name);
			searched.add(getPackageName() + ".*");
		}
		for (String candidate : candidates) {
			try {
				return ClassUtils.getClass(getClass().getClassLoader(), candidate, false);
			} catch (Exception | LinkageError e) {
				// try the next candidate
			}
		}
		try {
			Class loaded = (Class) DataManagerFactory.getServiceManager().getReflexiveSupportService()
					.getClassLoaderClass(name, searched).get();
			// Rejects near matches from the service: for Foo, a.b.Foo is kept but a.b.MyFoo is
			// not.
			return ("." + loaded.getName()).endsWith("." + name) ? loaded : null;
		} catch (Exception e) {
			return null;
		}
	}
}
