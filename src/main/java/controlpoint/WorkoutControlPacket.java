/*
 * Response packet that holds an integer workout state and converts it to a WorkoutCommand on
 * request.
 */
package controlpoint;

import app.logging.TagLogger;
import app.fitness.machine.WorkoutCommand;

public class WorkoutControlPacket extends CccprPacket {
    private int state;

    public WorkoutControlPacket() {
    }


    @Override
    public String toString() {
        // Prints the raw integer, not the mapped command.
        return "GCCCPR_WorkoutControlPacket [" + state + "]";
    }

    public WorkoutCommand getState() {
        // Values 0 to 3 map to START, STOP, PAUSE and RESUME in that order, so the result is never
        // null.
        switch (state) {
            case 0:
                return WorkoutCommand.START;
            case 1:
                return WorkoutCommand.STOP;
            case 2:
                return WorkoutCommand.PAUSE;
            case 3:
                return WorkoutCommand.RESUME;
        }
        // Unexpected state value: report it and fall back to START
        TagLogger.logStatic(state);
        return WorkoutCommand.START;
    }

}
