/*
 * Holds one split's index, time sample, label, name and description. Fields start as 0 or null,
 * and only name, sample and description can be read back.
 */
package com.lanteza.meter;

final class SplitRecord
{
    private int index;
    private TimePoint sample;
    private String label;
    private String name;
    private String description;

    String getDescription() {
        return description;
    }

    void setDescription(final String description) {
        this.description = description;
    }

    void setIndex(final int index) {
        this.index = index;
    }

    void setName(final String name) {
        this.name = name;
    }

    void setSample(final TimePoint sample) {
        this.sample = sample;
    }

    void setLabel(final String label) {
        this.label = label;
    }

    String getName() {
        return this.name;
    }

    /**
     * Returns the stored TimePoint reference, which is null until setSample is called.
     */
    TimePoint getSample() {
        return this.sample;
    }
}
