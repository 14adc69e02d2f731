/*
 * Writes the fields of a JSON object into a global's subtree below the node's current subscripts.
 * Each object key becomes a subscript, nested objects recurse one level deeper, and array elements
 * go under the key and then their zero-based index. Scalars are stored as text, with JSON null
 * stored as an empty string. The same node reference is changed in place by appending subscripts
 * and truncating them again.
 */
package us.syroria.caterpillar.transformer.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.intersys.globals.NodeReference;

import java.util.Iterator;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class JsonNode2NodeTransformer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public NodeReference apply(NodeReference node, JsonNode jsonNode) {
        return build(node, jsonNode.fields());
    }

    /**
     * Example: with node at ^G(1) and fields {"a":{"b":5},"c":[7,{"d":8}]}, this sets
     * ^G(1,"a","b")="5", ^G(1,"c","0")="7" and ^G(1,"c","1","d")="8".
     */
    public NodeReference build(NodeReference node, Iterator<Map.Entry<String, JsonNode>> fields) {
        int count = node.getSubscriptCount();
        while (fields.hasNext()) {
            // Resetting to the saved count drops whatever a previous container field appended, so
            // each key lands beside its siblings.
            node.setSubscriptCount(count);
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode jsonNode = entry.getValue();
            if (jsonNode.isContainerNode()) {
                if (jsonNode.isArray()) {
                    node.appendSubscript(entry.getKey());
                    int start = node.getSubscriptCount();
                    int idx = 0;
                    Iterator<JsonNode> arrNodes = jsonNode.elements();
                    while (arrNodes.hasNext()) {
                        // Each element starts again from the array key, undoing subscripts added
                        // by the previous element.
                        node.setSubscriptCount(start);
                        JsonNode element = arrNodes.next();
                        if (element.isValueNode()) {
                            // A scalar element is the value at its index subscript.
                            node.set(element.isNull() ? "" : element.asText(), Integer.toString(idx));
                        } else {
                            node.appendSubscript(Integer.toString(idx));
                            // Non-scalar elements are walked through their fields, which only an
                            // object element has.
                            build(node, element.fields());
                        }
                        idx++;
                    }
                    node.setSubscriptCount(start);
                } else {
                    node.appendSubscript(entry.getKey());
                    build(node, jsonNode.fields());
                }
            } else {
                if (jsonNode.isNull()) {
                    node.set("", entry.getKey());
                } else {
                    node.set(jsonNode.asText(), entry.getKey());
                }
            }
        }
        return node;
    }
}
