/*
 * Builds the error JSON the services return, shaped as
 * {"error":{"errorCode":...,"errorMessage":...}}, either as a tree that callers can merge into
 * other results or as a serialized string.
 */
package us.syroria.caterpillar.exception;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionUtil {

	private static final Logger logger = LoggerFactory.getLogger(ExceptionUtil.class);

	private static final ObjectMapper _MAPPER = new ObjectMapper();
	private static final JsonNodeFactory _FACTORY = JsonNodeFactory.instance;

	public static String buildError(String errorCode, String errorMessage) {
		JsonNode jsonNode = buildErrorAsJsonNode(errorCode, errorMessage);
		String result = null;
		try {
			result = _MAPPER.writeValueAsString(jsonNode);
		} catch (Exception e) {
			logger.error("Unable to create error JSON.", e);
			// This fallback keeps the output valid JSON by escaping the serializer's own exception
			// message. Its shape is flatter, {"error":"..."}, and a null message becomes the text
			// null.
			result = String.format("{\"error\":\"%s\"}", new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(e.getMessage()))));
		}
		return result;
	}

	public static ObjectNode buildErrorAsJsonNode(String errorCode, String errorMessage) {
		ObjectNode root = _FACTORY.objectNode();
		ObjectNode error = _FACTORY.objectNode();
		error.put("errorCode", errorCode);
		error.put("errorMessage", errorMessage);
		root.put("error", error);
		return root;
	}

}
