/*
 * Single-method callback that is handed a ControlState, a timestamped value.
 */
package app.feature;

public interface StateListener {

	void onState(ControlState state);

}
