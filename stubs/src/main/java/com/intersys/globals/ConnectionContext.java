/*
 * Stand-in for the InterSystems Globals Java API, written for this project so that it builds and
 * runs without a Cache server. Only the members that the project calls; see the README.
 */
package com.intersys.globals;

/**
 * Hands each thread its connection, as the API does.
 */
public class ConnectionContext {

	private static final ThreadLocal<Connection> CONNECTIONS = ThreadLocal.withInitial(Connection::new);

	/**
	 * The in-memory store has no connection options to tune; the call is accepted and ignored.
	 */
	public static void setOption(int option, int value) {
	}

	public static Connection getConnection() {
		return CONNECTIONS.get();
	}

}
