/*
 * Single-method callback that is handed an AckState, a timestamped telemetry value.
 */
package app.feature;

public interface AckListener {

	void onAck(AckState ackState);

}
