package com.zenrivo.easysquare.data.actions;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Marks an action that shows the form's summary, short or long.
 */
@Root(name = "summary", strict = false)
public class SummaryActionType implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum SummaryActionConfigurationOption {
        SHORT,
        LONG
    }

    @Attribute(name = "configuration", required = false)
    private SummaryActionConfigurationOption configuration;

    /**
     * A missing or unknown configuration gives the short summary.
     */
    public SummaryActionConfigurationOption getConfiguration() {
        return configuration != null ? configuration : SummaryActionConfigurationOption.SHORT;
    }
}
