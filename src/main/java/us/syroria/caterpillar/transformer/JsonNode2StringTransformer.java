/*
 * Serializes a Jackson JsonNode tree to indented JSON text, and returns an error string built from
 * the exception message instead of throwing when serialization fails.
 */
package us.syroria.caterpillar.transformer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Function;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.syroria.caterpillar.exception.ExceptionUtil;

@ApplicationScoped
public class JsonNode2StringTransformer implements Function<JsonNode, String> {

    private final ObjectMapper jsonMapper;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public JsonNode2StringTransformer() {
        jsonMapper = new ObjectMapper();
        jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Turning off FAIL_ON_EMPTY_BEANS lets objects with no serializable properties be written
        // instead of raising an error.
        jsonMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    @Override
    public String apply(JsonNode jsonNode) {
        String result = null;
        try {
            result = jsonMapper.writeValueAsString(jsonNode);
        } catch (Exception e) {
            // Any exception is caught here, so apply does not throw for serialization failures.
            result = ExceptionUtil.buildError("-1", e.getMessage());
        }
        return result;
    }
}
