package ru.pelraro.data.cache;

import java.util.List;

/**
 * Receives, on the main thread, the operations that were applied to an observed object cache.
 */
public interface CacheListener {

	void onCacheChanged(List<CacheHandler.Operation<?, ?>> operations);
}
