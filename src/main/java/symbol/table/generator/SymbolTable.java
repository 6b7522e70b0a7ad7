package symbol.table.generator;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import testing.generation.Parameter;
import type.parse.SpecType;

/**
 * The symbols of a file under analysis.
 */
public abstract class SymbolTable {
	private String packageName = "";
	private String className;
	private Map<String, Field> fields = new LinkedHashMap<>();
	private Map<String, Function> functions = new HashMap<>();

	/**
	 * @return The file's package, "" for the default package
	 */
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * @return The simple name of the file's class
	 */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return The fields of the class, keyed by name
	 */
	public Map<String, Field> getFields() {
		return fields;
	}

	/**
	 * @return The functions, keyed by mangled name
	 */
	public Map<String, Function> getFunctions() {
		return functions;
	}

	/**
	 * @param typeName
	 *            A type as written in the source, such as {@code List<String>}
	 *            or {@code int[]}
	 * @param imports
	 *            The file's imports
	 * @return The type, whose class is null when it cannot be resolved
	 */
	public abstract SpecType getSpecType(String typeName, Collection imports);

	/**
	 * A field of the class: its name, type, accessor and whether it is static.
	 */
	public static class Field extends Parameter {
		private Accessor accessor;
		private boolean isStatic;

		public Field(String id, SpecType type, Accessor accessor, boolean isStatic) {
			super(id, type);
			this.accessor = accessor;
			this.isStatic = isStatic;
		}

		public Accessor getAccessor() {
			return accessor;
		}

		public boolean isStatic() {
			return isStatic;
		}
	}
}
