/*
 * Supplies the parameter type that a get result refers to.
 */
package app.fitness.machine;

public interface ParameterSource {
    ParameterType getParameter();
}
