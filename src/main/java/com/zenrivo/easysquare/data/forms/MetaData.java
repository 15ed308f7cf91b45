package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.editsession.ModelExpressionRuntime;

import java.io.Serializable;
import java.util.Map;

/**
 * The meta:* attributes of one element (name to raw value), kept for writing them back.
 */
public class MetaData implements Serializable {
    private static final long serialVersionUID = 7301245L;

    private final transient ModelExpressionRuntime runtime;
    private final String elementUuid;
    private final Map<String, String> sources;

    public MetaData(ModelExpressionRuntime runtime, String elementUuid, Map<String, String> sources) {
        this.runtime = runtime;
        this.elementUuid = elementUuid;
        this.sources = sources;
    }

    /**
     * @return the live map of meta attribute names to values
     */
    public Map<String, String> getMetaDataSources() {
        return sources;
    }
}
