/*
 * Callbacks reporting the outcomes of workout control: command and parameter errors tagged with a
 * ControlError, and results for connection, parameter gets and session settings, each with a
 * GetResult.
 */
package app.fitness.machine;

import machine.ControlFeatures;

public interface WorkoutEventListener {
    void onCommandError(WorkoutCommand workoutCommand, ControlError controlError);

    void onConnectionResult(GetResult getResult, ControlFeatures connectionResult);

    void onGetResult(GetResult getResult, ParameterType parameterType, ParameterSource parameterSource);

    void onParameterError(ParameterType parameterType, ControlError controlError);

    void onSessionResult(GetResult getResult, SimSettings sessionResult);
}
