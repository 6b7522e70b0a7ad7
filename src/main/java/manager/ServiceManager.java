/*
 * Hands out one reflexive support service per root directory, built on first request and cached.
 * Root-directory change events from the event bus set the current directory and drop any cached
 * service for it.
 */
package manager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import gui.event.RootDirectoryChangeEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import testing.generation.reflection.ReflexiveSupportServices;

public class ServiceManager {

	private File rootDirectory = null;

	private Map rootDirectoryToReflexiveSupport;

	public ServiceManager(EventBus eventBus) {

		eventBus.register(this);

		rootDirectoryToReflexiveSupport = new HashMap();
	}

	public ReflexiveSupportServices getReflexiveSupportService() {

		// Before any change event the key is null, which HashMap accepts, so a service is built
		// for a null directory.
		if (!rootDirectoryToReflexiveSupport.containsKey(rootDirectory)) {

			ReflexiveSupportServices reflexiveSupportServices =
					new ReflexiveSupportServices(rootDirectory);

			rootDirectoryToReflexiveSupport.put(rootDirectory, reflexiveSupportServices);
		}

		return (ReflexiveSupportServices) rootDirectoryToReflexiveSupport.get(rootDirectory);
	}

	@Subscribe
	public void rootDirectoryChange(RootDirectoryChangeEvent rootDirectoryChangeEvent) {

		rootDirectory = rootDirectoryChangeEvent.getChangedInformation();

		// Choosing a directory again therefore yields a fresh service instead of the one cached
		// earlier.
		rootDirectoryToReflexiveSupport.remove(rootDirectory);
	}
}
