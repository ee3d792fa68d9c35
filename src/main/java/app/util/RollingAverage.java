/*
 * Ring of samples filled by add, whose mean is refreshed only by an explicit updateAverage call,
 * so getAverage can lag behind new samples.
 */
package app.util;

/**
 * Holds sampled values in a circular buffer and computes the average
 */
public class RollingAverage {

    // Maximum length
    private int capacity;

    private float[] samples;
    private int index;
    private int count;

    // Current average value
    float average = -1;

    public RollingAverage(int rolling_average_length) {
        this.capacity = rolling_average_length;
        reset();
    }

    public void add(float value) {
        // Wraps to slot 0 and overwrites the oldest sample; count keeps growing past capacity.
        if (index == capacity) {
            index = 0;
        }
        samples[index] = (int) value;
        index++;
        count++;
    }

    public float getAverage() {
        return average;
    }

    public void reset() {
        samples = new float[capacity];
        index = 0;
        average = -1;
        count = 0;
    }

    public void updateAverage() {
        // The average stays -1 until capacity samples have arrived; with capacity 4 and samples 2,
        // 4, 6, 8 it becomes 20 / 4 = 5.
        if (count >= capacity) {
            double avg = 0.0;
            for (float value : samples) {
                avg += value;
            }
            avg = (double) (avg * 1.0 / capacity);
            average = (float) avg;
        }
    }
}
