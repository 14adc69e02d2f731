/*
 * Runs Cache routine functions in two forms. The JSON form opens a scratch node under the XTMP
 * global, keyed by a fresh session id, and writes the request JSON below it. It then calls the
 * function with the session id and caller name, reads the output subtree back as JSON and deletes
 * the scratch node. The list form passes plain string arguments and wraps the returned value as
 * _value. Both forms return error JSON instead of throwing and close the connection they opened.
 */
package us.syroria.caterpillar.service.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intersys.globals.Connection;
import com.intersys.globals.NodeReference;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Alternative;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.syroria.caterpillar.exception.ExceptionUtil;
import us.syroria.caterpillar.service.IFunctionService;
import us.syroria.caterpillar.transformer.TransUtils;
import us.syroria.caterpillar.transformer.cache.JsonNode2NodeTransformer;
import us.syroria.caterpillar.transformer.cache.Node2JsonNodeTransformer;

@Alternative
@ApplicationScoped
public class FunctionService implements IFunctionService {

	@Inject
	private ConnectionService connectionService;
	private final JsonNodeFactory factory;
	@Inject
	private JsonNode2NodeTransformer jsonNodeTransformer;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Inject
	private Node2JsonNodeTransformer nodeTransformer;

	/**
	 * Constructor.
	 */
	public FunctionService() {
		factory = JsonNodeFactory.instance;
	}

	/**
	 * @see us.syroria.caterpillar.service.IFunctionService#execute(java.security.Principal,
	 *      java.lang.String, java.lang.String, java.lang.String,
	 *      com.fasterxml.jackson.databind.JsonNode)
	 */
	@Override
	public JsonNode execute(Principal principal, String namespace, String routineName, String functionName, JsonNode jsonNode) {
		ObjectNode result = null;
		Connection conn = null;
		try {
			conn = connectionService.createConnection(namespace);
			// The session id is both the first argument and the XTMP subscript, so the routine can
			// reach its input and output under ^XTMP(sessid).
			String sessid = String.format("HG_JTH-%s", UUID.randomUUID().toString());
			List<String> args = new ArrayList<>();
			args.add(sessid);
			// A null principal is sent as an empty string, so the argument count stays at two.
			if (principal != null) {
				args.add(principal.getName());
			} else {
				args.add("");
			}
			NodeReference node = null;
			try {
				node = conn.createNodeReference("XTMP");
				node.appendSubscript(sessid);
				// Writes the date two days from now, then today's date, each in VistA form and
				// joined by ^.
				DateTime startDate = DateTime.now();
				DateTime stopDate = startDate.plusDays(2);
				node.set(String.format("%s^%s", TransUtils.toVistaDate(stopDate), TransUtils.toVistaDate(startDate)), 0);
				node.appendSubscript("input");
				jsonNodeTransformer.apply(node, jsonNode);
				conn.callFunction(functionName, routineName, args.toArray());
			} finally {
				if (node != null) {
					// Runs even when the call fails. It trims the reference back to ^XTMP(sessid)
					// and reads the output, so output written before a failure is still returned,
					// and then kills the session subtree.
					node.setSubscriptCount(1);
					node.appendSubscript("output");
					result = nodeTransformer.apply(node);
					// The reference still points at output after the append above. Trimming it
					// again lets kill remove the input and date data too.
					node.setSubscriptCount(1);
					node.kill();
					node.close();
				}
			}
		} catch (Exception e) {
			ObjectNode errNode = ExceptionUtil.buildErrorAsJsonNode("-1", e.getMessage());
			// If the output was already read when the failure surfaced, the error is nested under
			// an exception key of that output instead of replacing it.
			if (result != null) {
				result.putObject("exception").putAll(errNode);
			} else {
				result = errNode;
			}
			logger.error("Error in function {}", new Object[] { namespace, routineName, functionName }, e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return result;
	}

	/**
	 * @see us.syroria.caterpillar.service.IFunctionService#execute(java.security.Principal,
	 *      java.lang.String, java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	public JsonNode execute(Principal principal, String namespace, String routineName, String functionName, List<String> params) {
		JsonNode result = null;
		Connection conn = null;
		try {
			conn = connectionService.createConnection(namespace);
			Object resp = conn.callFunction(functionName, routineName, params.toArray());
			ObjectNode jsonNode = factory.objectNode();
			// A null return still yields a _value, so callers see the same shape.
			if (resp != null) {
				jsonNode.put("_value", resp.toString());
			} else {
				jsonNode.put("_value", "No response.");
			}
			result = jsonNode;
		} catch (Exception e) {
			result = ExceptionUtil.buildErrorAsJsonNode("-1", e.getMessage());
			logger.error("Error in function {}", new Object[] { namespace, routineName, functionName }, e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return result;
	}

}
