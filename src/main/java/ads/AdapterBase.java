package ads;

/**
 * Base of the ad mediation adapters. It holds no state and asks nothing of its subclasses; each
 * adapter brings its own loading and listener calls.
 */
public abstract class AdapterBase {
}
