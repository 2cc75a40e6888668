package app.fitness.machine;

import java.util.Collection;
import java.util.List;

/**
 * Callbacks carrying an int first argument plus an optional payload for that event.
 */
public interface MachineControlListener {
    void onPageChanged(int i);

    void onStopped();

    void onItemsUpdated(int i, Collection<DurationFormat> collection);

    void onRangeUpdated(int i, Integer num, List<Integer> list);

    void onError(int i);

    void onDataReceived(int i, RawDataSource rawDataSource);

    void onProgress(int i);
}
