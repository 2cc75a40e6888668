/*
 * Outcome of setting a workout status: either success or failure.
 */
package model;

public enum SetStatusResult {
    SUCCESS,
    FAIL
}
