package machine;

/**
 * The control features that a fitness machine reports.
 */
public interface ControlFeatures {
}
