/*
 * Stand-in for the InterSystems Globals Java API, written for this project so that it builds and
 * runs without a Cache server. Only the members that the project calls; see the README.
 */
package com.intersys.globals;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A connection to a namespace of the in-memory store. Any username and password are accepted; a
 * namespace that is not a valid name is refused, as the server refuses one that it does not hold.
 * {@link #callFunction} runs the stand-in routine ZZECHO in place of the server's M routines.
 */
public class Connection {

	private String namespace;

	public boolean isConnected() {
		return namespace != null;
	}

	public String getNamespace() {
		return namespace;
	}

	public void connect(String namespace, String username, String password) {
		if (!namespace.matches("%?[A-Za-z][A-Za-z0-9_-]*")) {
			throw new IllegalArgumentException("<NAMESPACE> " + namespace);
		}
		this.namespace = namespace;
	}

	public NodeReference createNodeReference(String globalName) {
		return new NodeReference(namespace, globalName);
	}

	/**
	 * Runs {@code functionName^routineName} with the given arguments. ZZECHO has two functions:
	 * COPY(sessionId, user) merges ^XTMP(sessionId,"input") into ^XTMP(sessionId,"output"), sets
	 * ^XTMP(sessionId,"output","user") to user and returns 1; JOIN(a, b, ...) returns its arguments
	 * joined with "^". Anything else fails, as an unknown routine or label does on the server.
	 */
	public Object callFunction(String functionName, String routineName, Object... args) {
		String entry = functionName + "^" + routineName;
		if (!"ZZECHO".equals(routineName)) {
			throw new IllegalArgumentException("<NOROUTINE> " + entry);
		}
		switch (functionName) {
		case "COPY":
			NodeReference input = createNodeReference("XTMP");
			input.appendSubscript(String.valueOf(args[0]));
			input.appendSubscript("input");
			NodeReference output = createNodeReference("XTMP");
			output.appendSubscript(String.valueOf(args[0]));
			output.appendSubscript("output");
			output.merge(input);
			output.set(String.valueOf(args[1]), "user");
			return 1;
		case "JOIN":
			return Arrays.stream(args).map(String::valueOf).collect(Collectors.joining("^"));
		default:
			throw new IllegalArgumentException("<NOLINE> " + entry);
		}
	}

	public void close() {
		namespace = null;
	}

}
