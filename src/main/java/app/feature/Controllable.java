/*
 * Lifecycle contract made of three no-argument calls, start, stop and reset; the interface itself
 * imposes no order on them.
 */
package app.feature;

public interface Controllable {

	void start();

	void stop();

	void reset();

}
