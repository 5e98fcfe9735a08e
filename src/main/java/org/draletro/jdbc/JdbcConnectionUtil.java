/*
 * Holds one process-wide connection pool, configured from properties read when the class loads,
 * and offers null-tolerant helpers that close JDBC resources. The static initializer logs the
 * settings with the password masked, loads the driver class, and then builds the pool with a
 * factory that opens connections through DriverManager. Callers get connections from getConnection
 * and hand them back through the close helpers. close() with no arguments shuts only the idle
 * connections.
 */
package org.draletro.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.draletro.file.InterfacePropertyUtil;
import org.draletro.log.Log;

public final class JdbcConnectionUtil {

    /**
     * Each setting is read once during class initialization, and a missing property falls back to
     * the default shown. Later property changes are not seen by these final fields.
     */
    private static final String url = InterfacePropertyUtil.getStringProperty("jdbc_url", "jdbc:mysql://db.example:3306/after?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8");
    private static final String user = InterfacePropertyUtil.getStringProperty("jdbc_name", "root");
    private static final String pw = InterfacePropertyUtil.getStringProperty("jdbc_password", "changeme");

    // 连接池大小
    private static final int maxConnection = InterfacePropertyUtil.getIntProperty("connection_count", 10);
    // 连接满时等待连接的超时时长，单位：s
    private static final int maxWait = InterfacePropertyUtil.getIntProperty("connection_wait", 10);
    // 连接失效时间，默认12小时，单位：s
    private static final int connectionInvalidTime = InterfacePropertyUtil.getIntProperty("connection_invalid_time", 12 * 60 * 60);

    /**
     * Built once in the static block below and shared by every getConnection call.
     */
    private static final SimpleConnectionPool connectionPool;

    static {
        try {
            String jdbc_driver = InterfacePropertyUtil.getStringProperty("jdbc_driver", "org.gjt.mm.mysql.Driver");
            Log.msg("Connection param:url[" + url + "] user[" + user + "] pw[******] jdbc_driver[" + jdbc_driver + "]");
            Log.msg("maxConnection:" + maxConnection + ",maxWait:" + maxWait + ",connectionInvalidTime:" + connectionInvalidTime);
            // A missing driver class is only logged, so pool construction still goes ahead.
            Class.forName(jdbc_driver);
        } catch (ClassNotFoundException e) {
            Log.err(e);
        }
        // The factory turns each SQLException into a null return, which the pool's getConnection
        // then reports as a RuntimeException.
        connectionPool = new SimpleConnectionPool(new ConnectionFactory() {

            @Override
            public Connection createConnection() {
                try {
                    Connection connection = DriverManager.getConnection(url, user, pw);
                    Log.msg("create connection to " + connection);
                    return connection;
                } catch (SQLException e) {
                    Log.err(e);
                }
                return null;
            }
        }, maxConnection, maxWait, connectionInvalidTime);
    }

    /**
     * 从池中获得一个可用连接。不再需要连接时必须调用Connection.close()，池会自动回收该连接。
     * 
     * @return 可用连接
     */
    public static Connection getConnection() {
        // Returns null when no permit frees up within maxWait seconds, as
        // SimpleConnectionPool.getConnection does.
        return connectionPool.getConnection();
    }

    /**
     * @param resultSet 可为空
     * @param statement 可为空
     * @param connection 可为空
     */
    public static void close(ResultSet resultSet, Statement statement, Connection connection) {
        // Nested finally blocks make each later close run even if an earlier one throws. Resources
        // close in the order result set, statement, connection, and failures are logged, not
        // rethrown.
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (Exception e) {
            Log.err(e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                Log.err(e);
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        Log.err(e);
                    }
                }
            }
        }

    }

    /**
     * @param resultSet 可为空
     */
    public static void close(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            Log.err(e);
        }

    }

    /**
     * @param statement 可为空
     */
    public static void close(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            Log.err(e);
        }
    }

    /**
     * @param connection 可为空
     */
    public static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                Log.err(e);
            }
        }
    }

    /**
     * 关闭连接池中的可用连接
     */
    public static void close() {
        // Connections already handed out stay open; only those waiting in the pool's queue are
        // closed.
        connectionPool.closeIdleConnections();
    }

}
