package manager;

/**
 * The kinds of data cached, each in a JCS region of its own name.
 */
public enum JCSDataType {
	SYMBOL_TABLES, PRECONDITIONS, FUNCTION_TABLES, UNIVERSAL_OBJECT, USER_OBJECT
}
