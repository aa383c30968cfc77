/*
 * Wraps GregorianCalendar around a given Date, using the default time zone and locale, and adds
 * short getters for year, month and day.
 */
package com.renleren.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CFCalendar extends GregorianCalendar {

    public CFCalendar(Date date) {
        setTime(date);
    }

    public int year() {
        return get(Calendar.YEAR);
    }

    /**
     * Zero-based like Calendar.MONTH: January is 0 and December is 11.
     */
    public int month() {
        return get(Calendar.MONTH);
    }

    public int dayOfMonth() {
        return get(Calendar.DAY_OF_MONTH);
    }

}
