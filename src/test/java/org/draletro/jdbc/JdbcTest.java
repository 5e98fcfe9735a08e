/*
 * Runs JdbcConnectionUtil and SimpleConnectionPool against a real database whose URL, user and
 * password come from interface.properties; the query uses DATABASE(), so the server must support
 * that function. One test checks the shared connection utility: it runs a query, closes the result
 * set and statement, reuses the same connection until the no-argument close, then gets a fresh
 * one. The pool tests use a factory over DriverManager. They check the limit on lent connections,
 * and that a double close releases once. They also check that an idle connection is closed and
 * replaced, and that a factory returning null or throwing is refused without losing a permit.
 */
package org.draletro.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.draletro.file.InterfacePropertyUtil;
import org.junit.Test;

public class JdbcTest {

    /**
     * Read once when the class loads; it is null when jdbc_url is missing.
     */
    static final String URL = InterfacePropertyUtil.getStringProperty("jdbc_url", null);

    static final ConnectionFactory FACTORY = new ConnectionFactory() {
        @Override
        public Connection createConnection() {
            try {
                return DriverManager.getConnection(URL, InterfacePropertyUtil.getStringProperty("jdbc_name", null),
                        InterfacePropertyUtil.getStringProperty("jdbc_password", null));
            } catch (SQLException e) {
                // createConnection declares no checked exceptions, so the SQLException is wrapped.
                throw new IllegalStateException(e);
            }
        }
    };

    @Test
    public void jdbcConnectionUtilQueriesReusesAndCloses() throws Exception {
        Connection connection = JdbcConnectionUtil.getConnection();
        PreparedStatement statement = connection.prepareStatement("SELECT DATABASE(), ?");
        statement.setInt(1, 7);
        ResultSet resultSet = statement.executeQuery();
        assertTrue(resultSet.next());
        // The database name from DATABASE() must appear in the URL between a slash and a question
        // mark.
        assertTrue(URL.contains("/" + resultSet.getString(1) + "?"));
        assertEquals(7, resultSet.getInt(2));
        // Closes the result set, then the statement, then the connection. The connection is still
        // handed out again afterwards, as assertSame shows.
        JdbcConnectionUtil.close(resultSet, statement, connection);
        assertTrue(resultSet.isClosed());
        assertTrue(statement.isClosed());

        Connection again = JdbcConnectionUtil.getConnection();
        assertSame(connection, again);
        JdbcConnectionUtil.close(again);
        // The no-argument close actually closes the shared connection, so the next getConnection
        // opens a new one.
        JdbcConnectionUtil.close();
        assertTrue(again.isClosed());
        Connection fresh = JdbcConnectionUtil.getConnection();
        assertNotSame(again, fresh);
        assertFalse(fresh.isClosed());
        JdbcConnectionUtil.close(fresh);
    }

    @Test
    public void poolHandsOutAtMostMaxConnections() throws Exception {
        SimpleConnectionPool pool = new SimpleConnectionPool(FACTORY, 2, 1);
        Connection first = pool.getConnection();
        Connection second = pool.getConnection();
        long start = System.currentTimeMillis();
        // With these settings two connections are out, so the third request returns null, and only
        // after about a second, as the 900 ms check shows.
        assertNull(pool.getConnection());
        assertTrue(System.currentTimeMillis() - start >= 900);
        second.close();
        // The second close is ignored, so the pool holds the connection once and hands back that
        // same proxy.
        second.close();
        assertSame(second, pool.getConnection());
        // first is still out and second was taken again, so no connection is free.
        assertNull(pool.getConnection());
        first.close();
        pool.closeIdleConnections();
    }

    @Test
    public void idleConnectionPastInvalidIsReplaced() throws Exception {
        SimpleConnectionPool pool = new SimpleConnectionPool(FACTORY, 1, 1, 1);
        Connection first = pool.getConnection();
        first.close();
        // After 1100 ms idle with these settings, the returned connection is closed and a new
        // proxy is handed out in its place.
        Thread.sleep(1100);
        Connection second = pool.getConnection();
        assertNotSame(first, second);
        assertTrue(first.isClosed());
        assertFalse(second.isClosed());
        second.close();
        pool.closeIdleConnections();
    }

    @Test
    public void failingFactoryIsRefusedAndGivesThePermitBack() {
        ConnectionFactory returnsNull = new ConnectionFactory() {
            @Override
            public Connection createConnection() {
                return null;
            }
        };
        ConnectionFactory throwing = new ConnectionFactory() {
            @Override
            public Connection createConnection() {
                throw new IllegalStateException("database down");
            }
        };
        for (ConnectionFactory factory : new ConnectionFactory[] { returnsNull, throwing }) {
            SimpleConnectionPool pool = new SimpleConnectionPool(factory, 1, 1);
            // the second try gets the permit back from the first, so it is refused too, not timed out
            for (int i = 0; i < 2; i++) {
                try {
                    pool.getConnection();
                    fail();
                } catch (RuntimeException e) {
                    // A null from the factory turns into the pool's own message, while the
                    // factory's exception reaches the caller with its message intact.
                    assertEquals(factory == throwing ? "database down" : "Can't create Connection.", e.getMessage());
                }
            }
        }
    }
}
