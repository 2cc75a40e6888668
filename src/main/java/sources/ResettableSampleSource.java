package sources;

import app.feature.SampleSource;

/**
 * A sample source whose accumulated state can be cleared.
 */
public interface ResettableSampleSource extends SampleSource {
    /**
     * Clears what the source has accumulated so far.
     */
    void reset();
}
