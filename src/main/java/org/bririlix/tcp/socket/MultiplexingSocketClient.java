/*
 * A bounded pool of client connections to one host and port. A semaphore with maxClient permits
 * limits how many SocketClient objects are out at once. getClient takes a permit and then reuses a
 * queued connection or opens a new one, and putClient requeues a still-open connection and always
 * releases a permit. Reads are submitted to a fixed pool of maxClient threads so that they can be
 * given a time limit. close drains and closes the queued connections and stops the thread pool,
 * and getClient calls made after that throw TcpException.
 */
package org.bririlix.tcp.socket;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bririlix.tcp.ReadWriteAble;
import org.bririlix.tcp.TcpException;

/**
 * 连接池模式
 */
public class MultiplexingSocketClient {

    /**
     * 内部客户端
     */
    private static class InnerClient extends AbsSocketClient implements Callable<ReadWriteAble> {

        /**
         * Set by SocketClient.read just before the client is submitted, so two threads must not
         * read through the same SocketClient at once.
         */
        private Class<? extends ReadWriteAble> readType;

        public InnerClient(String host, int port) {
            super(host, port);
        }

        public ReadWriteAble call() throws Exception {
            // Runs on a pool thread with no socket timeout; the caller's Future.get supplies any
            // time limit.
            return readData(readType);
        }

        public Class<? extends ReadWriteAble> getReadType() {
            return readType;
        }

        public void setReadType(Class<? extends ReadWriteAble> readType) {
            this.readType = readType;
        }
    }


    /**
     * Holds only idle connections; a borrowed one is out of the queue until putClient.
     */
    private final ConcurrentLinkedQueue<SocketClient> linkedList = new ConcurrentLinkedQueue<>();

    private final ExecutorService executorService;

    private final Semaphore semaphore;

    private final String host;
    private final int port;
    private final int clients;

    /**
     * Read outside the lock by getClient.
     */
    private volatile boolean isClose;

    private MultiplexingSocketClient(String host, int port, int maxClient) {
        this.host = host;
        this.port = port;
        if (maxClient <= 0) throw new TcpException("maxClient must > 0.");
        clients = maxClient;
        semaphore = new Semaphore(maxClient);
        // The thread count equals the permit count, so every borrowed client can have a read
        // running at the same time.
        executorService = Executors.newFixedThreadPool(maxClient);
    }

    public static MultiplexingSocketClient create(String host, int port, int maxClientCount) {
        return new MultiplexingSocketClient(host, port, maxClientCount);
    }

    /**
     * 初始化客户端连接池
     */
    public void init() {
        // Opens every connection up front. A failed connect throws TcpException and leaves the
        // earlier connections queued. Without init, getClient opens connections on demand.
        for (int i = 0; i < clients; ++i) {
            InnerClient innerClient = new InnerClient(host, port);
            innerClient.connect();
            SocketClient socketClient = new SocketClient(innerClient);
            linkedList.add(socketClient);
        }
    }

    /**
     * 关闭客户端连接池
     */
    public synchronized void close() {
        if (isClose) return;
        // Set under the lock before draining, so putClient, also synchronized, closes clients
        // handed back afterwards instead of requeuing them.
        isClose = true;
        SocketClient socketClient = linkedList.poll();
        while (socketClient != null) {
            socketClient.close();
            socketClient = linkedList.poll();
        }
        executorService.shutdownNow();
    }


    /**
     * 从连接池获取到客户端
     *
     * @param time 超时等待时间(秒)
     */
    public SocketClient getClient(long time) throws TimeoutException {
        if (isClose) throw new TcpException("The MultiplexingSocketClient is Close.");
        try {
            // With maxClient 3 and three clients out, a call with time 5 waits up to five seconds
            // for a putClient, then throws TimeoutException.
            boolean b = semaphore.tryAcquire(time, TimeUnit.SECONDS);
            if (!b) throw new TimeoutException();
            SocketClient client = linkedList.poll();
            // An empty queue, as before init or after closed connections were dropped, means a new
            // connection is opened under the permit just taken.
            if (client == null) {
                InnerClient innerClient = new InnerClient(host, port);
                innerClient.connect();
                client = new SocketClient(innerClient);
            }
            return client;
        } catch (InterruptedException e) {
            throw new TcpException(e);
        } catch (TcpException e) {
            // The permit was taken, but the new connection could not be opened.
            semaphore.release();
            throw e;
        }
    }


    /**
     * 从连接池获取到客户端
     */
    public SocketClient getClient() {
        if (isClose) throw new TcpException("The MultiplexingSocketClient is Close.");
        try {
            semaphore.acquire();
            SocketClient client = linkedList.poll();
            if (client == null) {
                InnerClient innerClient = new InnerClient(host, port);
                innerClient.connect();
                client = new SocketClient(innerClient);
            }
            return client;
        } catch (Exception e) {
            // Gives the permit back when connecting fails, so permits stay matched to borrowed
            // connections. An interrupted acquire took no permit.
            if (!(e instanceof InterruptedException)) semaphore.release();
            throw new TcpException(e);
        }
    }

    /**
     * 将客户端放回到连接池
     */
    public synchronized void putClient(SocketClient client) {
        if (isClose) {
            // Closed connections are dropped in both branches, so the queue only gains open ones.
            // The permit is released even for a null or dropped client, which lets a later
            // getClient open a replacement.
            if (client != null && client.isCanUsed())
                client.close();
        } else {
            if (client != null && client.isCanUsed())
                linkedList.add(client);
        }
        semaphore.release();
    }


    public class SocketClient {
        private final InnerClient innerClient;

        public SocketClient(InnerClient innerClient) {
            this.innerClient = innerClient;
        }

        public void send(ReadWriteAble readWriteAble) {
            innerClient.sendData(readWriteAble);
        }

        public void close() {
            innerClient.close();
        }

        public boolean isCanUsed() {
            return innerClient.isConnect();
        }

        public ReadWriteAble read(Class<? extends ReadWriteAble> c, long time) throws TimeoutException {
            try {
                innerClient.setReadType(c);
                // The inner client is itself the Callable, so the read runs on a pool thread while
                // this thread waits on the Future; a time of 0 or less waits without limit.
                Future<ReadWriteAble> ft = executorService.submit(innerClient);
                if (time > 0)
                    return ft.get(time, TimeUnit.SECONDS);
                return ft.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new TcpException(e);
            } catch (TimeoutException e) {
                e.printStackTrace();
                // The read still runs and would take the next frame, so the connection is closed
                // to end it; putClient then drops it. TimeoutException is rethrown as is. Other
                // failures are wrapped in TcpException.
                innerClient.close();
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new TcpException(e);
            }
        }

        public ReadWriteAble read(Class<? extends ReadWriteAble> c) {
            try {
                return read(c, 0);
            } catch (TimeoutException e) {
                //不会出现
                throw new TcpException(e);
            }
        }
    }
}
