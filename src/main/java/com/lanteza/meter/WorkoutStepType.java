/*
 * Lists workout step kinds with fixed integer codes 0 to 51. fromCode() maps a code back through a
 * SparseArray built once when the enum class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum WorkoutStepType {
    None(0),
    RunSlow(1),
    RunSteady(2),
    RunFast(3),
    RideSlow(4),
    RideSteady(5),
    RideFast(6),
    WalkSlow(7),
    WalkSteady(8),
    WalkFast(9),
    Lap(10),
    Extra(11),
    Current(12),
    BeginInterval(13),
    ActivityCompleted(14),
    WarmUp(15),
    CoolDown(16),
    Slow(17),
    Steady(18),
    Fast(19),
    Run(20),
    Ride(21),
    Walk(22),
    WarmUpRide(23),
    WarmUpRun(24),
    WarmUpWalk(25),
    CoolDownRide(26),
    CoolDownRun(27),
    CoolDownWalk(28),
    SevenMinuteWorkout1(29),
    SevenMinuteWorkout2(30),
    SevenMinuteWorkout3(31),
    SevenMinuteWorkout4(32),
    SevenMinuteWorkout5(33),
    SevenMinuteWorkout6(34),
    SevenMinuteWorkout7(35),
    SevenMinuteWorkout8(36),
    SevenMinuteWorkout9(37),
    SevenMinuteWorkout10(38),
    SevenMinuteWorkout11(39),
    SevenMinuteWorkout12(40),
    SevenMinuteWorkout13(41),
    SevenMinuteWorkout14(42),
    SevenMinuteWorkout15(43),
    SevenMinuteWorkout16(44),
    SevenMinuteWorkout17(45),
    SevenMinuteWorkout18(46),
    SevenMinuteWorkout19(47),
    SevenMinuteWorkout20(48),
    SevenMinuteWorkout21(49),
    SevenMinuteWorkout22(50),
    SevenMinuteWorkout23(51);

    private static final SparseArray<WorkoutStepType> codeLookup;

    static {
        codeLookup = new SparseArray<>();
        for (WorkoutStepType type : EnumSet.allOf(WorkoutStepType.class)) {
            // Only the first constant with a given code is kept, so a duplicate code would resolve
            // to the earlier one.
            if (codeLookup.get(type.getCode()) == null) {
                codeLookup.put(type.getCode(), type);
            }
        }
    }

    private final int code;

    WorkoutStepType(int value) {
        code = value;
    }

    static WorkoutStepType getDefaultType() {
        // Returns RunSlow (code 1), not None (code 0).
        return RunSlow;
    }

    static WorkoutStepType getLastType() {
        // Hard-wired to the constant with the highest code, 51, rather than computed from
        // values().
        return SevenMinuteWorkout23;
    }

    static WorkoutStepType fromCode(int value) {
        // SparseArray.get returns null for a code with no constant, for example 52 or -1.
        return codeLookup.get(value);
    }

    int getCode() {
        return code;
    }
}
