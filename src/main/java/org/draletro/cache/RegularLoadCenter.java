/*
 * Registry of RegularLoadCache instances keyed by cacheId, with a daemon thread started at class
 * load. Every 7 seconds that thread calls check on each registered cache and reLoad where check is
 * true. find looks up a cache, waits until its first reLoad has run, then reads the key from its
 * map.
 */
package org.draletro.cache;

import java.util.concurrent.ConcurrentHashMap;

public class RegularLoadCenter {

	private static ConcurrentHashMap<String, RegularLoadCache<?, ?>> allCaches = new ConcurrentHashMap<String, RegularLoadCache<?, ?>>();

	static {
		Thread t = new Thread() {
			@Override
			public void run() {
				while (true) {
					for (RegularLoadCache<?, ?> cache : allCaches.values()) {
						// One cache failing is printed and does not keep the others from loading.
						try {
							if (cache.check()) {
								cache.reLoad();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// The pause is 7000 ms after each pass, so slow loads stretch the interval
						// between passes.
						Thread.sleep(7 * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public static void addCache(RegularLoadCache<?, ?> cache) {
		// A cache whose cacheId is already registered replaces the earlier one.
		allCaches.put(cache.getCacheId(), cache);
	}

	public static void removeCache(String cacheId) {
		allCaches.remove(cacheId);
	}

	public static Object find(String cacheId, Object key) {
		RegularLoadCache<?, ?> cache = allCaches.get(cacheId);
		// An unknown cacheId returns null at once without waiting.
		if (cache == null)
			return null;
		try {
			// Blocks until the first reLoad, which happens only once check has returned true on
			// the background thread.
			cache.getCountDownLatch().await();
		} catch (InterruptedException e) {
		}
		return cache.getCache().get(key);
	}

	public static <V> V find(String cacheId, Object key, Class<V> v) {
		RegularLoadCache<?, ?> cache = allCaches.get(cacheId);
		if (cache == null)
			return null;
		try {
			cache.getCountDownLatch().await();
		} catch (InterruptedException e) {
		}
		// Unchecked cast: a value of another type throws ClassCastException where the caller
		// assigns it.
		return (V) cache.getCache().get(key);
	}
}
