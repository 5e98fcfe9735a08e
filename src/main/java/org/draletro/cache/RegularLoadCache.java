/*
 * Base for caches that RegularLoadCenter's background thread refreshes. check says whether a
 * reload is due, load fills the shared map, and reLoad runs load and then opens the latch that
 * RegularLoadCenter.find waits on before its first read.
 */
package org.draletro.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 定时加载指定类型与数据
 * <p>
 * use RegularLoadCenter
 */
public abstract class RegularLoadCache<K, V> {

	protected final String cacheId;
	protected long expiredTime;
	protected final ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<K, V>();
	/**
	 * Starts at 1 so readers block until the first reLoad counts it down; later countDowns leave
	 * it at 0.
	 */
	private CountDownLatch countDownLatch = new CountDownLatch(1);

	public RegularLoadCache(String cacheId, long expiredTime) {
		this.cacheId = cacheId;
		this.expiredTime = expiredTime;
	}

	/**
	 * The latch opens whatever load returns, including false.
	 */
	public void reLoad() {
		load();
		countDownLatch.countDown();
	}

	/**
	 * @return true:需要进行重新加载
	 */
	public abstract boolean check();

	/**
	 * 加载数据 修改expiredTime
	 * 
	 * @return true 加载成功 false 加载失败
	 */
	public abstract boolean load();

	public String getCacheId() {
		return cacheId;
	}

	public ConcurrentHashMap<K, V> getCache() {
		return cache;
	}

	public CountDownLatch getCountDownLatch() {
		return countDownLatch;
	}

	public void setCountDownLatch(CountDownLatch countDownLatch) {
		this.countDownLatch = countDownLatch;
	}

	public long getExpiredTime() {
		return expiredTime;
	}

}
