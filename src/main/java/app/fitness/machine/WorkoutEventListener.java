package app.fitness.machine;

/**
 * Receives results and errors for workout commands, connection, parameter reads and sessions.
 */
public interface WorkoutEventListener {
    void onCommandError(WorkoutCommand workoutCommand, ControlError controlError);

    void onConnectionResult(GetResult getResult, ConnectionResult connectionResult);

    /**
     * The parameter type is passed alongside its source, so either can identify the reading.
     */
    void onGetResult(GetResult getResult, ParameterType parameterType, ParameterSource parameterSource);

    void onParameterError(ParameterType parameterType, ControlError controlError);

    void onSessionResult(GetResult getResult, SessionResult sessionResult);
}
