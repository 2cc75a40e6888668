/*
 * Success or failure outcome passed to workout event callbacks.
 */
package app.fitness.machine;

public enum GetResult {
    GET_SUCCESS,
    GET_FAILED;
}
