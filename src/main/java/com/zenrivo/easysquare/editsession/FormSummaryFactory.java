package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;

/**
 * Builds the read-only summary of a form: one sheet whose sections are the sections of the form
 * and of all its sub-sheets (each after the section holding it), up to and including the lock field.
 */
public class FormSummaryFactory {

    public enum FormSummaryState {
        NONE(0),
        SHORT(1),
        LONG(2);

        private final int value;

        FormSummaryState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FormSummaryState fromValue(int value) {
            for (FormSummaryState state : values()) {
                if (state.value == value) return state;
            }
            return NONE;
        }

        public FormSummaryState getOppositeState() {
            return this == LONG ? SHORT : this == SHORT ? LONG : NONE;
        }

        /**
         * Title of the menu item that switches to this state.
         */
        public int getActionTitle() {
            return this == LONG ? R.string.form_summarylong : R.string.form_summaryshort;
        }
    }

    /**
     * The summary shares the field objects of the edited form and is meant to be written out as
     * XML at once: nothing here changes the parents of those fields.
     *
     * @param form      the edited form (left unchanged)
     * @param lockField the last field of the summary, or null for the whole form
     * @return a new form with the same id holding the flat summary sheet
     */
    public static Form createFlatSummary(Form form, Field lockField) {
        Form summary = new Form(form);
        Sheet flat = new Sheet(form.getSheet());
        addSections(form.getSheet(), flat, lockField);
        summary.setSheet(flat);
        return summary;
    }

    // Returns true once the lock field was reached, which ends the summary.
    private static boolean addSections(Sheet sheet, Sheet flat, Field lockField) {
        for (Section section : sheet.getSections()) {
            Section flatSection = new Section(section);
            flat.addSection(flatSection);
            for (Field field : section.getSubElements()) {
                if (field instanceof Sheet) {
                    if (addSections((Sheet) field, flat, lockField)) return true;
                } else {
                    flatSection.addSubElement(field);
                    if (field == lockField) return true;
                }
            }
        }
        return false;
    }
}
