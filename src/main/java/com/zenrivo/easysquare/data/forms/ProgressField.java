/*
 * Describes a form element showing a progress value with fill and background colors, each of which
 * can come from an XML attribute or from an expression. When an expression is present, its getter
 * evaluates it and overwrites the stored attribute value; otherwise the stored value is returned,
 * and progress falls back to its default. setDirty and calculateAllExpressions walk all three
 * expressions so that a recalculation refreshes every cached value.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.editsession.Expression;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ProgressField extends Field {
    @Attribute(name = "defaultValue", required = false)
    private String defaultValue;

    @Attribute(name = "progressColor", required = false)
    private String progressColor;

    @Attribute(name = "backgroundColor", required = false)
    private String backgroundColor;

    @Attribute(name = "progress.expression", required = false)
    private Expression progressExp;

    @Attribute(name = "fillColor.expression", required = false)
    private Expression fillColorExp;

    @Attribute(name = "backgroundColor.expression", required = false)
    private Expression backgroundColorExp;

    /**
     * Progress is kept as a string attribute, not in the element body, and the view decides how to
     * read it.
     */
    @Attribute(name = "progress", required = false)
    private String progress;

    public ProgressField() {
        super();
        this.type = "pf";
    }

    public ProgressField(BaseElement copy) {
        super(copy);

        // The cast requires the source to be a ProgressField; the three expressions are rebuilt
        // from their source strings so the copy does not share Expression objects with the
        // original.
        ProgressField copyElement = (ProgressField) copy;
        this.defaultValue = copyElement.defaultValue;
        this.progressColor = copyElement.progressColor;
        this.backgroundColor = copyElement.backgroundColor;
        this.progressExp = (copyElement.getProgressExp() != null) ? new Expression(copyElement.getProgressExp().getExpressionSource()) : null;
        this.fillColorExp = (copyElement.getFillColorExp() != null) ? new Expression(copyElement.getFillColorExp().getExpressionSource()) : null;
        this.backgroundColorExp = (copyElement.getBackgroundColorExp() != null) ? new Expression(copyElement.getBackgroundColorExp().getExpressionSource()) : null;
        this.type = "pf";
        // Same rule as the other fields: the default value is used when the source has no progress
        // or when its parent section is adding a copy.
        if (copyElement.progress == null || (copyElement.getParent() != null && copyElement.getParentSection().isAddingCopy())) {
            this.progress = copyElement.defaultValue;
        } else {
            this.progress = copyElement.progress;
        }

    }

    public String getDefaultValue() {
        return defaultValue;
    }

    private Expression getProgressExp() {
        return progressExp;
    }

    private Expression getFillColorExp() {
        return fillColorExp;
    }

    private Expression getBackgroundColorExp() {
        return backgroundColorExp;
    }

    public String getProgress() {
        if (progressExp != null) {
            // Unlike the note getters, the evaluation passes null instead of the current value, so
            // the stored progress is replaced by whatever the expression yields.
            this.progress = progressExp.evaluateString(expressionRuntime, null, this.getUuid());
        } else {
            // Without an expression, a missing progress is replaced by the default value and
            // stored, so later reads keep the default.
            this.progress = progress != null ? progress : defaultValue;
        }
        return progress;
    }

    public String getProgressColor() {
        if (fillColorExp != null) {
            // The fill color expression writes into progressColor; there is no default color here,
            // so null comes back when neither the expression nor the attribute is set.
            this.progressColor = fillColorExp.evaluateString(expressionRuntime, null, this.getUuid());
        }
        return progressColor;
    }

    public String getBackgroundColor() {
        if (backgroundColorExp != null) {
            this.backgroundColor = backgroundColorExp.evaluateString(expressionRuntime, null, this.getUuid());
        }
        return backgroundColor;
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (progressExp != null) {
            progressExp.setDirty(true);
        }
        if (fillColorExp != null) {
            fillColorExp.setDirty(true);
        }
        if (backgroundColorExp != null) {
            backgroundColorExp.setDirty(true);
        }
    }

    @Override
    public boolean hasExpression() {
        return progressExp != null || fillColorExp != null || backgroundColorExp != null || super.hasExpression();
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // Called for their side effect of storing the evaluated values; the returned strings are
        // discarded.
        getProgress();
        getProgressColor();
        getBackgroundColor();
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPProgressField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_progressfield;
    }

    @Override
    public boolean isFilledOut() {
        // A progress element never counts as filled out, whatever its value.
        return false;
    }

}
