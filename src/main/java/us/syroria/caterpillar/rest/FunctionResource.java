/*
 * Runs a routine's function over HTTP in two ways: POST sends a JSON body, and GET sends repeated
 * param query values. Both pass the caller's principal and the namespace, routine and function
 * from the path to the injected function service. The JsonNode that comes back is turned into the
 * response string by the injected transformer. The resource is application-scoped, so both
 * injected collaborators are shared by every request.
 */
package us.syroria.caterpillar.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import us.syroria.caterpillar.service.IFunctionService;
import us.syroria.caterpillar.transformer.JsonNode2StringTransformer;

/**
 * Executes a routine's function: /api/functions/{namespace}/{routine}/{function}
 */
@ApplicationScoped
@Path("functions/{namespace}/{routine}/{function}")
@Produces(MediaType.APPLICATION_JSON)
public class FunctionResource {

	@Inject
	private IFunctionService functionService;
	@Inject
	private JsonNode2StringTransformer jsonTransformer;

	/**
	 * Hands the JSON body to the function as ^XTMP(session,"input") and answers its
	 * ^XTMP(session,"output").
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public String execute(@Context SecurityContext context, @PathParam("namespace") String namespace, @PathParam("routine") String routine,
			@PathParam("function") String function, JsonNode json) {
		// Java picks the service's execute overload by argument type: the parsed JsonNode body
		// here, and a string list in the GET method below.
		return jsonTransformer.apply(functionService.execute(context.getUserPrincipal(), namespace, routine, function, json));
	}

	/**
	 * Calls the function with the {@code param} query parameters and answers its value.
	 */
	@GET
	public String execute(@Context SecurityContext context, @PathParam("namespace") String namespace, @PathParam("routine") String routine,
			@PathParam("function") String function, @QueryParam("param") List<String> params) {
		// JAX-RS gathers every param value in query order, so ?param=a&param=b arrives as [a, b],
		// which the test's JOIN call answers as a^b.
		return jsonTransformer.apply(functionService.execute(context.getUserPrincipal(), namespace, routine, function, params));
	}

}
