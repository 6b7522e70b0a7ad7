package gui.model;

/**
 * What the user has entered in the window: the directories and whether the
 * specifications are contracts.
 */
public class UserInformation {
	private final String rootDirectoryPath;

	private final String testDirectoryPath;

	private final boolean contract;

	public UserInformation(String rootDirectoryPath, String testDirectoryPath,
			boolean contract) {
		this.rootDirectoryPath = rootDirectoryPath;
		this.testDirectoryPath = testDirectoryPath;
		this.contract = contract;
	}

	/**
	 * @return The path of the analysed project's root directory
	 */
	public String getRootDirectoryPath() {
		return rootDirectoryPath;
	}

	/**
	 * @return The path of the test output directory
	 */
	public String getTestDirectoryPath() {
		return testDirectoryPath;
	}

	public boolean isContract() {
		return contract;
	}
}
