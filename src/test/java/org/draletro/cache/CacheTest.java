/*
 * Tests KVCache and RegularLoadCenter through small subclasses. Counting counts its loads and
 * sleeps 200 ms in each, so concurrent callers overlap, and its key "none" loads null. The KVCache
 * checks cover a single load for concurrent first callers, reload after expiry, null results never
 * kept, clones when the flag is true, and a retry after a load that threw. Loading stores "v" plus
 * its load count and reloads while its reload flag is set. The center tests find values by cache
 * id and key, and check that one cache whose check throws does not stop the others.
 */
package org.draletro.cache;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CacheTest {

	static class Counting extends KVCache<String, List<String>> {
		final AtomicInteger loads = new AtomicInteger();

		Counting(long t, boolean isClone) {
			super(t, isClone);
		}

		@Override
		protected List<String> load(String k) {
			loads.incrementAndGet();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			return "none".equals(k) ? null : new ArrayList<String>(List.of(k));
		}

		@Override
		protected List<String> clone(List<String> v) {
			return new ArrayList<String>(v);
		}
	}

	@Test
	public void kvCacheLoadsOncePerKeyForConcurrentCallers() throws Exception {
		// With an expiry of Long.MAX_VALUE only the first load can happen; with cloning off every
		// caller gets the same list, hence assertSame.
		final Counting cache = new Counting(Long.MAX_VALUE, false);
		final List<List<String>> got = new ArrayList<List<String>>();
		final CountDownLatch start = new CountDownLatch(1);
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 4; i++) {
			Thread t = new Thread() {
				public void run() {
					try {
						start.await();
					} catch (InterruptedException e) {
					}
					List<String> v = cache.get("k");
					synchronized (got) {
						got.add(v);
					}
				}
			};
			t.start();
			threads.add(t);
		}
		// All four threads wait on the latch, so their get calls start together while the first
		// load is still sleeping.
		start.countDown();
		for (Thread t : threads)
			t.join();
		assertEquals(1, cache.loads.get());
		for (List<String> v : got)
			assertSame(got.get(0), v);
	}

	@Test
	public void kvCacheReloadsAfterExpiryAndNeverCachesNull() throws Exception {
		Counting cache = new Counting(100, false);
		cache.get("k");
		cache.get("k");
		assertEquals(1, cache.loads.get());
		// Sleeping 150 ms outlasts the 100 ms lifetime, so the third get reloads and loads goes
		// from 1 to 2.
		Thread.sleep(150);
		cache.get("k");
		assertEquals(2, cache.loads.get());
		// "none" loads null every time: two lookups add two loads, 2 + 2 = 4, which shows null is
		// not stored.
		assertNull(cache.get("none"));
		assertNull(cache.get("none"));
		assertEquals(4, cache.loads.get());
	}

	@Test
	public void kvCacheHandsOutClonesWhenAsked() {
		Counting cache = new Counting(Long.MAX_VALUE, true);
		List<String> first = cache.get("k");
		List<String> second = cache.get("k");
		assertNotSame(first, second);
		assertEquals(first, second);
		assertEquals(1, cache.loads.get());
	}

	@Test
	public void kvCacheLoadsAgainAfterAFailedLoad() {
		KVCache<String, String> cache = new KVCache<String, String>() {
			int loads;

			@Override
			protected String load(String k) {
				if (loads++ == 0)
					throw new IllegalStateException("source down");
				return k;
			}
		};
		// The first load throws, and get returns null instead of propagating. The failure is not
		// cached, so the next get loads "k".
		assertNull(cache.get("k"));
		assertEquals("k", cache.get("k"));
	}

	static class Loading extends RegularLoadCache<String, String> {
		volatile boolean reload = true;
		final AtomicInteger loads = new AtomicInteger();

		Loading(String id) {
			super(id, 0);
		}

		@Override
		public boolean check() {
			return reload;
		}

		@Override
		public boolean load() {
			// Clearing the flag inside load means check stays false until the test sets it again,
			// so each set brings one more load.
			reload = false;
			cache.put("key", "v" + loads.incrementAndGet());
			return true;
		}
	}

	@Test(timeout = 30000)
	public void regularLoadCenterWaitsForFirstLoadAndReloadsOnCheck() throws Exception {
		Loading cache = new Loading("regular");
		RegularLoadCenter.addCache(cache);
		// v1 is expected straight after addCache, with no polling.
		assertEquals("v1", RegularLoadCenter.find("regular", "key"));
		assertNull(RegularLoadCenter.find("regular", "other", String.class));
		assertNull(RegularLoadCenter.find("unknown", "key"));
		cache.reload = true;
		// Polls until the background loading has called load a second time; the 30 s test timeout
		// bounds the wait.
		while (cache.loads.get() < 2)
			Thread.sleep(100);
		assertEquals("v2", RegularLoadCenter.find("regular", "key", String.class));
		RegularLoadCenter.removeCache("regular");
		assertNull(RegularLoadCenter.find("regular", "key"));
	}

	@Test(timeout = 30000)
	public void aFailingCacheDoesNotStopTheOthersLoading() throws Exception {
		// "failing" comes before "working" in the center's map
		RegularLoadCenter.addCache(new Loading("failing") {
			@Override
			public boolean check() {
				throw new IllegalStateException("check failed");
			}
		});
		RegularLoadCenter.addCache(new Loading("working"));
		try {
			assertEquals("v1", RegularLoadCenter.find("working", "key"));
		} finally {
			RegularLoadCenter.removeCache("failing");
			RegularLoadCenter.removeCache("working");
		}
	}
}
