package app.feature;

/**
 * The selected position of one shifting component: its id (0 front, 1 rear), the selected index
 * and the number of positions.
 */
public final class ParameterValue {

    private final int id;

    private final int index;

    private final int count;

    public ParameterValue(int id, int index, int count) {
        this.id = id;
        this.index = index;
        // Stored as given; index is not checked against count, nor id against 0 or 1.
        this.count = count;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "ParameterValue [id=" + id + " " + index + "/" + count + "]";
    }
}
