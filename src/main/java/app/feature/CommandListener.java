/*
 * Single-method callback that is handed a LockCommand, a timestamped value, through
 * onRunSpeedData.
 */
package app.feature;

public interface CommandListener {

	void onRunSpeedData(LockCommand command);

}
