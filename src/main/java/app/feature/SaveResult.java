/*
 * Whether an activity was saved (0x00) or discarded for its length (0x01). fromCode scans the
 * values and returns null for any other code, e.g. 0x02.
 */
package app.feature;

public enum SaveResult
{
    DISCARDED_LENGTH(0x01), SAVED(0x00);

    private final int code;

    public static final SaveResult[] VALUES = values();

    private SaveResult(int code)
    {
        this.code = code;
    }

    public static SaveResult fromCode(int code)
    {
        for (SaveResult value : VALUES)
        {
            if (value.code == code)
                return value;
        }
        return null;
    }
}
