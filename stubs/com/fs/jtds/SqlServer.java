/*
 * Stand-in for the shop's SQL Server: an H2 in-memory database in MSSQLServer mode with lower-case
 * names, its tables from stubs/schema.sql, served by H2's TCP server on this machine. See README.
 */
package com.fs.jtds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

public class SqlServer {
	private final Connection connection;
	private final Server server;

	/** Port 0 takes a free port. */
	public SqlServer(int port, String database, String user, String password) throws SQLException {
		connection = DriverManager.getConnection(
				"jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE", user, password);
		try (Statement statement = connection.createStatement()) {
			statement.execute("runscript from 'stubs/schema.sql' charset 'UTF-8'");
		}
		server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
	}

	public int getPort() {
		return server.getPort();
	}

	/** The server's own session, for the host's rows. */
	public Connection getConnection() {
		return connection;
	}

	public void stop() throws SQLException {
		server.stop();
		try (Statement statement = connection.createStatement()) {
			statement.execute("shutdown");
		}
	}
}
