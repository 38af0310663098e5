/*
 * Implements ORMLite's ObjectCache with one typed map per entity class, created on first use, and
 * reports each change as a CacheHandler.Operation so a listener can mirror it on the main thread.
 * Puts, removes, id changes and clears update the map first and send the operation afterwards;
 * reset empties the maps without sending anything.
 */
package ru.pelraro.data.cache;

import com.j256.ormlite.dao.ObjectCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ORMLite object cache given to the DAOs: it keeps the objects of each class and reports every
 * change as an operation to its {@link CacheHandler}. A put of an id that is already cached is
 * reported as {@link CacheHandler.CacheOperation#UPDATE}.
 */
public class ObservableObjectCache implements ObjectCache {

	/**
	 * A concurrent map, so lookups need no lock; registerCache can supply a cache made elsewhere
	 * in place of the one cacheFor would create.
	 */
	private final Map<Class<?>, ObjectCacheWrapper<?, ?>> caches = new ConcurrentHashMap<>();

	private final CacheHandler handler;

	public ObservableObjectCache(CacheHandler handler) {
		this.handler = handler;
	}

	/** Keeps the objects of {@code entityClass} in {@code cache}. */
	public <T, ID> void registerCache(Class<T> entityClass, ObjectCacheWrapper<T, ID> cache) {
		caches.put(entityClass, cache);
	}

	@SuppressWarnings("unchecked")
	private <T, ID> ObjectCacheWrapper<T, ID> cacheFor(Class<T> entityClass) {
		ObjectCacheWrapper<?, ?> cache = caches.get(entityClass);
		if (cache == null) {
			// Double-checked creation: the second lookup under the lock keeps two threads from
			// installing different caches for the same class.
			synchronized (caches) {
				cache = caches.get(entityClass);
				if (cache == null) {
					cache = new ObjectCacheWrapper<T, ID>(new MapObjectCache());
					caches.put(entityClass, cache);
				}
			}
		}
		return (ObjectCacheWrapper<T, ID>) cache;
	}

	@Override
	public <T> void registerClass(Class<T> entityClass) {
		cacheFor(entityClass);
	}

	@Override
	public <T, ID> T get(Class<T> entityClass, ID id) {
		return this.<T, ID>cacheFor(entityClass).get(id);
	}

	public <T> List<T> getAll(Class<T> entityClass) {
		return cacheFor(entityClass).getAll();
	}

	@Override
	public <T, ID> void put(Class<T> entityClass, ID id, T data) {
		T previous = this.<T, ID>cacheFor(entityClass).put(id, data);
		CacheHandler.CacheOperation type = previous == null
				? CacheHandler.CacheOperation.PUT
				: CacheHandler.CacheOperation.UPDATE;
		handler.send(new CacheHandler.Operation<>(type, new CacheEntry<>(id, data), entityClass));
	}

	@Override
	public <T, ID> void remove(Class<T> entityClass, ID id) {
		T previous = this.<T, ID>cacheFor(entityClass).remove(id);
		// REMOVE is sent even when nothing was cached under the id; the entry's value is then
		// null.
		handler.send(new CacheHandler.Operation<>(CacheHandler.CacheOperation.REMOVE, new CacheEntry<>(id, previous),
				entityClass));
	}

	@Override
	public <T, ID> T updateId(Class<T> entityClass, ID oldId, ID newId) {
		T data = this.<T, ID>cacheFor(entityClass).updateId(oldId, newId);
		// No operation is sent when the old id was not cached.
		if (data != null) {
			handler.send(new CacheHandler.Operation<>(CacheHandler.CacheOperation.CHANGE_ID, new CacheEntry<>(newId, data),
					entityClass, oldId));
		}
		return data;
	}

	@Override
	public <T> void clear(Class<T> entityClass) {
		cacheFor(entityClass).clear();
		// CLEAR names only the class; its entry is null.
		handler.send(new CacheHandler.Operation<T, Object>(CacheHandler.CacheOperation.CLEAR, null, entityClass));
	}

	@Override
	public void clearAll() {
		// CLEAR_ALL has neither class nor entry; receivers must check its type before using
		// either.
		reset();
		handler.send(new CacheHandler.Operation<>(CacheHandler.CacheOperation.CLEAR_ALL, null, null));
	}

	/** Empties the cache without reporting it. */
	public void reset() {
		for (ObjectCacheWrapper<?, ?> cache : caches.values()) {
			cache.clear();
		}
	}

	@Override
	public <T> int size(Class<T> entityClass) {
		return cacheFor(entityClass).size();
	}

	@Override
	public int sizeAll() {
		int size = 0;
		// Only classes whose cache exists so far are counted.
		for (ObjectCacheWrapper<?, ?> cache : caches.values()) {
			size += cache.size();
		}
		return size;
	}
}
