package common;

/** Checks that a number lies within [min, max]. */
public class RangeValidator {
    private final int min;
    private final int max;

    public RangeValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public boolean isValid(Integer value) {
        return value != null && value >= min && value <= max;
    }
}
