package com.lanteza.meter;

/**
 * A name that is either the user's own text or, while no text is set, the localized name of the
 * metric whose code is the id. The id and the text are stored as they are given.
 */
final class LocalizedName
{
    private int id;

    private String text;

    int getId()
    {
        return this.id;
    }

    /**
     * The text as stored, null when none was given.
     */
    String getNameText()
    {
        return this.text;
    }

    void set(int id, String text)
    {
        this.id = id;
        this.text = text;
    }

    /**
     * Clears any text, so getName falls back to the metric name.
     */
    void set(int id)
    {
        set(id, null);
    }

    void setText(String text)
    {
        this.text = text;
    }

    String getText()
    {
        return this.text;
    }

    /**
     * The text when one is set, otherwise the metric name for the id, or null for an id that names
     * no metric.
     */
    String getName()
    {
        // An empty text counts as none, so the metric name is used instead.
        if (this.text != null && this.text.length() != 0)
        {
            return this.text;
        }
        ActivityMetric metric = ActivityMetric.fromCode(this.id);
        return (metric != null) ? ActivityZoneSet.getMetricName(metric) : null;
    }
}
