/*
 * Holds one requested node as a global name plus a slash-joined subscript path.
 */
package us.syroria.caterpillar.model;

import com.google.common.base.Joiner;

import java.util.List;

public class NodeRequest {

	private final String global;
	private final String globalNodePath;
	private final String requestPath;

	/**
	 * For pieces [G, a, b] this gives global G, node path a/b and request path G/a/b. An empty
	 * list throws on get(0).
	 */
	public NodeRequest(List<String> requestPathPieces) {
		global = requestPathPieces.get(0);
		globalNodePath = Joiner.on("/").join(requestPathPieces.subList(1, requestPathPieces.size()));
		requestPath = Joiner.on("/").join(requestPathPieces);
	}

	/**
	 * Here the request path is only the node path, without the global.
	 */
	public NodeRequest(String global, String nodePath) {
		this.global = global;
		this.globalNodePath = nodePath;
		this.requestPath = nodePath;
	}

	/**
	 * @return the global
	 */
	public String getGlobal() {
		return global;
	}

	/**
	 * @return the globalNodePath
	 */
	public String getGlobalNodePath() {
		return globalNodePath;
	}

	/**
	 * @return the requestPath
	 */
	public String getRequestPath() {
		return requestPath;
	}

}
