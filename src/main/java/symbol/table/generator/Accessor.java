package symbol.table.generator;

/**
 * The accessibility of a field or function.
 */
public enum Accessor {
	PUBLIC, PROTECTED, PRIVATE, PACKAGE_PROTECTED
}
