/*
 * Bounds concurrent connection use with a semaphore of maxConnections permits, and keeps returned
 * connections in a lock-free queue for reuse. getConnection takes a permit, then reuses a queued
 * ConnectionProxy or asks the factory for a new one. A queued proxy whose last hand-out is at
 * least invalid seconds old is closed and replaced. releaseConnection puts a still-open proxy back
 * on the queue and always returns the permit, so a hand-out that is never released keeps its
 * permit for good. A shutdown hook closes whatever is idle when the JVM exits.
 */
package org.draletro.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class SimpleConnectionPool {
    protected final int maxConnections;
    protected final int waitConnection;
    protected final int invalid;
    private final ConnectionFactory connectionFactory;
    /**
     * Permits count connections handed out, not connections open; idle queued connections hold no
     * permit.
     */
    private final Semaphore semaphore;
    /**
     * Holds idle connections only: a proxy leaves the queue while in use and is re-added on
     * release.
     */
    private final ConcurrentLinkedQueue<ConnectionProxy> connections = new ConcurrentLinkedQueue<ConnectionProxy>();

    /**
     * @param connectionFactory 创建Connection。
     * @param maxConnections 连接池的大小。
     * @param waitConnection 连接池中没有可用连接时，等待可用连接的超时时长，单位：s
     * @param invalid 连接失效时间。当可用连接的可用时间超过invalid时，丢弃该Connection。单位：s
     */
    public SimpleConnectionPool(ConnectionFactory connectionFactory, int maxConnections, int waitConnection, int invalid) {
        this.connectionFactory = connectionFactory;
        this.maxConnections = maxConnections;
        this.waitConnection = waitConnection;
        this.invalid = invalid;
        semaphore = new Semaphore(maxConnections);
        // Registered once per pool instance, so each pool closes its own idle connections at JVM
        // shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                closeIdleConnections();
            }
        });
    }

    /**
     * 关闭并移出所有可用连接；已交出的连接不受影响，归还后仍可再用。
     */
    public void closeIdleConnections() {
        ConnectionProxy connectionProxy;
        while ((connectionProxy = connections.poll()) != null) {
            connectionProxy.closeConnection();
        }
    }

    /**
     * 创建连接池，连接失效时间为无限大。即只要可用，不会丢弃。
     * 
     * @param connectionFactory 创建Connection。
     * @param maxConnections 连接池的大小。
     * @param waitConnection 连接池中没有可用连接时，等待可用连接的超时时长，单位：s
     */
    public SimpleConnectionPool(ConnectionFactory connectionFactory, int maxConnections, int waitConnection) {
        this(connectionFactory, maxConnections, waitConnection, Integer.MAX_VALUE);
    }

    /**
     * 创建连接池，连接失效时间为无限大。即只要可用，不会丢弃。 没有可用连接时，无限等待。
     * 
     * @param connectionFactory 创建Connection。
     * @param maxConnections 连接池的大小。
     */
    public SimpleConnectionPool(ConnectionFactory connectionFactory, int maxConnections) {
        // Integer.MAX_VALUE seconds is about 68 years, which in practice means waiting without
        // limit.
        this(connectionFactory, maxConnections, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * 连接池大小为10。没有可用连接时，无限等待。连接失效时间为无限大。即只要可用，不会丢弃。
     * 
     * @param connectionFactory 创建Connection。
     */
    public SimpleConnectionPool(ConnectionFactory connectionFactory) {
        this(connectionFactory, 10, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * 释放一个连接作为可用连接
     * @param connectionProxy 持有的连接
     */
    protected void releaseConnection(ConnectionProxy connectionProxy) {
        {
            try {
                // A proxy its user has closed is dropped instead of queued. The permit is released
                // either way, so the slot can go to a newly created connection.
                if (!connectionProxy.isClosed()) {
                    connections.add(connectionProxy);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            semaphore.release();
        }
    }

    /**
     * 获得一个可用的连接
     * @return 可用的连接，如果等待连接超时时，返回null。
     */
    public Connection getConnection()
    {
        ConnectionProxy connection = null;
        try {
            // Blocks for up to waitConnection seconds. On a timeout it returns null without
            // holding a permit.
            boolean isAcquired = semaphore.tryAcquire(waitConnection, TimeUnit.SECONDS);
            if(!isAcquired){
                return null;
            }
        
            // The queue is FIFO, so the connection returned longest ago is reused first.
            connection = connections.poll();
            if (connection == null) {
                Connection c = connectionFactory.createConnection();
                if (c == null) {
                    throw new RuntimeException("Can't create Connection.");
                }
                connection = new ConnectionProxy(c, this);
            } else {
                // Age is measured from lastUserTime, which this method sets at hand-out. With
                // invalid = 43200, the 12-hour default from JdbcConnectionUtil, a connection taken
                // 43,200,000 ms ago or more is closed and replaced. The long literal keeps invalid
                // * 1000 from overflowing when invalid is Integer.MAX_VALUE.
                if (System.currentTimeMillis() - connection.lastUserTime >= invalid * 1000L) {
                    connection.closeConnection();
                    Connection c = connectionFactory.createConnection();
                    if (c == null) {
                        throw new RuntimeException("Can't create Connection.");
                    }
                    connection = new ConnectionProxy(c, this);
                }
            }
            connection.lastUserTime = System.currentTimeMillis();
            connection.isUse = true;
            return connection;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }catch (Exception e) {
            e.printStackTrace();
            Connection c;
            try {
                c = connectionFactory.createConnection();
            } catch (RuntimeException e1) {
                // The second try failed too: the permit goes back as when it returns null.
                semaphore.release();
                throw e1;
            }
            if(c == null)
            {
                semaphore.release();
                throw new RuntimeException("Can't create Connection.");
            }
            return new ConnectionProxy(c, this);
        }
    }
}
