package manager;

import com.google.common.eventbus.EventBus;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * The central hub containing all necessary data management stores. Each store
 * is a JCS backed cache for a particular kind of data.
 */
public class DataManagerFactory {
	/**
	 * The event bus shared with subscribers such as the service manager.
	 */
	private static final EventBus eventBus = new EventBus();

	/**
	 * Obtain a symbol information cache.
	 * 
	 * @param type
	 *            The file type for which the symbol information is being requested.
	 * 
	 * @return The symbol information cache.
	 */
	public static JCSManager getSymbolTableManager(FileType type) {
		switch (type) {
		case JAVA:
			return symbolTableManager;
		default:
			throw new NotImplementedException();
		}
	}

	/**
	 * Obtain a fTest cache.
	 * 
	 * @param type
	 *            The programming language for which the fTest cache
	 *            information is being requested.
	 * 
	 * @return The fTest cache.
	 */
	public static JCSManager getFuncTestManager(FileType type) {
		switch (type) {
		case JAVA:
			return funcTestManager;
		default:
			throw new NotImplementedException();
		}
	}

	/**
	 * Obtain the function table cache.
	 * 
	 * @param type
	 *            The programming language of interest
	 * 
	 * @return The function table cache
	 */
	public static JCSManager getFunctionTableManager(FileType type) {
		switch (type) {
		case JAVA:
			return functionManager;
		default:
			throw new NotImplementedException();
		}
	}

	/**
	 * Obtain the universal object cache manager.
	 * 
	 * @param type
	 *            The programming language of interest
	 * 
	 * @return The universal object cache manager
	 */
	public static JCSManager getUniversalObjectManager(FileType type) {
		switch (type) {
		case JAVA:
			return universalObjectManager;
		default:
			throw new NotImplementedException();
		}
	}

	/**
	 * Obtain the user object cache manager.
	 * 
	 * @param type
	 *            The programming language of interest
	 * 
	 * @return The user object cache manager
	 */
	public static JCSManager getUserObjectManager(FileType type) {
		switch (type) {
		case JAVA:
			return userObjectManager;
		default:
			throw new NotImplementedException();
		}
	}

	public static ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * Obtain the event bus for this application.
	 * 
	 * @return The centralized event bus to call/make subscriptions with
	 */
	public static EventBus getEventBus() {

		return eventBus;

	}

	private static final JCSManager symbolTableManager =
			new JCSManager<>(JCSDataType.SYMBOL_TABLES);

	private static final JCSManager funcTestManager =
			new JCSManager<>(JCSDataType.PRECONDITIONS);

	private static final JCSManager functionManager =
			new JCSManager<>(JCSDataType.FUNCTION_TABLES);

	private static final JCSManager universalObjectManager =
			new JCSManager<>(JCSDataType.UNIVERSAL_OBJECT);

	private static final JCSManager userObjectManager =
			new JCSManager<>(JCSDataType.USER_OBJECT);

	private static final ServiceManager serviceManager =
			new ServiceManager(eventBus);

}
