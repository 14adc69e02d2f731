/*
 * Reads and writes Cache global nodes addressed by a global name and a slash-separated subscript
 * path, converting between node subtrees and JSON with the injected transformers. Each public
 * method opens a connection for the namespace and builds a node reference by appending each
 * non-empty trimmed path segment as a subscript. It closes the reference and then the connection
 * in finally blocks. Write methods wrap failures in GlobalsException, while list and read report
 * failures as error JSON in the returned values. create kills the node before writing.
 */
package us.syroria.caterpillar.service.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.intersys.globals.Connection;
import com.intersys.globals.NodeReference;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Alternative;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.syroria.caterpillar.exception.ExceptionUtil;
import us.syroria.caterpillar.exception.GlobalsException;
import us.syroria.caterpillar.model.NodeRequest;
import us.syroria.caterpillar.service.INodeService;
import us.syroria.caterpillar.transformer.cache.JsonNode2NodeTransformer;
import us.syroria.caterpillar.transformer.cache.Node2JsonNodeTransformer;

@Alternative
@ApplicationScoped
public class NodeService implements INodeService {

	@Inject
	private ConnectionService connectionService;
	private final JsonNodeFactory jsonFactory;
	@Inject
	private JsonNode2NodeTransformer jsonNodeTransformer;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Inject
	private Node2JsonNodeTransformer nodeTransformer;

	/**
	 * Constructor.
	 */
	public NodeService() {
		jsonFactory = JsonNodeFactory.instance;
	}

