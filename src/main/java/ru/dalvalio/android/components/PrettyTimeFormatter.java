/*
 * Turns an event time stamp into display text in two ways, each returning an empty string for null
 * and comparing against a fresh current-time value: formatDate picks one of four resource
 * patterns, while formatElapsed returns a relative phrase or one of two further patterns. All
 * patterns and texts are loaded once, from string resources, in the constructor.
 */
package ru.dalvalio.android.components;

import a.b.a.b_2;

import android.content.Context;

import ru.dalvalio.android.StringIds;

/**
 * Time formatter which generates string representations of event time
 */
public class PrettyTimeFormatter {

    private final a.b.a.d.b yearsAgoFormat;
    private final a.b.a.d.b monthsAgoFormat;

    private final a.b.a.d.b todayFormat;
    private final a.b.a.d.b yesterdayFormat;
    private final a.b.a.d.b thisYearFormat;
    private final a.b.a.d.b otherYearFormat;

    /**
     * minutesFormat and hoursFormat go to String.format with one int argument, so their resources
     * need one integer placeholder.
     */
    private final String justNowText;
    private final String minutesFormat;
    private final String hoursFormat;
    private final String oneDayAgoText;

    public PrettyTimeFormatter(Context context) {
        todayFormat = a.b.a.d.a_2.aG(context.getString(StringIds.timeFormatToday));
        yesterdayFormat = a.b.a.d.a_2.aG(context.getString(StringIds.timeFormatWeek));
        thisYearFormat = a.b.a.d.a_2.aG(context.getString(StringIds.timeFormatThisYear));
        otherYearFormat = a.b.a.d.a_2.aG(context.getString(StringIds.timeFormatOtherYear));

        monthsAgoFormat = a.b.a.d.a_2.aG(context.getString(StringIds.dateFormatMonths));
        yearsAgoFormat = a.b.a.d.a_2.aG(context.getString(StringIds.dateFormatYears));

        justNowText = context.getString(StringIds.timeJustNow);
        minutesFormat = context.getString(StringIds.timeMinutesAgo);
        hoursFormat = context.getString(StringIds.timeHoursAgo);
        oneDayAgoText = context.getString(StringIds.timeDayAgo);

    }

    public final String formatDate(final b_2 ts) {

        if (ts == null) {
            return "";
        }

        b_2 now = new b_2();

        // The tests run in order and the first match wins; a time that passes neither test falls
        // through to the year comparison.
        if (ts.d(now.U(24))) {
            return ts.a(todayFormat);
        }

        if (ts.d(now.T(6))) {
            return ts.a(yesterdayFormat);
        }

        if (ts.getYear() != now.getYear()) {
            return ts.a(otherYearFormat);
        } else {
            return ts.a(thisYearFormat);
        }
    }

    public final String formatElapsed(b_2 ts) {

        if (ts == null) {
            return "";
        }

        b_2 now = new b_2();

        int minutes = a.b.a.v.d(ts, now).getMinutes();

        if(minutes <= 0) {
            return justNowText;
        }

        if(minutes < 60) {
            return String.format(minutesFormat, minutes);
        }

        // This point is reached only with 60 minutes or more; for example, 5 hours gives the hours
        // phrase and 30 hours gives oneDayAgoText.
        int hours = a.b.a.p.c(ts, now).getHours();


        if (hours < 24) {
            return String.format(hoursFormat, hours);
        }

        if (hours < 48) {
            return oneDayAgoText;
        }

        // From 48 hours on, a month count of 0 to 10 uses monthsAgoFormat and 11 or more uses
        // yearsAgoFormat; both patterns format ts itself, not the count.
        int months = a.b.a.w.e(ts, now).getMonths();

        if (months < 11) {
            return ts.a(monthsAgoFormat);
        } else {
            return ts.a(yearsAgoFormat);
        }
    }

}
