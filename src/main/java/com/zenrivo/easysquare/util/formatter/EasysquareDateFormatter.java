package com.zenrivo.easysquare.util.formatter;

import android.content.Context;
import android.text.format.DateFormat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.common.DateTimePickerDialogBuilder;

import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Date helpers for the ISO-8601 strings the portal sends ("2020-05-01T10:15:30Z") and for the
 * texts shown to the user.
 */
public class EasysquareDateFormatter {
    /**
     * The date format of the app (also R.string.date_format_date).
     */
    private static final String DATE_PATTERN = "dd.MM.yyyy";
    private final Context context;

    public EasysquareDateFormatter(Context context) {
        this.context = context;
    }

    /**
     * @return the current time in UTC, e.g. "2020-05-01T10:15:30Z"
     */
    public static String getUtcTimestamp() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * A date string is empty when it is null, blank or the server's zero date.
     */
    public static boolean isEmptyDateString(String date) {
        return date == null || date.trim().isEmpty() || date.startsWith("0000-00-00");
    }

    /**
     * Two dates are the same when both are empty or both denote the same instant (or text).
     */
    public static boolean areBothDatesEmptyOrEqual(String first, String second) {
        boolean firstEmpty = isEmptyDateString(first);
        boolean secondEmpty = isEmptyDateString(second);
        if (firstEmpty || secondEmpty) {
            return firstEmpty && secondEmpty;
        }
        LocalDateTime a = getLocalDateTimeFromIsoString(first);
        LocalDateTime b = getLocalDateTimeFromIsoString(second);
        return a != null && b != null ? a.isEqual(b) : first.equals(second);
    }

    /**
     * Parses an ISO instant ("...Z" or with offset), a local ISO date-time or a plain date into
     * the local date-time of this device. Null when the text is empty or not parsable.
     */
    public static LocalDateTime getDateFromString(String date) {
        if (isEmptyDateString(date)) {
            return null;
        }
        String text = date.trim();
        try {
            return Instant.parse(text).atZone(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(text, Instant.FROM)
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(text.replace(' ', 'T'));
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text).atStartOfDay();
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    /**
     * Reads an ISO date-time as UTC and gives its wall-clock value (no zone conversion). Null when
     * the text is not parsable.
     */
    public static LocalDateTime getLocalDateTimeFromIsoString(String isoString) {
        if (isEmptyDateString(isoString)) {
            return null;
        }
        try {
            return LocalDateTime.ofInstant(Instant.parse(isoString.trim()), ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(isoString.trim());
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    /**
     * Local date and time from the device zone, converted to the ISO instant string the portal
     * expects.
     */
    public static String convertDateTimeToISOString(int year, int month, int day, int hour, int minute, int second) {
        return getLocalDateTime(year, month, day, hour, minute, second)
                .atZone(ZoneId.systemDefault()).toInstant().toString();
    }

    /**
     * @param month 1 to 12
     */
    public static LocalDateTime getLocalDateTime(int year, int month, int day, int hour, int minute, int second) {
        return LocalDateTime.of(year, month, day, 0, 0).plusHours(hour).plusMinutes(minute).plusSeconds(second);
    }

    public static String getFormattedString(LocalDateTime dateTime, String pattern) {
        if (dateTime == null) {
            return "";
        }
        return DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(dateTime);
    }

    /**
     * "1980-04-23" (or an ISO date-time) from the server as a date in the app's date format, ""
     * when empty.
     */
    public static String getPrettyDateStringFromServer(String serverDate) {
        LocalDateTime dateTime = getDateFromString(serverDate);
        if (dateTime == null) {
            return "";
        }
        return getFormattedString(dateTime, DATE_PATTERN);
    }

    /**
     * Reads a date in the app's date format (R.string.date_format_date, or the format of
     * getPrettyDateStringFromServer); null when it is neither.
     */
    public LocalDateTime getLocalDateTimeFromDateString(String date) {
        if (date == null) {
            return null;
        }
        for (String pattern : new String[]{context.getString(R.string.date_format_date), DATE_PATTERN}) {
            try {
                return LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern(pattern, Locale.getDefault())).atStartOfDay();
            } catch (DateTimeParseException | IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * @return the birth date as the portal takes it ("1980-04-23"), "" for none
     */
    public String getFormattedStringForServerBirthdate(LocalDateTime birthDate) {
        return birthDate == null ? "" : DateTimeFormatter.ISO_LOCAL_DATE.format(birthDate);
    }

    /**
     * The picker's header text: the date, the time, or both, as the style asks.
     */
    public String getFormattedDateForDateTimePicker(LocalDateTime dateTime, DateTimePickerDialogBuilder.DateTimePickerStyle style) {
        String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd");
        String timePattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        switch (style) {
            case DATE:
                return getFormattedString(dateTime, datePattern);
            case TIME:
                return getFormattedString(dateTime, timePattern);
            default:
                return getFormattedString(dateTime, datePattern + " " + timePattern);
        }
    }

    public String getWeekday(LocalDateTime dateTime) {
        return getFormattedString(dateTime, "EEEE");
    }

    public String getYear(LocalDateTime dateTime) {
        return getFormattedString(dateTime, "yyyy");
    }
}
