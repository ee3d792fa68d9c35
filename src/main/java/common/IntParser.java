package common;

/** Reads a whole number typed into a setting; an empty or unreadable text counts as 0 (off). */
public class IntParser {
    public static Integer parse(String value) {
        if (value == null) return 0;
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
