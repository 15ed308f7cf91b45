/*
 * Describes one numeric form element whose value can be typed by the user, set by an edit script
 * or computed by an expression. Input text is first normalized to the English decimal separator
 * and then evaluated as an expression, so simple arithmetic can be typed as well as plain numbers.
 * setNumber rounds to the configured number of decimal digits with a rounding mode that depends on
 * the sign of the value. Display strings are built in the device locale, with or without grouping
 * and suffix, and validity means the stored number lies within the min and max attributes.
 */
package com.zenrivo.easysquare.data.forms;

import android.text.TextUtils;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.NumberFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import timber.log.Timber;

@Root(strict = false)
public class NumberField extends Field {
    @Attribute(name = "defaultValue", required = false)
    private Double defaultValue;

    /**
     * Bounds are kept as raw strings; getMinValue and getMaxValue parse them on every call and
     * fall back when one is missing or not a number.
     */
    @Attribute(name = "minvalue", required = false)
    private String minValue;

    @Attribute(name = "maxvalue", required = false)
    private String maxValue;

    @Attribute(name = "decimaldigits", required = false)
    private Integer decimalDigits;

    @Attribute(name = "rounding", required = false)
    private RoundingMode roundingMode;

    @Attribute(name = "suffix", required = false)
    private String suffix;

    @Attribute(name = "keyboard", required = false)
    private TextField.KeyboardType keyboardType;

    @Attribute(name = "number.expression", required = false)
    private Expression numberExp;

    /**
     * The stored value, taken from the element body; it stays null until something is entered or
     * copied.
     */
    @Text(required = false)
    private Double number;

    public NumberField() {
        super();
        this.type = "nrf";
    }

    public NumberField(BaseElement copy) {
        super(copy);

        NumberField copyElement = (NumberField) copy;
        this.defaultValue = copyElement.defaultValue;
        this.minValue = copyElement.minValue;
        this.maxValue = copyElement.maxValue;
        this.decimalDigits = copyElement.decimalDigits;
        this.roundingMode = copyElement.roundingMode;
        this.suffix = copyElement.suffix;
        this.keyboardType = copyElement.keyboardType;
        this.type = "nrf";
        this.numberExp = (copyElement.numberExp != null) ? new Expression(copyElement.numberExp.getExpressionSource()) : null;
        // The copy starts from the default value when the source has no number or when the
        // source's parent section is in the middle of adding a copy; otherwise it takes over the
        // source's number.
        if (copyElement.number == null || (copyElement.getParent() != null && copyElement.getParentSection().isAddingCopy())) {
            this.number = copyElement.defaultValue;
        } else {
            this.number = copyElement.number;
        }
        // Marks the new element and its expression dirty so the copy recomputes instead of relying
        // on the original's cached result.
        setDirty();
    }

    public Double getNumber() {
        if (numberExp != null) {
            // With an expression set, the stored number is replaced by the evaluated one on every
            // read, with the current number passed in.
            this.number = numberExp.evaluateNumber(expressionRuntime, this.number, this.getUuid());
        }
        return number;
    }

