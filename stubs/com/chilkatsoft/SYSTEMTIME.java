// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.SYSTEMTIME), backed by java.util.Calendar.
package com.chilkatsoft;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** A date and time filled in by a call, in this JVM's time zone; the month is 1-based. */
public class SYSTEMTIME {
    private int year, month, day, hour, minute, second;

    public SYSTEMTIME() {
    }

    public int getWYear() { return year; }
    public int getWMonth() { return month; }
    public int getWDay() { return day; }
    public int getWHour() { return hour; }
    public int getWMinute() { return minute; }
    public int getWSecond() { return second; }

    void set(long epochMillis) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(epochMillis);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
    }
}
