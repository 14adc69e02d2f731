/*
 * Stand-in for the InterSystems Globals Java API, written for this project so that it builds and
 * runs without a Cache server. Only the members that the project calls; see the README.
 */
package com.intersys.globals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A reference to a node of a global: the global's name and the current subscripts. The globals are
 * kept in memory, a tree per global and namespace, shared by every connection of the process. As in
 * M, a node with neither a value nor subnodes does not exist, and subscripts collate with canonical
 * numbers first, in numeric order, then strings.
 */
public class NodeReference {

	private static final Map<String, Map<String, Node>> STORE = new HashMap<>();
	private static final Pattern CANONICAL = Pattern.compile("0|-?(?=[.1-9])([1-9][0-9]*)?(\\.[0-9]*[1-9])?");

	private static class Node {
		private String value;
		private final TreeMap<String, Node> children = new TreeMap<>(NodeReference::collate);
	}

	private final String namespace;
	private final String global;
	private final List<String> subscripts = new ArrayList<>();

	NodeReference(String namespace, String global) {
		this.namespace = namespace;
		this.global = global;
	}

	private static int collate(String a, String b) {
		boolean numberA = CANONICAL.matcher(a).matches();
		boolean numberB = CANONICAL.matcher(b).matches();
		if (numberA && numberB) {
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		}
		return numberA == numberB ? a.compareTo(b) : (numberA ? -1 : 1);
	}

	private Map<String, Node> globals() {
		return STORE.computeIfAbsent(namespace, k -> new HashMap<>());
	}

	/**
	 * @return the node at the current subscripts, or null when it does not exist
	 */
	private Node find() {
		Node node = globals().get(global);
		for (int i = 0; node != null && i < subscripts.size(); i++) {
			node = node.children.get(subscripts.get(i));
		}
		return node;
	}

	public void appendSubscript(String subscript) {
		subscripts.add(subscript);
	}

	public int getSubscriptCount() {
		return subscripts.size();
	}

	public void setSubscriptCount(int count) {
		subscripts.subList(count, subscripts.size()).clear();
	}

	/**
	 * Sets the node at the current subscripts followed by {@code more}.
	 */
	public void set(String value, Object... more) {
		synchronized (STORE) {
			Node node = globals().computeIfAbsent(global, k -> new Node());
			List<Object> path = new ArrayList<>(subscripts);
			path.addAll(List.of(more));
			for (Object subscript : path) {
				node = node.children.computeIfAbsent(subscript.toString(), k -> new Node());
			}
			node.value = value;
		}
	}

	public Object getObject() {
		synchronized (STORE) {
			Node node = find();
			return node == null ? null : node.value;
		}
	}

	public boolean exists() {
		return getObject() != null;
	}

	public boolean hasSubnodes() {
		synchronized (STORE) {
			Node node = find();
			return node != null && !node.children.isEmpty();
		}
	}

	/**
	 * @return the child subscript that follows {@code subscript} ("" for the first), or "" after the last
	 */
	public String nextSubscript(String subscript) {
		synchronized (STORE) {
			Node node = find();
			if (node == null || node.children.isEmpty()) {
				return "";
			}
			String next = subscript.isEmpty() ? node.children.firstKey() : node.children.higherKey(subscript);
			return next == null ? "" : next;
		}
	}

	/**
	 * Kills the node and all below it; parents left empty are gone too.
	 */
	public void kill() {
		synchronized (STORE) {
			Node root = globals().get(global);
			if (root != null && kill(root, subscripts)) {
				globals().remove(global);
			}
		}
	}

	/**
	 * @return whether {@code node} is left with neither a value nor subnodes
	 */
	private static boolean kill(Node node, List<String> path) {
		if (path.isEmpty()) {
			return true;
		}
		Node child = node.children.get(path.get(0));
		if (child != null && kill(child, path.subList(1, path.size()))) {
			node.children.remove(path.get(0));
		}
		return node.value == null && node.children.isEmpty();
	}

	/**
	 * Copies every value at and below {@code source} to the same place below this node, as M's MERGE.
	 */
	void merge(NodeReference source) {
		synchronized (STORE) {
			Node from = source.find();
			if (from != null) {
				copy(from, new ArrayList<>());
			}
		}
	}

	private void copy(Node from, List<Object> path) {
		if (from.value != null) {
			set(from.value, path.toArray());
		}
		for (Map.Entry<String, Node> child : from.children.entrySet()) {
			path.add(child.getKey());
			copy(child.getValue(), path);
			path.remove(path.size() - 1);
		}
	}

	/**
	 * Nothing to release in memory.
	 */
	public void close() {
	}

}
