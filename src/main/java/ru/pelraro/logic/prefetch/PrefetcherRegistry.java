/*
 * Hands each account's prefetcher to a callback. The first request for an account creates the
 * prefetcher through the factory, and later requests reuse it. The lookup and creation hold the
 * map's lock, so two threads asking for one account get the same prefetcher.
 */
package ru.pelraro.logic.prefetch;

import android.accounts.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * The prefetcher of each account: made by the factory the first time the account asks, then kept.
 */
public class PrefetcherRegistry {

    public interface Callback {
        void onPrefetcher(Prefetcher prefetcher);
    }

    public interface Factory {
        Prefetcher create(Account account);
    }

    private final Factory factory;
    private final Map<Account, Prefetcher> prefetchers = new HashMap<>();

    public PrefetcherRegistry(Factory factory) {
        this.factory = factory;
    }

    public void withPrefetcher(Account account, Callback callback) {
        Prefetcher prefetcher;
        synchronized (prefetchers) {
            prefetcher = prefetchers.get(account);
            if (prefetcher == null) {
                prefetcher = factory.create(account);
                prefetchers.put(account, prefetcher);
            }
        }
        // The callback runs after the lock is released, so a slow prefetch doesn't hold up lookups
        // for other accounts.
        callback.onPrefetcher(prefetcher);
    }
}
