/*
 * Presenter of a date field that converts between the stored UTC instant string and the local
 * date-time that is shown and picked. attachView sets up the view, wires the field icon to open
 * the picker and paints the current value. pickerRequested opens the picker at the current or
 * default value. The picker's result comes back through dateTimeSet or dateCleared; both end in
 * setDate, which writes the model, reports a real change to the edit session and repaints.
 */
package com.zenrivo.easysquare.controller.datefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.usecases.common.DateTimePickerDialogBuilder.DateTimePickerStyle;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

/**
 * Presenter of a date field. The picked local date-time is stored as an ISO-8601 UTC instant
 * (the form the model parses) and reported to the edit session.
 */
public class DateFieldPresenter extends BaseFieldPresenter<DateFieldView> {

    private final DateField fieldModel;
    private DateFieldView view;

    DateFieldPresenter(DateField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(DateFieldView view) {
        this.view = view;
        this.view.initView();
        // The field icon opens the same picker as a tap on the row.
        this.view.initFieldIcon(fieldModel.getFieldIcon(), v -> pickerRequested());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        LocalDateTime dateTime = fieldModel.getLocaleDateTime();
        // An unset date shows an empty string, so the view's placeholder hint appears; otherwise
        // the formatter renders the value in the style of the picker mode.
        view.updateDateTextView(dateTime == null ? "" : new EasysquareDateFormatter(view.getContext()).getFormattedDateForDateTimePicker(dateTime, getStyle()));
        super.updateView();
    }

    DateTimePickerStyle getStyle() {
        // Any mode other than DATE or TIME falls through to DATETIME.
        switch (fieldModel.getPickerMode()) {
            case DateField.DATE:
                return DateTimePickerStyle.DATE;
            case DateField.TIME:
                return DateTimePickerStyle.TIME;
            default:
                return DateTimePickerStyle.DATETIME;
        }
    }

    void pickerRequested() {
        // Non-editable fields ignore the request, so no picker opens.
        if (!fieldModel.isEditable()) return;
        // An empty field opens at its default, or now rounded down to the minute resolution.
        LocalDateTime start = fieldModel.getLocaleDateTime();
        if (start == null) start = fieldModel.getRoundedDefaultDate();
        view.showDateTimePicker(fieldModel.getPickerMode(), start.getYear(), start.getMonthValue(), start.getDayOfMonth(), start.getHour(), start.getMinute(), fieldModel.getMinuteResolution());
    }

    void dateTimeSet(int year, int month, int day, int hour, int minute) {
        // month is 1-12, as LocalDateTime.of expects. Example: 14:30 local, in a zone one hour
        // ahead of UTC, is stored as an instant string ending in T13:30:00Z.
        LocalDateTime picked = LocalDateTime.of(year, month, day, hour, minute);
        setDate(picked.atZone(ZoneId.systemDefault()).toInstant().toString());
    }

    void dateCleared() {
        // Clearing stores the empty string, not null.
        setDate("");
    }

    private void setDate(String date) {
        String oldDate = fieldModel.getDate();
        fieldModel.setDate(date);
        // A change is reported only when the helper does not see old and new as both empty or
        // equal, so clearing an empty field or picking the same instant again records nothing; the
        // view is repainted either way.
        if (!EasysquareDateFormatter.areBothDatesEmptyOrEqual(oldDate, date)) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldDate, date));
        }
        updateView();
    }
}
