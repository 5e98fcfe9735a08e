/*
 * Example RegularLoadCache whose check is true only while expiredTime is 0, so the center's thread
 * loads it once, after a 10-second sleep, filling keys 1 and 2.
 */
package org.draletro.cache;

public class Test extends RegularLoadCache<String, String> {

	public Test(String cacheId, long expiredTime) {
		super(cacheId, expiredTime);
	}

	@Override
	public boolean check() {
		if (this.expiredTime == 0)
			return true;
		return false;
	}

	@Override
	public boolean load() {
		try {
			Thread.sleep(10 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cache.put("1", "1");
		cache.put("2", "2");
		// A nonzero expiredTime makes check false from then on, so no further reloads happen.
		this.expiredTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Prints 1 after waiting for the first load, then null for the unknown cache test1, then null
	 * for the missing key 3.
	 */
	public static void main(String[] args) {
		RegularLoadCenter.addCache(new Test("test", 0));
		String value = RegularLoadCenter.find("test", "1", String.class);
		System.out.println(value);
		value = RegularLoadCenter.find("test1", "2", String.class);
		System.out.println(value);
		value = RegularLoadCenter.find("test", "3", String.class);
		System.out.println(value);
	}
}
