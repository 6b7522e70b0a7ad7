package manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Looks up the objects of a class in the user object cache.
 */
public class DatabankManager implements Callable<Collection> {
	private Class clazz;

	/**
	 * @param clazz
	 *            The class of the objects
	 */
	public DatabankManager(Class clazz) {
		this.clazz = clazz;
	}

	/**
	 * @return The cached objects of the class, empty when none
	 */
	@Override
	public Collection call() {
		JCSManager<Class, Collection> userObjectManager = DataManagerFactory.getUserObjectManager(FileType.JAVA);
		return userObjectManager.get(clazz).orElse(new ArrayList());
	}
}
