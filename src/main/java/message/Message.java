package message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The result of a parse or validation step: its data, the file it was made
 * from, and the warnings and errors found on the way.
 *
 * @param <T>
 *            The type of the data carried
 */
public class Message<T> {
	private T data;
	private File parsedFile;
	private Collection warnings = new ArrayList();
	private Collection errors = new ArrayList();

	public Message(T data, File parsedFile, Collection warnings, Collection errors) {
		this.data = data;
		this.parsedFile = parsedFile;
		addWarnings(warnings);
		addErrors(errors);
	}

	public T getData() {
		return data;
	}

	public File getParsedFile() {
		return parsedFile;
	}

	public Collection getWarnings() {
		return warnings;
	}

	public Collection getErrors() {
		return errors;
	}

	public void addWarnings(Collection warnings) {
		if (warnings != null) {
			this.warnings.addAll(warnings);
		}
	}

	public void addErrors(Collection errors) {
		if (errors != null) {
			this.errors.addAll(errors);
		}
	}

	/**
	 * @return true if any warning or error was found
	 */
	public boolean containsProblems() {
		return !warnings.isEmpty() || !errors.isEmpty();
	}
}