    public void setNumber(Double value) {
        int decim = getDecimalDigits();
        try {
            // A null value, or zero decimal digits, is stored exactly as given without rounding.
            if (value == null || decim <= 0) {
                number = value;
            } else {
                // Formatting uses Locale.ENGLISH with grouping off, so the output always has a '.'
                // separator and no commas, and Double.valueOf can parse it back. For example, with
                // 2 digits and HALF_UP, 0.125 becomes "0.13" and then 0.13.
                DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.ENGLISH);
                number = value; // getRoundingMode() decides by the sign of the new value
                df.setRoundingMode(getRoundingMode());
                df.setMaximumFractionDigits(decim);
                df.setMinimumFractionDigits(decim);
                df.setGroupingUsed(false);
                number = Double.valueOf(df.format(value));
            }
        } catch (Exception ex) {
            // If formatting or parsing fails, the error is logged, and number keeps the unrounded
            // value assigned just before.
            Timber.e(ex);
        }
    }

    public Double getDefaultValue() {
        return defaultValue;
    }

    /**
     * A missing or unparseable minimum counts as 0.0, so a negative number is outside the range
     * unless a negative minvalue is given.
     */
    public Double getMinValue() {
        try {
            if (minValue != null) {
                return Double.valueOf(minValue);
            }
        } catch (NumberFormatException ignored) {
        }
        return 0.0;
    }

    public Double getMaxValue() {
        try {
            if (maxValue != null) {
                return Double.valueOf(maxValue);
            }
        } catch (NumberFormatException ignored) {
        }
        // A missing or unparseable maximum places no upper limit.
        return Double.MAX_VALUE;
    }

    public Integer getDecimalDigits() {
        return decimalDigits == null ? 0 : decimalDigits;
    }

    /**
     * Maps the XML rounding option to java.math.RoundingMode, with BANKERS becoming HALF_EVEN.
     */
    public java.math.RoundingMode getRoundingMode() {
        if (roundingMode != null) {
            switch (roundingMode) {
                case UP:
                    return java.math.RoundingMode.UP;
                case DOWN:
                    return java.math.RoundingMode.DOWN;
                case BANKERS:
                    return java.math.RoundingMode.HALF_EVEN;
                case DEFAULT:
                default:
                    // The test !(number >= 0) is true for negative numbers and for NaN. HALF_DOWN
                    // on the negative side makes halves round toward zero; for example, -0.125 at
                    // 2 digits becomes -0.12, while 0.125 under HALF_UP becomes 0.13.
                    if (number != null && !(number >= 0)) {
                        // negative
                        return java.math.RoundingMode.HALF_DOWN;
                    }
                    return java.math.RoundingMode.HALF_UP;
            }
        } else {
            // With no rounding attribute, the same sign-based choice as DEFAULT applies.
            if (number != null && !(number >= 0)) {
                return java.math.RoundingMode.HALF_DOWN;
            }
            return java.math.RoundingMode.HALF_UP;
        }
    }

    public String getSuffix() {
        return suffix == null ? "" : suffix;
    }

    public TextField.KeyboardType getKeyboardType() {
        return keyboardType == null ? TextField.KeyboardType.NumbersAndPunctuation : keyboardType;
    }

    @Override
    public boolean isFilledOut() {
        // Counts as filled out only when the number differs from the default (Objects.equals
        // treats two nulls as equal) and either no expression is set or the expression's string
        // evaluation yields null.
        return !Objects.equals(getNumber(), getDefaultValue()) && (this.numberExp == null || this.numberExp.evaluateString(expressionRuntime, null, this.getUuid()) == null);
    }

    @Override
    public boolean isEditable() {
        // A number computed by an expression can never be edited, whatever the base class allows.
        return super.isEditable() && numberExp == null;
    }

    @Override
    public Value getNrxValue() {
        return new NumberFieldValue(this);
    }

    @Override
    public boolean hasExpression() {
        return numberExp != null || super.hasExpression();
    }

    public Double getNumberFromText(String valueText) {
        // Converts user text into the English form the expression parser expects. For example, in
        // a German locale "1,5" becomes "1.5" before evaluation.
        DecimalFormatSymbols defaultSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        String defaultDecimalSeparator = String.valueOf(defaultSymbols.getDecimalSeparator());

        DecimalFormatSymbols functionalSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        String functionalDecimalSeparator = String.valueOf(functionalSymbols.getDecimalSeparator());

        if (!defaultDecimalSeparator.equals(functionalDecimalSeparator)) {

            if (valueText.contains(defaultDecimalSeparator)) {
                valueText = valueText.replace(defaultDecimalSeparator, functionalDecimalSeparator);
            }

            // When the locale's separator differs from the English one, any English grouping comma
            // left in the text is also read as a decimal point.
            String functionalGroupingSeparator = String.valueOf(functionalSymbols.getGroupingSeparator());
            if (valueText.contains(functionalGroupingSeparator)) {
                valueText = valueText.replace(functionalGroupingSeparator, functionalDecimalSeparator);
            }
        }

        return evaluateMathExpression(valueText);
    }

    /**
     * Formats for an input field rather than for display: a whole number such as 3.0 is shown as
     * "3", and others use Double.toString with the locale's decimal separator, so 2.5 becomes
     * "2,5" in a German locale.
     */
    public String getStringForNumber() {
        Double value = getNumber();
        if (value != null) {
            String defaultDecimalSeparator = String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
            String functionalDecimalSeparator = String.valueOf(DecimalFormatSymbols.getInstance(Locale.ENGLISH).getDecimalSeparator());
            String strValue = value.toString();

            // The comparison holds only when the value has no fractional part and fits in an int,
            // since intValue clamps larger values.
            if (value == Integer.valueOf(value.intValue()).doubleValue()) {
                strValue = String.valueOf(value.intValue()); // in case there is no actual decimal value we avoid showing anything after the decimal point.
            }
            if (!defaultDecimalSeparator.equals(functionalDecimalSeparator)) {
                strValue = strValue.replace(functionalDecimalSeparator, defaultDecimalSeparator);
            }
            return strValue;
        }
        return "";
    }

    /**
     * Evaluates the text as an expression, so input such as "2*3" yields 6.0. Empty or null text
     * yields 0.0, and any parse or evaluation failure yields null rather than throwing.
     */
    private Double evaluateMathExpression(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                Expression expression = new Expression(value);
                return expression.evaluateNumber(expressionRuntime, null, this.getUuid());
            } else {
                return 0.0;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the field directly, without evaluating the expression, and formats for display in the
     * device locale with grouping and the suffix. For example, 1234.5 with 2 digits and the suffix
     * " m" in an English locale gives "1,234.50 m".
     */
    public String getConcatenatedNumber() {
        if (number != null) {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.getDefault());
            df.setRoundingMode(getRoundingMode());

            int decim = getDecimalDigits();
            if (decim > 0) {
                df.setMaximumFractionDigits(decim);
                df.setMinimumFractionDigits(decim);
            } else {
                df.setMaximumFractionDigits(java.lang.Short.MAX_VALUE); // the default maximum would round to 3 fraction digits
                df.setMinimumFractionDigits(0);
            }
            df.setGroupingUsed(true);
            String value = df.format(number);

            if (!getSuffix().isEmpty()) {
                value += getSuffix();
            }
            return value;
        }
        return "";
    }

    @Override
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent editChangeFieldContent) {
        // An empty edit-script value clears the number; any other value must parse as a double,
        // otherwise Double.valueOf throws before setNumber runs.
        if (editChangeFieldContent.getStringNewValue().isEmpty()) {
            this.setNumber(null);
        } else {
            this.setNumber(Double.valueOf(editChangeFieldContent.getStringNewValue()));
        }
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (numberExp != null) {
            numberExp.setDirty(true);
        }
    }

    @Override
    protected FormElement findInvalidElement() {
        // A null number is never invalid, and a number is invalid when it is above the maximum or
        // below the minimum; both bounds are inclusive.
        if (((this.number != null) &&
            (this.number.compareTo(this.getMaxValue()) > 0)) ||
        ((this.number != null) &&
        (this.number.compareTo(this.getMinValue()) < 0))) {
            return this;
        }
        return null;
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // Called only so the evaluated number is stored in the field.
        getNumber();
    }

    @Override
    public void reset() {
        super.reset();
        // Resetting restores the default value, which may be null, without rounding it through
        // setNumber.
        this.number = defaultValue;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPNumberField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_numberfield;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }

    public enum RoundingMode {
        DEFAULT, UP, DOWN, BANKERS
    }
}
