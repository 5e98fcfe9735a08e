/*
 * A TCP server that accepts connections on one background thread and runs a new handler instance
 * for each connection on a fixed-size pool. startAndProcess opens the server socket and the pool,
 * then starts the accept loop. Each accepted socket and its handler are wrapped in a ProcessWork,
 * which links the handler to the socket and calls its process method on a pool thread. close stops
 * the loop by interrupting the thread and closing the server socket, then shuts the pool down and
 * waits for the accept thread to end.
 */
package org.bririlix.tcp.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bririlix.tcp.TcpException;
import org.bririlix.tcp.TcpInterface;

public abstract class AbsSocketServer implements TcpInterface {

    private final int port; //服务器启动端口

    private Thread serverThread; //服务器启动线程

    private ServerSocket serverSocket; //服务器套接字

    private ExecutorService executorService; //服务器业务线程池

    /**
     * At most this many handlers run at once; further connections wait in the pool's queue until a
     * thread is free.
     */
    private final int processThreads; //处理业务的线程数

    public AbsSocketServer(int port, int processThreads) {
        this.port = port;
        this.processThreads = processThreads;
    }

    public AbsSocketServer(int port) {
        // Ten handler threads by default.
        this(port, 10);
    }

    /**
     * 关闭连接
     */
    public synchronized void close() {
        if (serverThread != null && serverThread.isAlive()) {
            // The interrupt comes first, so when closing the server socket makes the blocked
            // accept fail, the loop sees the flag and exits instead of calling accept again.
            serverThread.interrupt();
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // shutdownNow interrupts running handlers and drops queued ones without running them.
            executorService.shutdownNow();
            try {
                // Waits for the accept thread to leave its loop before close returns.
                serverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 服务器开始启动,进行等待client
     *
     * @param c 业务处理线程类
     */
    public synchronized void startAndProcess(final Class<? extends AbsSocketProcess> c) {
        try {
            // Both resources are created before the thread starts, so a port that cannot be bound
            // fails here with TcpException and no accept thread is started.
            serverSocket = new ServerSocket(port);
            executorService = Executors.newFixedThreadPool(processThreads);
        } catch (IOException e1) {
            throw new TcpException(e1);
        }
        serverThread = new Thread() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    Socket socket = null;
                    try {
                        socket = serverSocket.accept();
                        // A fresh handler per connection, built from the no-arg constructor. Any
                        // failure here is printed, the connection is closed, and the loop goes on
                        // to the next accept.
                        AbsSocketProcess absSocketProcess = c.newInstance();
                        ProcessWork processWork = new ProcessWork(socket, absSocketProcess);
                        executorService.execute(processWork);
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeUnhandled(socket);
                    }
                }
            }
        };
        serverThread.start();
    }

    /**
     * 服务器开始启动,进行等待client
     *
     * @param c    业务处理线程类
     * @param args 业务处理线程类构造函数参数
     */
    public synchronized void startAndProcess(final Class<? extends AbsSocketProcess> c, final Object args) {
        try {
            serverSocket = new ServerSocket(port);
            executorService = Executors.newFixedThreadPool(processThreads);
        } catch (IOException e1) {
            throw new TcpException(e1);
        }
        serverThread = new Thread() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    Socket socket = null;
                    try {
                        socket = serverSocket.accept();
                        // The constructor is found by the superclass of args' runtime class: if
                        // args is a B and B extends A, the handler needs a public constructor
                        // taking A. The same args object goes to every handler.
                        AbsSocketProcess absSocketProcess = c.getConstructor(args.getClass().getSuperclass()).newInstance(args);
                        ProcessWork processWork = new ProcessWork(socket, absSocketProcess);
                        executorService.execute(processWork);
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeUnhandled(socket);
                    }
                }
            }
        };
        serverThread.start();
    }

    /**
     * Closes an accepted connection that no handler took; null when accept itself failed.
     */
    private static void closeUnhandled(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 业务处理线程
     */
    public static class ProcessWork implements Runnable {

        private final Socket socket;
        private final AbsSocketProcess absSocketProcess;

        public ProcessWork(Socket socket, AbsSocketProcess absSocketProcess) {
            this.socket = socket;
            this.absSocketProcess = absSocketProcess;
            // Gives the handler its back-reference before the pool can run it, so the helpers
            // called inside process find this socket.
            this.absSocketProcess.setProcessWork(this);
        }

        public void run() {
            // Does not close the socket when process returns.
            absSocketProcess.process();
        }

        public Socket getSocket() {
            return socket;
        }

    }

}
