package us.syroria.caterpillar.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.Principal;
import java.util.List;

/**
 * In FunctionService, the JSON variant sends the request through a temporary node, and the list
 * variant passes the strings straight through as routine arguments. Failures come back as error
 * JSON, not as exceptions.
 */
public interface IFunctionService {

	/**
	 * Executes the function {@code functionName} of routine {@code routineName}
	 * using the request content provided in {@code jsonNode}.
	 *
	 * @param routineName
	 * @param functionName
	 * @param jsonNode
	 * @return The response content, built as a JSON hierarchy.
	 */
	JsonNode execute(Principal principal, String namespace, String routineName, String functionName, JsonNode jsonNode);

	/**
	 * Executes the function {@code functionName} of routine {@code routineName}
	 * passing the provided list of parameters.
	 *
	 * @param routineName
	 * @param functionName
	 * @param params
	 * @return The response content, built as a JSON hierarchy.
	 */
	JsonNode execute(Principal principal, String namespace, String routineName, String functionName, List<String> params);

}
