/*
 * Hands out one shared lock object per string key. Entries are reference-counted, so a key stays
 * in the map only while some caller holds it. tryGetObjectLock finds or atomically inserts the
 * entry and counts the caller in. releaseObjectLock counts the caller out, and the last release
 * marks the entry unusable and removes it. Callers synchronize on the returned object themselves.
 */
package org.draletro.thread;

import java.util.concurrent.ConcurrentHashMap;

public class StringKeySyn {
    final ConcurrentHashMap<String, ValueSyn> concurrentHashMap = new ConcurrentHashMap<String, ValueSyn>();

    private class ValueSyn {
        public final String key;
        public final Object object = new Object();
        private int count = 0;
        private boolean isCanUse = true;

        public ValueSyn(String key) {
            this.key = key;
        }

        public synchronized boolean incrementAndCheckCount() {
            if (!isCanUse) {
                return isCanUse;
            }
            count++;
            return isCanUse;
        }

        public synchronized boolean decrementAndCheckCount() {
            count--;
            if (count == 0) {
                isCanUse = false;
                concurrentHashMap.remove(key);
            }
            return isCanUse;
        }
    }

    /**
     * 获得key对应的锁对象。如果该锁对象已失效，重新获取。<br>
     * 使用完后必须调用releaseObjectLock释放。 <code>
      Object obj = tryGetObjectLock(key);
      try{
        ....etc.
      }finally{
         releaseObjectLock(key);
      }
     * </code>
     * 
     * @param key
     * @return 锁对象Object
     */
    public Object tryGetObjectLock(String key) {
        ValueSyn valueSyn = concurrentHashMap.get(key);
        if (valueSyn == null) {
            valueSyn = new ValueSyn(key);
            ValueSyn oldSyn = concurrentHashMap.putIfAbsent(key, valueSyn);
            if (oldSyn != null) {
                valueSyn = oldSyn;
            }
        }
        // False means a last release retired this entry after the lookup. The retry fetches or
        // creates the current entry, so callers holding a key at the same time share one object.
        if (valueSyn.incrementAndCheckCount() == false) {
            return tryGetObjectLock(key);
        }
        return valueSyn.object;
    }

    public void releaseObjectLock(String key) {
        ValueSyn valueSyn = concurrentHashMap.get(key);
        if (valueSyn == null) {
            // Releasing a key with no live entry, such as an extra release, throws.
            throw new RuntimeException();
        }
        valueSyn.decrementAndCheckCount();
    }
}
