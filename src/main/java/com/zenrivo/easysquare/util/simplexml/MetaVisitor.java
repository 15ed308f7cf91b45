package com.zenrivo.easysquare.util.simplexml;

import android.text.TextUtils;

import java.util.ArrayList;

import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

/**
 * This visitor reads the known attributes with the meta-prefix from the input node and moves them into a meta attribute
 * <meta> attributeName1♥attributeValue1♥ attributeName2♥ ♥ attributeName3♥attributeValue3 </meta>
 */
public class MetaVisitor implements Visitor {
	@Override
	public void read(Type type, NodeMap<InputNode> element) throws Exception {
		NodeMap<InputNode> attributes = element.getNode().getAttributes();
		ArrayList toBeRemoved = new ArrayList();

		StringBuilder sb = new StringBuilder();
		for (String key : attributes) {
			InputNode inputNode = attributes.get(key);

			if ("meta".equals(inputNode.getPrefix())) {
				sb.append(inputNode.getName());
				sb.append("\u2665");

				if (!TextUtils.isEmpty(inputNode.getValue())) {
					sb.append(inputNode.getValue());
				} else {
					// empty String will be replaced by a space to allow parsing of it split always returns an even
					// number of tokens
					sb.append(" ");
				}

				sb.append("\u2665");

				// Keys are collected and removed after the loop, not while iterating over the
				// attribute map.
				toBeRemoved.add(key);
			}
		}
		if (sb.length() > 0) {
			// Drops the trailing separator. If no meta attributes were found, nothing is added or
			// removed.
			element.put("meta", sb.substring(0, sb.length() - 1));

			for (String key : (ArrayList<String>) toBeRemoved) {
				attributes.remove(key);
			}
		}
	}

	@Override
	public void write(Type type, NodeMap<OutputNode> element) {
		// do nothing here meta attribute is always handled as plain attribute
	}
}
