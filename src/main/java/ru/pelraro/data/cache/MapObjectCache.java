package ru.pelraro.data.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.cache.Copyable;

/**
 * The objects of one entity class by id, kept in insertion order; safe to use from several threads.
 */
public class MapObjectCache implements Copyable<MapObjectCache> {

	private final Map<Object, Object> objects;

	public MapObjectCache() {
		this(new LinkedHashMap<>());
	}

	private MapObjectCache(Map<Object, Object> objects) {
		this.objects = objects;
	}

	synchronized Object get(Object id) {
		return objects.get(id);
	}

	synchronized Object put(Object id, Object value) {
		return objects.put(id, value);
	}

	synchronized Object remove(Object id) {
		return objects.remove(id);
	}

	synchronized void clear() {
		objects.clear();
	}

	synchronized int size() {
		return objects.size();
	}

	synchronized List<Object> values() {
		return new ArrayList<>(objects.values());
	}

	/** A new cache holding the same objects; later changes to either one don't reach the other. */
	@Override
	public synchronized MapObjectCache copy() {
		return new MapObjectCache(new LinkedHashMap<>(objects));
	}
}
