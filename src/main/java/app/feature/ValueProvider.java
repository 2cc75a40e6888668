/*
 * Provider that exposes a single integer value through getAntId.
 */
package app.feature;

public interface ValueProvider
{
    int getAntId();
}
