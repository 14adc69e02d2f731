/*
 * Maps HTTP verbs on a node path to the node service: GET reads, PUT creates, POST updates and
 * DELETE removes. A POST to the bare namespace reads many paths at once. Each call passes the
 * caller's principal, the namespace, the global name and the rest of the path. Reads return the
 * service's JsonNode rendered as a string by the transformer. Writes return nothing, so JAX-RS
 * answers 204. A GlobalsException thrown by the service becomes a 500 with error JSON, through the
 * mapper that the application registers.
 */
package us.syroria.caterpillar.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import us.syroria.caterpillar.exception.GlobalsException;
import us.syroria.caterpillar.model.NodeRequest;
import us.syroria.caterpillar.service.INodeService;
import us.syroria.caterpillar.transformer.JsonNode2StringTransformer;

/**
 * Reads and writes the nodes of a namespace's globals: /api/nodes/{namespace}/{global}/{subscript}/...
 */
@ApplicationScoped
@Path("nodes/{namespace}")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NodeResource {

	/**
	 * The global is the first path segment, and nodePath takes the rest with its leading slash.
	 * For example, /nodes/TEST/ZZP/1/0 gives global "ZZP" and nodePath "/1/0". The optional group
	 * also matches a URI that ends at the global, such as /nodes/TEST/ZZU.
	 */
	private static final String NODE_PATH = "{global}{nodePath: (/.*)?}";

	@Inject
	private INodeService nodeService;
	@Inject
	private JsonNode2StringTransformer jsonTransformer;

	@GET
	@Path(NODE_PATH)
	public String read(@Context SecurityContext context, @PathParam("namespace") String namespace, @PathParam("global") String global,
			@PathParam("nodePath") String nodePath, @QueryParam("piece") String piece) {
		// The piece query parameter is folded back into the path string, so ZZP/1/0?piece=2
		// reaches the service as nodePath "/1/0?piece=2". Without it, the path is passed on
		// unchanged.
		if (piece != null) {
			nodePath += "?piece=" + piece;
		}
		return jsonTransformer.apply(nodeService.read(context.getUserPrincipal(), namespace, global, nodePath));
	}

	/**
	 * PUT hands the whole body to create. The application's test expects this to replace whatever
	 * was at the node.
	 */
	@PUT
	@Path(NODE_PATH)
	public void create(@Context SecurityContext context, @PathParam("namespace") String namespace, @PathParam("global") String global,
			@PathParam("nodePath") String nodePath, JsonNode json) throws GlobalsException {
		nodeService.create(context.getUserPrincipal(), namespace, global, nodePath, json);
	}

	/**
	 * POST hands the body to update. The test expects subnodes that are missing from the body to
	 * be kept.
	 */
	@POST
	@Path(NODE_PATH)
	public void update(@Context SecurityContext context, @PathParam("namespace") String namespace, @PathParam("global") String global,
			@PathParam("nodePath") String nodePath, JsonNode json) throws GlobalsException {
		nodeService.update(context.getUserPrincipal(), namespace, global, nodePath, json);
	}

	/**
	 * The test expects deleting a node that does not exist to end in a 500, with error code "-1".
	 */
	@DELETE
	@Path(NODE_PATH)
	public void delete(@Context SecurityContext context, @PathParam("namespace") String namespace, @PathParam("global") String global,
			@PathParam("nodePath") String nodePath) throws GlobalsException {
		nodeService.delete(context.getUserPrincipal(), namespace, global, nodePath);
	}

	/**
	 * Reads several nodes, each given as a path such as "ZZ/1/0?piece=2", into one object keyed by
	 * those paths.
	 */
	@POST
	public String list(@Context SecurityContext context, @PathParam("namespace") String namespace, List<String> paths) {
		// Each path is split on "/" into segments, so "ZZL/1/0?piece=2" becomes [ZZL, 1,
		// 0?piece=2] and the piece stays on the last segment. Splitter keeps empty strings, so a
		// leading or doubled slash yields an empty segment.
		List<NodeRequest> requests = new ArrayList<>();
		for (String path : paths) {
			requests.add(new NodeRequest(Splitter.on("/").splitToList(path)));
		}
		// Results are keyed by each request's path. If two requests give the same key, the later
		// set replaces the earlier one.
		ObjectNode result = JsonNodeFactory.instance.objectNode();
		for (Map.Entry<NodeRequest, JsonNode> entry : nodeService.list(context.getUserPrincipal(), namespace, requests).entrySet()) {
			result.set(entry.getKey().getRequestPath(), entry.getValue());
		}
		return jsonTransformer.apply(result);
	}

}
