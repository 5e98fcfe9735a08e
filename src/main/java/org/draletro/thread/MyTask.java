/*
 * Sample Task that sleeps five seconds and returns a fixed string; its close only prints a
 * message.
 */
package org.draletro.thread;

class MyTask implements Task<String> {

    @Override
    public void close() {
        System.out.println("task close.");
    }

    @Override
    public String call() throws Exception {
        Thread.sleep(5000);
        return "result";
    }

}
