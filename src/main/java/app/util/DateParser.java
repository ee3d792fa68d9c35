package app.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads the time stamps the game server sends (ISO 8601 text, or Unix time in seconds or
 * milliseconds) and formats them in the device's time zone.
 */
public class DateParser {

    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
    private static final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

    /**
     * @return the time, or null when the text is not a time stamp
     */
    public static DateTime parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            if (s.matches("\\d+")) {
                long value = Long.parseLong(s);
                // ten digits and less are seconds
                return new DateTime(s.length() <= 10 ? value * 1000 : value);
            }
            return isoParser.parseDateTime(s).toDateTime(DateTimeZone.getDefault());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Time of day ("14:05") of a diary entry. */
    public static String formatTime(String text) {
        DateTime time = parse(text);
        return time != null ? time.toString(timeFormat) : "";
    }

    /** Time of day for today's messages, date and time for older ones. */
    public static String formatDate(String text) {
        DateTime time = parse(text);
        if (time == null) {
            return "";
        }
        if (time.toLocalDate().equals(LocalDate.now())) {
            return time.toString(timeFormat);
        }
        return time.toString(dateFormat);
    }
}
