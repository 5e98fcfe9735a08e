/*
 * Loads values lazily per key through the subclass's load method and caches them. Each key's load
 * is wrapped in a FutureTask held in a concurrent map, so concurrent callers for the same key
 * share one load. get drops entries that are older than expired, null or failed, so the next call
 * loads again. When isClone is set, get hands out results through clone.
 */
package org.draletro.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

/**
 * 线程安全的缓存类
 *         初始加载调用load，超时重新加载
 */
public abstract class KVCache<K, V> {
	
	/**
	 * Shows that putIfAbsent keeps the first value: it prints 1 (the existing value), then 1.
	 */
	public static void main(String[] args) {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		map.put("1", "1");
		System.out.println(map.putIfAbsent("1", "2"));
		System.out.println(map.get("1"));
	}
	
	private ConcurrentHashMap<K, FutureTask<VVO<V>>> caches = new ConcurrentHashMap<K, FutureTask<VVO<V>>>();
	private final long expired;
	private final boolean isClone;

	/*
	 * t 为超时时间 为0关闭缓存 isClone:是否要调用克隆方法
	 */
	public KVCache(long t, boolean isClone) {
		this.expired = t;
		this.isClone = isClone;
	}

	public KVCache(long t) {
		this.expired = t;
		this.isClone = false;
	}

	public KVCache(boolean isClone) {
		this.expired = Long.MAX_VALUE;
		this.isClone = isClone;
	}

	public KVCache() {
		this.expired = Long.MAX_VALUE;
		this.isClone = false;
	}

	public V get(final K k) {
		FutureTask<VVO<V>> ft = caches.get(k);
		if (ft != null) {
			try {
				VVO<V> vvo = ft.get();
				// Age is in milliseconds. For example, a value loaded at 1000 and read at 1500
				// with expired 300 gives 500 > 300, so it is reloaded. The no-time constructors
				// use Long.MAX_VALUE, so their entries never expire.
				if (System.currentTimeMillis() - vvo.time > expired) {
					caches.remove(k);
					ft = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (ft == null) {
			ft = new FutureTask<VVO<V>>(new Callable<VVO<V>>() {
				public VVO<V> call() throws Exception {
					V v = load(k);
					if (v != null) {
						return new VVO<V>(v, System.currentTimeMillis());
					}
					return null;
				}
			});
			// putIfAbsent picks one winner: only the thread whose task was stored runs it, and the
			// others block on the stored task's get.
			FutureTask<VVO<V>> oldFt = caches.putIfAbsent(k, ft);
			if (oldFt == null) {
				// run executes load in the calling thread, and its result or exception is kept in
				// the task.
				ft.run();
			} else {
				ft = oldFt;
			}
		}
		try {
			VVO<V> vvo = ft.get();
			// A null from load is not cached, so every get for that key calls load again.
			if (vvo == null) {
				caches.remove(k);
				return null;
			}
			if (isClone) {
				return clone(vvo.v);
			} else {
				return vvo.v;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed load is not kept either, so the next get loads again.
			caches.remove(k, ft);
		}
		return null;
	}

	protected abstract V load(final K k);

	/**
	 * Returns the same instance by default; subclasses that want callers to get copies override
	 * this and pass isClone true.
	 */
	protected V clone(V v) {
		return v;
	}

	/**
	 * Pairs a value with the millisecond time it was loaded; equals and hashCode look only at v.
	 */
	private static class VVO<V> {
		private final V v;
		private final long time;

		public VVO(V v, long time) {
			this.v = v;
			this.time = time;
		}

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((v == null) ? 0 : v.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			VVO<V> other = (VVO<V>) obj;
			if (v == null) {
				if (other.v != null)
					return false;
			} else if (!v.equals(other.v))
				return false;
			return true;
		}
	}
}
