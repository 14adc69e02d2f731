package us.syroria.caterpillar.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import us.syroria.caterpillar.exception.GlobalsException;
import us.syroria.caterpillar.model.NodeRequest;

/**
 * Node paths are "/"-separated subscripts under the global, and blank pieces are skipped, so an
 * empty path addresses the global itself. Writes throw GlobalsException, while reads report
 * failures as error JSON in their result. In NodeService, read and list also accept a trailing
 * "?piece=N", which returns only the N-th "^"-delimited piece of the node value, counting from 1.
 */
public interface INodeService {

	/**
	 * Creates the node specified by {@code nodePath} under {@code global} with the
	 * content provided in {@code json}. The node and all its subnodes (if any) are
	 * deleted before attempting the create operation.
	 *
	 * @param principal
	 * @param namespace
	 * @param global
	 * @param nodePath
	 * @param json
	 */
	void create(Principal principal, String namespace, String global, String nodePath, JsonNode json) throws GlobalsException;

	/**
	 * Deletes the node and all its subnodes specified by {@code nodePath} under {@code global}.
	 *
	 * @param principal
	 * @param namespace
	 * @param global
	 * @param nodePath
	 */
	void delete(Principal principal, String namespace, String global, String nodePath) throws GlobalsException;

	/**
	 * Returns a map containing the node images for each node specified in the
	 * {@code nodes} parameter.
	 *
	 * @param principal
	 * @param namespace
	 * @param nodes
	 * @return
	 */
	Map<NodeRequest, JsonNode> list(Principal principal, String namespace, List<NodeRequest> nodes);

	/**
	 * Returns the node image for the node specified by {@code nodePath} under
	 * {@code global}.
	 *
	 * @param principal
	 * @param namespace
	 * @param global
	 * @param nodePath
	 * @return
	 */
	JsonNode read(Principal principal, String namespace, String global, String nodePath);

	/**
	 * Sets the value at the node specified by {@code nodePath} under
	 * {@code global}.
	 *
	 * @param principal
	 * @param namespace
	 * @param global
	 * @param nodePath
	 * @param json
	 */
	void update(Principal principal, String namespace, String global, String nodePath, JsonNode json) throws GlobalsException;

}
