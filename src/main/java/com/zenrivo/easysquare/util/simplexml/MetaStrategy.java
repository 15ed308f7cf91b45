package com.zenrivo.easysquare.util.simplexml;

import com.zenrivo.easysquare.data.BaseElement;

import java.util.Map;
import java.util.Set;

import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.strategy.VisitorStrategy;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

/**
 * This strategy is used to write out the meta data information from the underlying attributes to the element in which
 * they were declared for.
 */
public class MetaStrategy extends VisitorStrategy {
	public MetaStrategy(Visitor visitor) {
		super(visitor, new TreeStrategy(null, "length"));
	}

	@Override
	public boolean write(Type type, Object value, NodeMap<OutputNode> node, Map session) throws Exception {
		// Only BaseElement values get meta attributes; everything else is written as usual.
		if (value instanceof BaseElement) {
			BaseElement element = (BaseElement) value;
			Map metaDataSources = element.getMetaDataSources();
			NodeMap<OutputNode> attributes = node.getNode().getAttributes();
			if (element.getMetaString() != null && !element.getMetaString().isEmpty()) {
				// The combined meta string is cleared before super.write runs. The values go out
				// from getMetaDataSources as separate meta:-prefixed attributes instead, and the
				// element itself is changed by writing.
				element.setMetaStringToNull();
			}

			for (String key : (Set<String>) metaDataSources.keySet()) {
				// write the attributes with the proper prefix meta:
				attributes.put("meta:" + key, (String) metaDataSources.get(key));
			}

		}
		return super.write(type, value, node, session);
	}
}
