/*
 * Reads a global's subtree below the node's current subscripts into a Jackson ObjectNode. Each
 * child subscript becomes a key: children with their own subnodes become nested objects, and leaf
 * values are wrapped as POJO nodes holding the stored object. The node's subscript count is
 * restored after each child, so one reference serves the whole recursion.
 */
package us.syroria.caterpillar.transformer.cache;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.intersys.globals.NodeReference;

import javax.enterprise.context.ApplicationScoped;

/**
 * This class is used to convert globalnode to JsonNode.
 *
 */
@ApplicationScoped
public class Node2JsonNodeTransformer implements Function<NodeReference, ObjectNode> {

    private final JsonNodeFactory factory = JsonNodeFactory.instance;

    @Override
    public ObjectNode apply(NodeReference node) {
        return build(node, "");
    }

    private ObjectNode build(NodeReference node, String start) {
        ObjectNode result = factory.objectNode();

        if (node.hasSubnodes()) {
            int subcount = node.getSubscriptCount();
            String subscript = node.nextSubscript(start);
            // An empty subscript from nextSubscript ends the sibling walk, and an empty start asks
            // for the first subscript.
            while (subscript.length() > 0) {
                node.appendSubscript(subscript);
                // A subscript with both a value and subnodes is read only as a nested object,
                // without its own value. Example: ^G(1,"a")=5 and ^G(1,"b","c")=6 with the node at
                // ^G(1) give {"a":5,"b":{"c":6}}.
                if (node.hasSubnodes()) {
                    result.put(subscript, build(node, ""));
                } else {
                    result.put(subscript, factory.pojoNode(node.getObject()));
                }
                node.setSubscriptCount(subcount);
                subscript = node.nextSubscript(subscript);
            }
        } else {
            // Reached when apply is called on a node without subnodes, which yields {"_value":
            // stored object}.
            String key = start;
            if (key.length() == 0) {
                key = "_value";
            }
            result.put(key, factory.pojoNode(node.getObject()));
        }

        return result;
    }
}
