/*
 * Defines the course point type codes and the IntDef annotation that lint uses to check ints
 * marked CruxFitCoursePointTypeEnum. GENERIC through SEGMENT_END run from 0 to 25 without gaps.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitCoursePointType {

    /**
     * INVALID is 0xFF (255), far outside the 0–26 range of the other constants, so it stays apart
     * from them.
     */
    public static final int INVALID = 0xFF;

    public static final int GENERIC = 0;
    public static final int SUMMIT = 1;
    public static final int VALLEY = 2;
    public static final int WATER = 3;
    public static final int FOOD = 4;
    public static final int DANGER = 5;
    public static final int LEFT = 6;
    public static final int RIGHT = 7;
    public static final int STRAIGHT = 8;
    public static final int FIRST_AID = 9;
    public static final int FOURTH_CATEGORY = 10;
    public static final int THIRD_CATEGORY = 11;
    public static final int SECOND_CATEGORY = 12;
    public static final int FIRST_CATEGORY = 13;
    public static final int HORS_CATEGORY = 14;
    public static final int SPRINT = 15;
    public static final int LEFT_FORK = 16;
    public static final int RIGHT_FORK = 17;
    public static final int MIDDLE_FORK = 18;
    public static final int SLIGHT_LEFT = 19;
    public static final int SHARP_LEFT = 20;
    public static final int SLIGHT_RIGHT = 21;
    public static final int SHARP_RIGHT = 22;
    public static final int U_TURN = 23;
    public static final int SEGMENT_START = 24;
    public static final int SEGMENT_END = 25;
    /**
     * COUNT is 26, one past SEGMENT_END (25), which equals the number of codes from GENERIC (0) to
     * SEGMENT_END. Inserting a new type before COUNT means raising COUNT to keep that equality.
     */
    public static final int COUNT = 26;

    /**
     * COUNT is also listed as an allowed value, so lint accepts it wherever the annotation
     * applies.
     */
    @IntDef({
            INVALID,
            GENERIC,
            SUMMIT,
            VALLEY,
            WATER,
            FOOD,
            DANGER,
            LEFT,
            RIGHT,
            STRAIGHT,
            FIRST_AID,
            FOURTH_CATEGORY,
            THIRD_CATEGORY,
            SECOND_CATEGORY,
            FIRST_CATEGORY,
            HORS_CATEGORY,
            SPRINT,
            LEFT_FORK,
            RIGHT_FORK,
            MIDDLE_FORK,
            SLIGHT_LEFT,
            SHARP_LEFT,
            SLIGHT_RIGHT,
            SHARP_RIGHT,
            U_TURN,
            SEGMENT_START,
            SEGMENT_END,
            COUNT,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitCoursePointTypeEnum {
    }
}
