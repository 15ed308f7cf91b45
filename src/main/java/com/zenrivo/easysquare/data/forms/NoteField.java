/*
 * Describes one note element of a form, read from XML, that shows text with an optional icon and
 * resolves its look from a style plus optional per-attribute overrides. Each getter for text, icon
 * and the three colors first evaluates its matching expression, if one is set, and stores the
 * result back into the plain field, so later reads without an expression see the last computed
 * value. When an attribute is absent, the getters derive a default from getStyle(), which treats a
 * missing style as DEFAULT. setDirty and calculateAllExpressions act on all five expressions so
 * that a full recalculation refreshes every cached value.
 */
package com.zenrivo.easysquare.data.forms;

import android.view.Gravity;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.editsession.Expression;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class NoteField extends Field {
    public final String brandColor = "brand";
    /**
     * When absent, getStyle() reports DEFAULT, and that style then sets the fallback alignment,
     * icon size, icon position, icon, title color and icon color.
     */
    @Attribute(name = "style", required = false)
    private NoteStyle style;
    @Attribute(name = "icon", required = false)
    private String icon;
    @Attribute(name = "alignment", required = false)
    private Alignment alignment;
    @Attribute(name = "iconPosition", required = false)
    private NoteIconPosition iconPosition;
    @Attribute(name = "textSize", required = false)
    private NoteSize textSize;
    @Attribute(name = "iconSize", required = false)
    private NoteSize iconSize;
    @Attribute(name = "textColor", required = false)
    private String textColor;
    @Attribute(name = "titleColor", required = false)
    private String titleColor;
    @Attribute(name = "iconColor", required = false)
    private String iconColor;
    /**
     * Each of these five expressions, when present, overrides the matching plain attribute: its
     * getter writes the evaluated result over the plain field.
     */
    @Attribute(name = "text.expression", required = false)
    private Expression textExp;
    @Attribute(name = "icon.expression", required = false)
    private Expression iconExp;
    @Attribute(name = "titleColor.expression", required = false)
    private Expression titleColorExp;
    @Attribute(name = "textColor.expression", required = false)
    private Expression textColorExp;
    @Attribute(name = "iconColor.expression", required = false)
    private Expression iconColorExp;
    /**
     * The note's text comes from the element body, not from an attribute.
     */
    @Text(required = false)
    private String text;

    public NoteField() {
        super();
        this.type = "nf";
    }

    public NoteField(BaseElement copy) {
        super(copy);

        // The cast requires the source to be a NoteField and throws ClassCastException for any
        // other element type.
        NoteField copyElement = (NoteField) copy;
        this.style = copyElement.style;
        this.icon = copyElement.icon;
        this.alignment = copyElement.alignment;
        this.iconPosition = copyElement.iconPosition;
        this.textSize = copyElement.textSize;
        this.iconSize = copyElement.iconSize;
        this.textColor = copyElement.textColor;
        this.titleColor = copyElement.titleColor;
        this.iconColor = copyElement.iconColor;
        this.type = "nf";
        // Each expression is rebuilt from its source string, so the copy holds Expression objects
        // separate from the original's, while plain values are shared as the same immutable
        // references.
        this.textExp = (copyElement.textExp != null) ? new Expression(copyElement.textExp.getExpressionSource()) : null;
        this.iconExp = (copyElement.iconExp != null) ? new Expression(copyElement.iconExp.getExpressionSource()) : null;
        this.titleColorExp = (copyElement.titleColorExp != null) ? new Expression(copyElement.titleColorExp.getExpressionSource()) : null;
        this.textColorExp = (copyElement.textColorExp != null) ? new Expression(copyElement.textColorExp.getExpressionSource()) : null;
        this.iconColorExp = (copyElement.iconColorExp != null) ? new Expression(copyElement.iconColorExp.getExpressionSource()) : null;
        this.text = copyElement.text;
    }

    // built on demand, since the expressions are only set after construction
    private Expression[] getAllExpressions() {
        return new Expression[]{textExp, iconExp, titleColorExp, textColorExp, iconColorExp};
    }

    public String getText() {
        if (textExp != null) {
            // The current text is passed in together with the uuid, and the result replaces the
            // stored text.
            text = textExp.evaluateString(expressionRuntime, text, this.getUuid());
        }

        // A null text becomes "", and surrounding whitespace is always trimmed, so "  Hi " is
        // returned as "Hi".
        return text != null ? text.trim() : "";
    }

    public String getIcon() {
        if (iconExp != null) {
            icon = this.iconExp.evaluateString(expressionRuntime, icon, this.getUuid());
        }

        // Only a null icon falls back; an empty string set by XML or an expression is returned as
        // is. With no icon, the WARNING style still gets the notification icon, and every other
        // style gets "".
        if (icon == null) {
            if (getStyle().equals(NoteStyle.WARNING)) {
                return "sap-icon://notification";
            } else {
                return "";
            }
        }

        return icon;
    }

    public int getAlignment() {
        // An explicit alignment wins over the style; center maps to CENTER_HORIZONTAL, right to
        // END and left to START, so they follow the layout direction.
        if (alignment != null) {
            switch (alignment) {
                case center:
                    return Gravity.CENTER_HORIZONTAL;
                case right:
                    return Gravity.END;
                case left:
                    return Gravity.START;
                default:
                    return Gravity.START;
            }
        } else {
            return getAlignmentFromStyle();
        }
    }

    /**
     * Only ITEM and CAPTION center their content; every other style aligns to the start.
     */
    private int getAlignmentFromStyle() {
        switch (getStyle()) {
            case ITEM:
            case CAPTION:
                return Gravity.CENTER_HORIZONTAL;
            case DEFAULT:
            case INFO:
            case WARNING:
            default:
                return Gravity.START;
        }
    }

    public NoteSize getTextSize() {
        // A missing text size defaults to small whatever the style.
        return textSize == null ? NoteSize.small : textSize;
    }

    public NoteStyle getStyle() {
        return style == null ? NoteStyle.DEFAULT : style;
    }

    public NoteSize getIconSize() {
        // A missing icon size comes from the style: small for CAPTION and large for everything
        // else.
        return iconSize == null ? getIconSizeFromStyle() : iconSize;
    }

    private NoteSize getIconSizeFromStyle() {
        switch (getStyle()) {
            case CAPTION:
                return NoteSize.small;
            case DEFAULT:
            case INFO:
            case WARNING:
            case ITEM:
            default:
                return NoteSize.large;
        }
    }

    /**
     * With no explicit position, ITEM puts the icon on top, and every other style puts it on the
     * left.
     */
    NoteIconPosition getIconPosition() {
        if (iconPosition == null) {
            if (getStyle().equals(NoteStyle.ITEM)) {
                return NoteIconPosition.top;
            } else {
                return NoteIconPosition.left;
            }
        } else {
            return iconPosition;
        }
    }

    /**
     * Maps the icon position to a row of a 3-row grid: the top positions go to row 0, left/right
     * to row 1 and the bottom positions to row 2; for example, an ITEM note with no position set
     * uses top, which is row 0.
     */
    public int getIconRowForGridLayout() {
        switch (getIconPosition()) {
            case topLeft:
            case top:
            case topRight:
                return 0;
            case left:
            case right:
                return 1;
            case bottom:
            case bottomLeft:
            case bottomRight:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Companion to the row mapping, giving columns 0 to 2; together, topRight gives cell (0,2) and
     * the left default of non-ITEM styles gives (1,0).
     */
    public int getIconColumnForGridLayout() {
        switch (getIconPosition()) {
            case top:
            case bottom:
                return 1;
            case topRight:
            case right:
            case bottomRight:
                return 2;
            case topLeft:
            case left:
            case bottomLeft:
            default:
                return 0;

        }
    }

    public String getIconColor() {
        if (iconColorExp != null) {
            this.iconColor = iconColorExp.evaluateString(expressionRuntime, this.iconColor, this.getUuid());
        }

        // The style fallback applies only when the value is still null after any expression has
        // run.
        return iconColor == null ? getColorFromStyle() : iconColor;
    }

    public String getTitleColor() {
        if (titleColorExp != null) {
            titleColor = titleColorExp.evaluateString(expressionRuntime, titleColor, this.getUuid());
        }
        return titleColor == null ? getColorFromStyle() : titleColor;
    }

    /**
     * Returns a color name rather than a color value: "title" for ITEM, "caption" for CAPTION,
     * "warning" for WARNING and "" for DEFAULT and INFO. The same name serves both icon and title
     * colors.
     */
    private String getColorFromStyle() {
        switch (getStyle()) {
            case ITEM:
                return "title";
            case CAPTION:
                return "caption";
            case WARNING:
                return "warning";
            default:
                return "";
        }
    }

    public String getTextColor() {
        if (textColorExp != null) {
            textColor = textColorExp.evaluateString(expressionRuntime, textColor, this.getUuid());
        }
        // Unlike the title and icon colors, the text color has no style fallback and is "" when
        // unset.
        return textColor == null ? "" : textColor;
    }

    @Override
    public void setDirty() {
        super.setDirty();
        // Null entries are expressions that were not set in XML, so they are skipped.
        for (Expression e : getAllExpressions()) {
            if (e != null) {
                e.setDirty(true);
            }
        }
    }

    @Override
    public boolean hasExpression() {
        // Any one of the five expressions being set is enough to report true, without asking the
        // base class.
        for (Expression e : getAllExpressions()) {
            if (e != null) {
                return true;
            }
        }
        return super.hasExpression();
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // The getters are called only for their side effect of storing the evaluated values; their
        // return values are discarded.
        getText();
        getIcon();
        getIconColor();
        getTextColor();
        getTitleColor();
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPNoteField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_notefield;
    }

    public enum NoteStyle {
        DEFAULT, INFO, WARNING, CAPTION, ITEM
    }

    public enum NoteIconPosition {
        top, bottom, left, right, topLeft, topRight, bottomLeft, bottomRight
    }

    public enum NoteSize {
        micro, mini, small, regular, large, huge, gigantic, epic
    }

}
