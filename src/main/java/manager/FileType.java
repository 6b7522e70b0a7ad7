package manager;

/**
 * The programming languages whose files can be analyzed.
 */
public enum FileType {
	JAVA
}
