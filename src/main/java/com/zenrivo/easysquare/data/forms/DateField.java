/*
 * Models a form field that holds a date, a time or a date-time as an ISO-8601 instant string. The
 * string is read from XML along with an optional default, a picker mode, a minute step and a
 * computed-date expression. When an expression is present, getDate evaluates it through the
 * inherited expression runtime and writes the result back into date. Every read through getDate,
 * including getLocaleDateTime and isFilledOut, can therefore refresh the stored value. Edit
 * scripts and reset write the raw string directly, and a field driven by an expression is never
 * editable.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.DateFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeParseException;

import timber.log.Timber;

@Root(strict = false)
public class DateField extends Field {
    /**
     * Accepted values of the contenttype attribute; getPickerMode maps anything else, or no value,
     * to DATETIME.
     */
    public static final String DATE ="date";
    public static final String TIME ="time";
    public static final String DATETIME ="datetime";

    @Attribute(name = "defaultValue", required = false)
    private String defaultValue;
    @Attribute(name = "contenttype", required = false)
    private String pickerMode;
    @Attribute(name = "date.expression", required = false)
    private Expression dateExp;
    @Text(required = false)
    private String date;
    /**
     * Minute step for the picker; getMinuteResolution honours only 5, 10, 15, 20 and 30, and any
     * other value or absence means 1.
     */
    @Attribute(name = "minuteResolution", required = false)
    private Integer minuteResolution;

    public DateField() {
        type = "df";
        // Called for its side effect through getDate, which stores any evaluated expression result
        // in date; the returned value is discarded.
        getLocaleDateTime();
    }

    public DateField(BaseElement original) {
        super(original);
        DateField originalField = (DateField) original;

        defaultValue = originalField.defaultValue;
        pickerMode = originalField.pickerMode;
        minuteResolution = originalField.minuteResolution;
        type = "df";

        // Rebuilds the expression from its source text so the copy does not share the original's
        // Expression object.
        dateExp = (originalField.dateExp != null) ? new Expression(originalField.dateExp.getExpressionSource()) : null;

        // && binds tighter than ||, so the default value is used when the original has no date, or
        // when its section is being copied for section adding.
        if (originalField.date == null || originalField.getParent() != null && originalField.getParentSection().isAddingCopy()) {
            // The default may be null, in which case getDate returns an empty string.
            date = originalField.defaultValue;
        } else
            date = originalField.date;
    }

    public String getDate() {
        if (dateExp != null) {
            // The current date and the field's uuid are passed in, and the result overwrites date,
            // so each call can change the stored value.
            date = dateExp.evaluateString(expressionRuntime, date, getUuid());
        }
        return (date != null) ? date : "";
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDefaultValue() {
        return (defaultValue != null) ? defaultValue : "";
    }

    @DatePickerMode
    public String getPickerMode() {
        // Null and any value other than the three constants resolve to DATETIME, so for example
        // "week" gives "datetime".
        String mode = pickerMode;
        if (pickerMode != null) {
            switch (pickerMode) {
                case TIME:
                case DATE:
                case DATETIME:
                    break;
                default:
                    mode = DATETIME;
            }
        } else
            mode = DATETIME;
        return mode;
    }

    @Override
    public String getFieldIcon() {
        // Only the pure time mode shows a clock; date and date-time both show a calendar.
        return getPickerMode().equals(TIME) ? "clock" : "calendar";
    }

    /**
     * @return Returns the parsed date or null if the date is not parsable
     */
    public LocalDateTime getLocaleDateTime() {
        if (EasysquareDateFormatter.isEmptyDateString(getDate())) {
            return null;
        } else {
            try {
                // Instant.parse needs an ISO-8601 instant with an offset such as a trailing Z. The
                // instant is shifted into the device's default zone and the zone is then dropped.
                return Instant.parse(getDate()).atZone(ZoneId.systemDefault()).toLocalDateTime();
            } catch (DateTimeParseException e) {
                Timber.e(e, "DateTime could not be parsed");
                return null;
            }
        }
    }

    public int getMinuteResolution() {
        // A null resolution is switched on as 1, so it falls into the default branch and is never
        // unboxed in the return.
        switch (minuteResolution != null ? minuteResolution : 1) {
            case 5:
            case 10:
            case 15:
            case 20:
            case 30:
                return minuteResolution;
            default:
                return 1;
        }
    }

    /**
     * @return LocalDateTime that is rounded based on {@link #getMinuteResolution()}
     */
    public LocalDateTime getRoundedDefaultDate() {
        // A non-empty default is parsed without catching DateTimeParseException, so a malformed
        // default throws to the caller.
        if (!EasysquareDateFormatter.isEmptyDateString(defaultValue)) {
            return Instant.parse(defaultValue).atZone(ZoneId.systemDefault()).toLocalDateTime();
        } else {
            long now = ZonedDateTime.now(ZoneId.systemDefault()).toEpochSecond();
            long resolutionInSeconds = getMinuteResolution() * 60;
            // Integer division floors the epoch seconds to the start of the current step. With
            // resolution 15 the step is 900 s, so a now of 3,700 s becomes 4 × 900 = 3,600 s.
            long roundedTimestamp = (now / (resolutionInSeconds)) * resolutionInSeconds;
            return Instant.ofEpochSecond(roundedTimestamp).atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
    }

    @Override
    public boolean isFilledOut() {
        // True only when the date differs from the default by the formatter's comparison and there
        // is either no expression or evaluating it with a null fallback gives null; a field still
        // equal to its default is never filled out.
        return !EasysquareDateFormatter.areBothDatesEmptyOrEqual(getDefaultValue(), getDate()) && (dateExp == null || dateExp.evaluateString(expressionRuntime, null, getUuid()) == null);
    }

    @Override
    public boolean isEditable() {
        // A date driven by an expression is read-only whatever the inherited rule says.
        return super.isEditable() && dateExp == null;
    }

    @Override
    public Value getNrxValue() {
        return new DateFieldValue(this);
    }

    @Override
    public boolean hasExpression() {
        return dateExp != null || super.hasExpression();
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (dateExp != null) {
            // Flags the date expression as dirty together with the field.
            dateExp.setDirty(true);
        }
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // Re-evaluates the date expression through getDate so that date holds the computed value
        // after the inherited expressions run; the parsed result is unused.
        getLocaleDateTime();
    }

    @Override
    public void reset() {
        super.reset();
        // Restores the default, which may be null.
        date = defaultValue;
    }

    @Override
    public void setValueFromEditScript(Edit singleEdit, EditChangeFieldContent contentChange) {
        // The new string is stored unparsed; singleEdit is not consulted.
        setDate(contentChange.getStringNewValue());
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPDateField";
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }

    /**
     * Source-only marker annotation with no members, placed on getPickerMode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DatePickerMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface MinuteResolution {
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_datefield;
    }
}
