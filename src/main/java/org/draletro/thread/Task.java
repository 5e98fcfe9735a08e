/*
 * Callable that also gets a close hook, run when its future is cancelled.
 */
package org.draletro.thread;

import java.util.concurrent.Callable;

public interface Task<V> extends Callable<V> {

    /**
     * 当任务取消时，调用此方法。 被调用的任务，可以视情况而定，选择中断，结束线程。也可以选择不理会，仍然完成任务。
     */
    void close();
}
