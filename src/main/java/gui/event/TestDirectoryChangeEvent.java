package gui.event;

import java.io.File;

/**
 * Posted on the event bus when the user chooses another test output directory.
 */
public class TestDirectoryChangeEvent {
	private final File testDirectory;

	public TestDirectoryChangeEvent(File testDirectory) {
		this.testDirectory = testDirectory;
	}

	/**
	 * @return The new test output directory
	 */
	public File getChangedInformation() {
		return testDirectory;
	}
}
