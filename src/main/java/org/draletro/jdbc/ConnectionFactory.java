/*
 * Abstract source that the pool calls for each new JDBC connection it opens.
 */
package org.draletro.jdbc;

import java.sql.Connection;

/**
 * 创建Connection，如果失败，返回null。
 */
public abstract class ConnectionFactory {

    public abstract Connection createConnection();
}
