package app.feature;

/**
 * The result of a completed spindown, passed to SpinDownListener.onResult.
 */
public interface SpinDownResult
{
}
