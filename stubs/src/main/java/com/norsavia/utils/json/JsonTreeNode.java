/*
 * Stand-in for the platform's JSON tree node (com.norsavia.utils.json.JsonTreeNode): a Swing tree
 * node built recursively from a JSON document. Each object key is a child; an array of objects has
 * one child "[...]" holding the keys of its elements; a value (or an array of values) is a leaf
 * that allows no children; an empty object or array is a leaf that allows children.
 */
package com.norsavia.utils.json;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	static final String ARRAY_NODE = "[...]";

	private final String fullPath;
	private final boolean pathIncludesArray;
	private byte valueType = 2;

	public JsonTreeNode(String name, String parentPath, boolean pathIncludesArray, Object json) {
		super(name);
		// The "[...]" node stands for the array's elements, so it adds nothing to the path.
		if (ARRAY_NODE.equals(name))
			fullPath = parentPath;
		else
			fullPath = parentPath.isEmpty() ? name : parentPath + "." + name;
		boolean inArray = pathIncludesArray;
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			// Keys in name order: org.json keeps no document order.
			for (String key : new TreeSet<>(object.keySet()))
				add(new JsonTreeNode(key, fullPath, inArray, object.get(key)));
		} else if (json instanceof JSONArray) {
			inArray = true;
			List<Object> elements = new ArrayList<>();
			flatten((JSONArray) json, elements);
			JSONObject keys = new JSONObject();
			boolean hasObjects = false;
			Object firstValue = null;
			for (Object element : elements) {
				if (element instanceof JSONObject) {
					hasObjects = true;
					for (String key : ((JSONObject) element).keySet())
						if (!keys.has(key))
							keys.put(key, ((JSONObject) element).get(key));
				} else if (firstValue == null && element != JSONObject.NULL) {
					firstValue = element;
				}
			}
			valueType = (firstValue instanceof Number) ? (byte) 0 : (byte) 2;
			if (hasObjects)
				add(new JsonTreeNode(ARRAY_NODE, fullPath, true, keys));
			else if (!elements.isEmpty())
				setAllowsChildren(false);
		} else {
			valueType = (json instanceof Number) ? (byte) 0 : (byte) 2;
			setAllowsChildren(false);
		}
		this.pathIncludesArray = inArray;
	}

	private static void flatten(JSONArray array, List<Object> elements) {
		for (Object element : array) {
			if (element instanceof JSONArray)
				flatten((JSONArray) element, elements);
			else
				elements.add(element);
		}
	}

	/** The dotted path of keys from the root; "" for the root. */
	public String getFullPath() {
		return fullPath;
	}

	/** 0 for a number, 2 otherwise (for an array of values: its first value's type). */
	public byte getValueType() {
		return valueType;
	}

	public boolean isPathIncludesArray() {
		return pathIncludesArray;
	}
}
