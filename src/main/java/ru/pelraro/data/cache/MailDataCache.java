/*
 * Keeps per-type caches of mail profiles, folders, mails, threads and thread representations, and
 * applies batches of cache operations to them through onCacheChanged. Each entity class is
 * registered with both a cache and a table name; operations for unregistered classes are ignored.
 * After a batch it tells the observable which tables' content URIs changed and which were
 * invalidated. Folder and mail lookups scan all cached values and match the account name as well
 * as the id.
 */
package ru.pelraro.data.cache;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.data.dao.ResourceObservable;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailThread;
import ru.pelraro.data.entities.MailThreadRepresentation;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The main-thread copy of the mail objects the DAOs cached: profiles (by login), folders, mails,
 * threads and thread representations. It takes the operations of the observed object cache, and
 * tells the observable that a table's resources changed, or were invalidated where they were cleared.
 */
public class MailDataCache implements CacheListener {

	private final MailboxContextHolder contextHolder;
	private final ResourceObservable observable;

	private final ObjectCacheWrapper<MailboxProfile, String> profilesCache = new ObjectCacheWrapper<>(new MapObjectCache());
	private final FoldersCache foldersCache = new FoldersCache();
	private final MessagesCache messagesCache = new MessagesCache();
	private final ObjectCacheWrapper<MailThread, Object> threadsCache = new ObjectCacheWrapper<>(new MapObjectCache());
	private final ObjectCacheWrapper<MailThreadRepresentation, Object> threadRepresentationsCache =
			new ObjectCacheWrapper<>(new MapObjectCache());

	/**
	 * Entity class to its cache; cacheFor casts from here, so each class must be registered with a
	 * cache of its own type.
	 */
	private final Map<Class<?>, ObjectCacheWrapper<?, ?>> caches = new HashMap<>();
	/**
	 * Entity class to table name; register fills this together with caches, so every cached class
	 * has a table.
	 */
	private final Map<Class<?>, String> tables = new HashMap<>();

	public MailDataCache(MailboxContextHolder contextHolder, ResourceObservable observable) {
		this.contextHolder = contextHolder;
		this.observable = observable;
		register(MailboxProfile.class, MailboxProfile.TABLE_NAME, profilesCache);
		register(MailBoxFolder.class, MailBoxFolder.TABLE_NAME, foldersCache);
		register(MailMessage.class, MailMessage.TABLE_NAME, messagesCache);
		register(MailThread.class, MailThread.TABLE_NAME, threadsCache);
		register(MailThreadRepresentation.class, MailThreadRepresentation.TABLE_NAME, threadRepresentationsCache);
	}

	private void register(Class<?> entityClass, String table, ObjectCacheWrapper<?, ?> cache) {
		caches.put(entityClass, cache);
		tables.put(entityClass, table);
	}

	public ObjectCacheWrapper<MailboxProfile, String> getProfilesCache() {
		return profilesCache;
	}

	public FoldersCache getFoldersCache() {
		return foldersCache;
	}

	public MessagesCache getMessagesCache() {
		return messagesCache;
	}

	public ObjectCacheWrapper<MailThread, Object> getThreadsCache() {
		return threadsCache;
	}

	public ObjectCacheWrapper<MailThreadRepresentation, Object> getThreadRepresentationsCache() {
		return threadRepresentationsCache;
	}

	@SuppressWarnings("unchecked")
	private <T> ObjectCacheWrapper<T, Object> cacheFor(Class<T> entityClass) {
		return (ObjectCacheWrapper<T, Object>) caches.get(entityClass);
	}

	public <T> void put(Class<T> entityClass, Object id, T value) {
		ObjectCacheWrapper<T, Object> cache = cacheFor(entityClass);
		// Classes with no registered cache are skipped without notice.
		if (cache != null) {
			cache.put(id, value);
		}
	}

