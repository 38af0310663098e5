/*
 * A Handler bound to the main looper, so operations sent from any thread reach the listener on the
 * main thread. send wraps one operation in a one-element list and posts it as MSG_OPERATIONS;
 * handleMessage passes non-empty lists on to the listener. An Operation records the kind of
 * change, the entry, the entity class and, for an id change, the old id.
 */
package ru.pelraro.data.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the operations of an {@link ObservableObjectCache} to the main thread and hands them to
 * its listener. A message's {@code obj} is the list of operations.
 */
public class CacheHandler extends Handler {

	static final int MSG_OPERATIONS = 1;

	private final CacheListener listener;

	public CacheHandler(CacheListener listener) {
		// Bound to the main looper whatever thread constructs the handler.
		super(Looper.getMainLooper());
		this.listener = listener;
	}

	void send(Operation<?, ?> operation) {
		ArrayList<Operation<?, ?>> operations = new ArrayList<>();
		operations.add(operation);
		sendMessage(obtainMessage(MSG_OPERATIONS, operations));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(Message msg) {
		List<Operation<?, ?>> operations = (List<Operation<?, ?>>) msg.obj;
		// Null or empty lists are dropped, so the listener never sees an empty batch.
		if (operations != null && !operations.isEmpty()) {
			listener.onCacheChanged(operations);
		}
	}

	public enum CacheOperation {
		PUT, REMOVE, CHANGE_ID, CLEAR, CLEAR_ALL, UPDATE, INDEX_COPY, LOCK_NOTIFICATION, UNLOCK_NOTIFICATION
	}

	public static class Operation<T, ID> {

		private final CacheOperation type;
		private final CacheEntry<ID, T> entry;
		private final Class<T> entityClass;
		private final ID previousId;

		public Operation(CacheOperation type, CacheEntry<ID, T> entry, Class<T> entityClass) {
			this(type, entry, entityClass, null);
		}

		/**
		 * Only this package-private form sets previousId; the public one leaves it null.
		 */
		Operation(CacheOperation type, CacheEntry<ID, T> entry, Class<T> entityClass, ID previousId) {
			this.type = type;
			this.entry = entry;
			this.entityClass = entityClass;
			this.previousId = previousId;
		}

		public CacheOperation getType() {
			return type;
		}

		public CacheEntry<ID, T> getEntry() {
			return entry;
		}

		public Class<T> getEntityClass() {
			return entityClass;
		}

		/** The id an entry had before a {@link CacheOperation#CHANGE_ID}. */
		public ID getPreviousId() {
			return previousId;
		}
	}
}
