package com.valtanix.xairbt.Global;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Short readable texts for dates shown in lists.
 */
public class TimeFormatter {

    /**
     * The date and time in the user's locale and 12/24 hour setting, e.g. "3/14/24 9:05 PM".
     */
    public static String TimeFormattedStringFromDate(Date date, Context context) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