	/** Empties every cache and invalidates the resources of their tables. */
	public void clearAll() {
		for (ObjectCacheWrapper<?, ?> cache : caches.values()) {
			cache.clear();
		}
		observable.notifyResourceInvalidated(toUris(tables.values()));
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void onCacheChanged(List<CacheHandler.Operation<?, ?>> operations) {
		// Linked sets drop repeated tables within a batch and keep first-seen order; ten PUTs of
		// mails yield one mail URI.
		Set<String> changed = new LinkedHashSet<>();
		Set<String> invalidated = new LinkedHashSet<>();
		for (CacheHandler.Operation operation : operations) {
			// CLEAR_ALL carries no entity class, so it is handled before the cache lookup; it
			// empties every cache and invalidates all tables at once.
			if (operation.getType() == CacheHandler.CacheOperation.CLEAR_ALL) {
				clearAll();
				continue;
			}
			ObjectCacheWrapper cache = operation.getEntityClass() == null ? null : cacheFor(operation.getEntityClass());
			if (cache == null) {
				continue;
			}
			CacheEntry entry = operation.getEntry();
			switch (operation.getType()) {
				case PUT:
				case UPDATE:
					// PUT and UPDATE both just store the entry's value under its id.
					cache.put(entry.getId(), entry.getValue());
					break;
				case REMOVE:
					cache.remove(entry.getId());
					break;
				case CHANGE_ID:
					// Moves the value from the old id to the new one; nothing is stored if the old
					// id was absent.
					cache.updateId(operation.getPreviousId(), entry.getId());
					break;
				case CLEAR:
					cache.clear();
					invalidated.add(tables.get(operation.getEntityClass()));
					// A cleared table is reported only as invalidated, so continue skips the
					// changed set.
					continue;
				default:
					// INDEX_COPY and the notification lock operations leave these caches alone and
					// report nothing.
					continue;
			}
			changed.add(tables.get(operation.getEntityClass()));
		}
		// Invalidations are sent before changes.
		if (!invalidated.isEmpty()) {
			observable.notifyResourceInvalidated(toUris(invalidated));
		}
		if (!changed.isEmpty()) {
			observable.notifyResourceChanged(toUris(changed));
		}
	}

	private static Uri[] toUris(Iterable<String> tableNames) {
		List<Uri> uris = new java.util.ArrayList<>();
		for (String table : tableNames) {
			uris.add(Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + table));
		}
		return uris.toArray(new Uri[0]);
	}

	/** The cached folders of all accounts; a folder id is the server's, so it is looked up per account. */
	public class FoldersCache extends ObjectCacheWrapper<MailBoxFolder, Object> {

		FoldersCache() {
			super(new MapObjectCache());
		}

		/** The folder of the current account with this id, or null. */
		public MailBoxFolder getFolder(long folderId) {
			// Without a current profile there is no login to match, so null is returned.
			MailboxProfile profile = contextHolder.getProfile();
			return profile == null ? null : getFolder(folderId, profile.getLogin());
		}

		public MailBoxFolder getFolder(long folderId, String login) {
			for (MailBoxFolder folder : getAll()) {
				// The null check keeps the unboxing comparison from throwing; the first folder
				// matching both id and login is returned.
				if (folder.getId() != null && folder.getId() == folderId && TextUtils.equals(login, folder.getAccountName())) {
					return folder;
				}
			}
			return null;
		}

		/**
		 * True when at least one cached folder belongs to this login, found by a linear scan.
		 */
		public boolean hasFolders(String login) {
			for (MailBoxFolder folder : getAll()) {
				if (TextUtils.equals(login, folder.getAccountName())) {
					return true;
				}
			}
			return false;
		}
	}

	public static class MessagesCache extends ObjectCacheWrapper<MailMessage, Object> {

		MessagesCache() {
			super(new MapObjectCache());
		}

		/** The cached mail of the account with this id, or null. */
		public MailMessage getMessage(String login, String id) {
			// Linear scan over a snapshot of all cached mails; TextUtils.equals treats two nulls
			// as equal.
			for (MailMessage message : getAll()) {
				if (TextUtils.equals(id, message.getId()) && TextUtils.equals(login, message.getAccountName())) {
					return message;
				}
			}
			return null;
		}
	}
}