	/**
	 * @see us.syroria.caterpillar.service.INodeService#create(java.security.Principal,
	 *      java.lang.String, java.lang.String, java.lang.String,
	 *      com.fasterxml.jackson.databind.JsonNode)
	 */
	@Override
	public void create(Principal principal, String namespace, String global, String nodePath, JsonNode json) throws GlobalsException {
		Connection conn = null;
		try {
			conn = connectionService.createConnection(namespace);
			// Killing first stops keys absent from the new JSON from surviving from an earlier
			// value. A missing node is not an error here, unlike in delete.
			killNode(conn, global, nodePath);
			NodeReference node = null;
			try {
				node = conn.createNodeReference(global);
				// For example " a / b//c/" gives subscripts a, b, c. Blank segments are dropped,
				// so an empty path addresses the global itself.
				List<String> subscripts = Splitter.on("/").trimResults().splitToList(nodePath);
				for (String subscript : subscripts) {
					if (!subscript.isEmpty()) {
						node.appendSubscript(subscript);
					}
				}
				jsonNodeTransformer.apply(node, json);
			} finally {
				if (node != null) {
					node.close();
				}
			}
		} catch (Exception e) {
			logger.error("Exception", e);
			// The message is a fixed word, so callers get the detail only from the cause.
			throw new GlobalsException("Error", e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * @see us.syroria.caterpillar.service.INodeService#delete(java.security.Principal,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void delete(Principal principal, String namespace, String global, String nodePath) throws GlobalsException {
		Connection conn = null;
		boolean exists = false;
		try {
			conn = connectionService.createConnection(namespace);
			exists = killNode(conn, global, nodePath);
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new GlobalsException("Error", e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		// Checked after the finally block has closed the connection. A node with neither a value
		// nor subnodes counts as missing.
		if (!exists) {
			String msg = String.format("Node ^%s(%s, does not exist.", global, nodePath);
			throw new GlobalsException(msg);
		}
	}

	/**
	 * Kills the node and any subnodes. Returns true if the node existed before
	 * killing.
	 *
	 * @param conn
	 * @param global
	 * @param nodePath
	 * @return
	 */
	private boolean killNode(Connection conn, String global, String nodePath) {
		boolean result = false;
		NodeReference node = null;
		try {
			node = conn.createNodeReference(global);
			List<String> subscripts = Splitter.on("/").trimResults().splitToList(nodePath);
			for (String subscript : subscripts) {
				if (!subscript.isEmpty()) {
					node.appendSubscript(subscript);
				}
			}
			if (nodeExists(node)) {
				node.kill();
				result = true;
			}
		} finally {
			if (node != null) {
				node.close();
			}
		}
		return result;
	}

	/**
	 * @see us.syroria.caterpillar.service.INodeService#list(java.security.Principal,
	 *      java.lang.String, java.util.List)
	 */
	@Override
	public Map<NodeRequest, JsonNode> list(Principal principal, String namespace, List<NodeRequest> nodes) {
		// NodeRequest does not override equals or hashCode, so keys compare by identity and two
		// equal requests each keep their own entry.
		Map<NodeRequest, JsonNode> result = new HashMap<>();
		Connection conn = null;
		try {
			conn = connectionService.createConnection(namespace);
			for (NodeRequest node : nodes) {
				JsonNode value = null;
				// A failure on one node becomes that node's error entry, and the loop goes on with
				// the rest.
				try {
					value = retrieve(conn, node.getGlobal(), node.getGlobalNodePath());
				} catch (Exception e) {
					value = ExceptionUtil.buildErrorAsJsonNode("-1", e.getMessage());
					logger.error("Exception", e);
				}
				result.put(node, value);
			}
		} catch (Exception e) {
			// A connection failure is reported as one entry keyed by a synthetic request with
			// global Exception and path Fatal.
			result.put(new NodeRequest("Exception", "Fatal"), ExceptionUtil.buildErrorAsJsonNode("-1", e.getMessage()));
			logger.error("Exception", e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return result;
	}

	/**
	 * True when the node holds a value or has subnodes, so a subtree whose root has no value still
	 * counts as present.
	 */
	private boolean nodeExists(NodeReference node) {
		return node.exists() || node.hasSubnodes();
	}

	/**
	 * @see us.syroria.caterpillar.service.INodeService#read(java.security.Principal,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public JsonNode read(Principal principal, String namespace, String global, String nodePath) {
		// Wrapping the global and path as a NodeRequest lets read share list's connection handling
		// and error reporting.
		NodeRequest nodeRequest = new NodeRequest(global, nodePath);
		Map<NodeRequest, JsonNode> jsonNodes = list(principal, namespace, Collections.singletonList(nodeRequest));
		// The one entry is the node's, or list's own error entry when the connection fails.
		return Iterables.getOnlyElement(jsonNodes.values());
	}

	/**
	 * Reads a node as JSON. A path ending in ?piece=N returns only the N-th ^-separated field of
	 * the node's value, counted from 1.
	 */
	private JsonNode retrieve(Connection conn, String global, String nodePath) {
		JsonNode result = null;
		Integer piece = null;
		// Takes the text after the first ?piece= marker. Only an all-digit value is used, so
		// ?piece=x or a missing marker leaves piece null.
		String pstr = Iterables.get(Splitter.on("?piece=").split(nodePath), 1, null);
		if (pstr != null && pstr.matches("[0-9]+")) {
			piece = Ints.tryParse(pstr);
		}
		// Strips the marker and everything after it before the path is split into subscripts.
		String strNodePath = nodePath.replaceAll("\\?piece=.*", "");
		List<String> subscripts = Splitter.on("/").trimResults().splitToList(strNodePath);
		if (subscripts.size() > 0) {
			NodeReference node = null;
			try {
				node = conn.createNodeReference(global);
				for (String subscript : subscripts) {
					if (!subscript.isEmpty()) {
						node.appendSubscript(subscript);
					}
				}
				result = nodeTransformer.apply(node);
				// For example, value "A^B^C" with piece=2 gives {"_value":"B"}, and piece=5 gives
				// a null _value. The piece result keeps only _value. Piece 0, or a missing or
				// non-scalar value, leaves the full result.
				if (piece != null && piece > 0) {
					JsonNode valnode = result.path("_value");
					if (!valnode.isMissingNode() && !valnode.isNull() && valnode.isValueNode()) {
						String val = valnode.asText();
						Iterable<String> it = Splitter.on("^").split(val);
						ObjectNode newres = jsonFactory.objectNode();
						newres.put("_value", Iterables.get(it, piece - 1, null));
						result = newres;
					}
				}
			} finally {
				if (node != null) {
					node.close();
				}
			}
		}
		return result;
	}

	/**
	 * @see us.syroria.caterpillar.service.INodeService#update(java.security.Principal,
	 *      java.lang.String, java.lang.String, java.lang.String,
	 *      com.fasterxml.jackson.databind.JsonNode)
	 */
	@Override
	public void update(Principal principal, String namespace, String global, String nodePath, JsonNode json) throws GlobalsException {
		Connection conn = null;
		try {
			conn = connectionService.createConnection(namespace);
			NodeReference node = null;
			try {
				// Unlike create, the node is not killed first, and a missing node is not an error.
				node = conn.createNodeReference(global);
				List<String> subscripts = Splitter.on("/").trimResults().splitToList(nodePath);
				for (String subscript : subscripts) {
					if (!subscript.isEmpty()) {
						node.appendSubscript(subscript);
					}
				}
				jsonNodeTransformer.apply(node, json);
			} finally {
				if (node != null) {
					node.close();
				}
			}
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new GlobalsException("Error", e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

}
