package ru.pelraro.data.cache;

/**
 * One cached object with its id, as carried by a cache operation (the value is null where the
 * operation only names the id).
 */
public class CacheEntry<ID, V> {

	private final ID id;
	private final V value;

	public CacheEntry(ID id, V value) {
		this.id = id;
		this.value = value;
	}

	public ID getId() {
		return id;
	}

	public V getValue() {
		return value;
	}
}
