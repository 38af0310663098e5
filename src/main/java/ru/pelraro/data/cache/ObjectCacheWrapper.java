package ru.pelraro.data.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * A typed view of a {@link MapObjectCache}: the cached objects of one entity class.
 */
public class ObjectCacheWrapper<T, ID> {

	private final MapObjectCache objectCache;

	public ObjectCacheWrapper(MapObjectCache objectCache) {
		this.objectCache = objectCache;
	}

	@SuppressWarnings("unchecked")
	public T get(ID id) {
		return (T) objectCache.get(id);
	}

	/** Returns the object that was cached under the id before, or null. */
	@SuppressWarnings("unchecked")
	public T put(ID id, T value) {
		return (T) objectCache.put(id, value);
	}

	@SuppressWarnings("unchecked")
	public T remove(ID id) {
		return (T) objectCache.remove(id);
	}

	public T updateId(ID oldId, ID newId) {
		T value = remove(oldId);
		if (value != null) {
			put(newId, value);
		}
		return value;
	}

	public void clear() {
		objectCache.clear();
	}

	public int size() {
		return objectCache.size();
	}

	/** A new list of the cached objects, free for the caller to change. */
	@SuppressWarnings("unchecked")
	public List<T> getAll() {
		return new ArrayList<>((List<T>) (List<?>) objectCache.values());
	}

	public MapObjectCache getObjectCache() {
		return objectCache;
	}
}
