package com.branovia.vmanage.server.client.commons;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DateTimeFormat.PredefinedFormat;

import java.util.Date;

/**
 * Formats dates for display, in the browser's locale and time zone.
 */
public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * Date and time, for example "Mar 5, 2024 3:07:12 PM"; null for a null date.
     */
    public static String dateToString(Date date) {
        if (date == null) {
            return null;
        }
        // The medium pattern of the current locale; the example text holds for English.
        return DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(date);
    }

    /**
     * The time of day only, for example "3:07:12 PM"; null for a null date.
     */
    public static String dateToTimeString(Date date) {
        if (date == null) {
            return null;
        }
        // Same locale rules as dateToString, without the date part.
        return DateTimeFormat.getFormat(PredefinedFormat.TIME_MEDIUM).format(date);
    }
}
