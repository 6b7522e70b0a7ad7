package manager;

import java.util.Optional;

import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;

/**
 * A cache of one kind of data, backed by the JCS region named after it.
 *
 * @param <K>
 *            The key type
 * @param <V>
 *            The value type
 */
public class JCSManager<K, V> {
	private CacheAccess<K, V> cache;

	public JCSManager(JCSDataType dataType) {
		cache = JCS.getInstance(dataType.name());
	}

	/**
	 * @param key
	 *            The key of the value
	 * @return The cached value, if any
	 */
	public Optional<V> get(K key) {
		return Optional.ofNullable(cache.get(key));
	}

	public void put(K key, V value) {
		cache.put(key, value);
	}

	public boolean containsKey(K key) {
		return cache.get(key) != null;
	}
}
