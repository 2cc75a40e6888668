/*
 * Operation outcomes; isSuccess is true only for SUCCESS.
 */
package app.feature;

public enum ResultStatus
{
    BUSY, CONFIG_ERROR, CONNECTION_ERROR, DEVICE_ERROR,
    LOAD_ALREADY_IN_PROGRESS, SUCCESS, TIMEOUT;

    public boolean isSuccess()
    {
        return this == SUCCESS;
    }
}
