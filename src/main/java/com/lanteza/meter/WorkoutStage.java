/*
 * Lists workout phases with integer codes from 0 for none to 3 for cool-down, indexed by code at
 * class initialization for reverse lookup.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum WorkoutStage {

    None        (0),
    WarmUp      (1),
    Workout     (2),
    CoolDown    (3);

    private static final SparseArray<WorkoutStage> byCode = new SparseArray<>();

    static {

        for (WorkoutStage workoutStage : EnumSet.allOf(WorkoutStage.class)) {
            if (byCode.get(workoutStage.getCode()) == null) {
                byCode.put(workoutStage.getCode(), workoutStage);
            }
        }
    }

    private final int code;

    WorkoutStage(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code with no stage, for example 7.
     */
    static WorkoutStage fromCode(int code) {
        return byCode.get(code);
    }

    /**
     * True for any code above None's 0, so warm-up, workout and cool-down; a null stage throws.
     */
    static boolean isActive(WorkoutStage stage) {
        return stage.getCode() > None.getCode();
    }

    int getCode() {
        return this.code;
    }
}
