/*
 * Thread pool that lets Task callables react to cancellation. newTaskFor wraps each Task in a
 * FutureCloseTask, whose cancel first calls the task's close and then the normal FutureTask
 * cancel. Other callables get the standard future.
 */
package org.draletro.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadTaskPools extends ThreadPoolExecutor
{
    public ThreadTaskPools(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }


    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
    {
        // submit and invokeAll build their futures through this method; execute(Runnable) does
        // not.
        if(callable instanceof Task)
            return new FutureCloseTask<T>((Task<T>) callable);
        return super.newTaskFor(callable);
    }


    private static class FutureCloseTask<V> extends FutureTask<V>
    {
        private final Task<V> task;

        public FutureCloseTask(Task<V> task)
        {
            super(task);
            this.task = task;
        }
        
        @Override
        public boolean cancel(boolean mayInterruptIfRunning){
            // close runs on every cancel call, even after the task has finished. Anything it
            // throws is ignored, and the return in finally always gives the FutureTask result.
            try{
                task.close();
            }catch (Exception e) {
            }finally
            {
                return super.cancel(mayInterruptIfRunning);
            }
        }
        
    }
}
