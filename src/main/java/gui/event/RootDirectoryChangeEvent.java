package gui.event;

import java.io.File;

/**
 * Posted on the event bus when the user chooses another root directory.
 */
public class RootDirectoryChangeEvent {
	private final File rootDirectory;

	public RootDirectoryChangeEvent(File rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	/**
	 * @return The new root directory
	 */
	public File getChangedInformation() {
		return rootDirectory;
	}
}
