/*
 * Exercises the task pool and the per-key lock registry. One test checks that cancelling a Task
 * submission runs its close hook while a plain Callable still finishes. The other checks that
 * StringKeySyn hands out one lock per key, counts acquisitions and drops the entry after the
 * matching number of releases.
 */
package org.draletro.thread;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadTest {

    @Test
    public void cancellingATaskClosesItAndCallablesRunAsUsual() throws Exception {
        // Two workers let the plain callable run while the sleeping task holds the other thread.
        ThreadTaskPools pools = new ThreadTaskPools(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        final CountDownLatch closed = new CountDownLatch(1);
        Future<String> task = pools.submit(new Task<String>() {
            public void close() {
                closed.countDown();
            }

            public String call() throws Exception {
                Thread.sleep(10000);
                return "late";
            }
        });
        Future<String> plain = pools.submit(new Callable<String>() {
            public String call() {
                return "done";
            }
        });
        assertEquals("done", plain.get(5, TimeUnit.SECONDS));
        assertTrue(task.cancel(true));
        // The latch is read right after cancel(true) returns, so the pool must call close before
        // cancel returns.
        assertEquals(0, closed.getCount());
        assertTrue(task.isCancelled());
        pools.shutdownNow();
    }

    @Test
    public void stringKeySynSharesLockWhileHeldAndRefusesExtraRelease() {
        StringKeySyn syn = new StringKeySyn();
        Object lock = syn.tryGetObjectLock("k");
        assertSame(lock, syn.tryGetObjectLock("k"));
        assertNotSame(lock, syn.tryGetObjectLock("other"));
        syn.releaseObjectLock("other");
        syn.releaseObjectLock("k");
        // "k" was acquired twice, so one release keeps its entry, while "other", acquired once, is
        // already removed.
        assertEquals(1, syn.concurrentHashMap.size());
        syn.releaseObjectLock("k");
        assertTrue(syn.concurrentHashMap.isEmpty());
        try {
            syn.releaseObjectLock("k");
            fail();
        } catch (RuntimeException e) {
        }
        // Once the entry is removed, the next request for the key gets a new lock object.
        assertNotSame(lock, syn.tryGetObjectLock("k"));
    }
}
