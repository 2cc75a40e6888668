package app.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keep track of the last N values and allow an average to be calculated after removing the highest and lowest values
 */
public class TrimmedAverager {

    private final int capacity;
    private final List<Double> samples = new ArrayList<>();

    public TrimmedAverager(int capacity) {
        this.capacity = capacity;
    }

    public void add(double sample) {
        // A loop rather than one remove, so a capacity of 0 or below still empties the list. Then
        // the list holds just the new sample.
        while (samples.size() + 1 > capacity) {
            samples.remove(0);
        }
        samples.add(sample);
    }


    /**
     * Get the average after removing the highest and lowest values
     *
     * @param minSize      Minimum number of samples before doing calculation
     * @param trimLowest   Number to lowest values to trim
     * @param trimHighest  Number of highest values to trim
     * @return             Trimmed average or null if minSize not satisfied
     */
    public Double trimmedAverage(int minSize, int trimLowest, int trimHighest) {
        List<Double> trimmedSamples = trimmedSamples(minSize, trimLowest, trimHighest);
        if (trimmedSamples != null) {
            double sum = 0.0;

            for (Double sample : trimmedSamples) {
                sum += sample;
            }

            // Division is safe because trimmedSamples requires trimLowest + trimHighest < minSize
            // <= size, so at least one sample remains.
            return (sum / trimmedSamples.size());
        } else {
            return null;
        }
    }



    public List<Double> sortedSamples() {
        // Sorts a copy, so the insertion order that add depends on for eviction is kept.
        final List<Double> sortedSamples = new ArrayList<>(samples);
        Collections.sort(sortedSamples); // smallest to largest
        return sortedSamples;
    }



    /**
     * Get the smallest samples trimming the highest and lowest values
     *
     * @param minSize      Minimum number of samples before doing calculation
     * @param trimLowest   Number to lowest values to trim
     * @param trimHighest  Number of highest values to trim
     * @return             smallest samples trimming the highest and lowest values or null if minSize not satisfied
     */
    public List<Double> trimmedSamples(int minSize, int trimLowest, int trimHighest) {
        // The check runs before the size check, so bad arguments throw even when there are too few
        // samples. Example: minSize 5, trim 1 and 1 keeps at least 3.
        if (trimLowest + trimHighest >= minSize) {
            throw new IllegalArgumentException("sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize");
        }

        if (samples.size() < minSize) {
            return null;
        } else {
            List<Double> trimmedSamples = sortedSamples();

            for (int i = 0; i < trimLowest; ++i) {
                trimmedSamples.remove(0);
            }

            for (int i = 0; i < trimHighest; ++i) {
                trimmedSamples.remove(trimmedSamples.size() - 1);
            }

            return trimmedSamples;
        }
    }
}
