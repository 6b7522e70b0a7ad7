package testing.generation.object;

/**
 * Thrown when no object of a type can be made.
 */
public class ObjectGenerationException extends Exception {

	public ObjectGenerationException(String message) {
		super(message);
	}
}
