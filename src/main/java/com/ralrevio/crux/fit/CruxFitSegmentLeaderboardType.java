/*
 * Holds int constants naming segment leaderboard types, plus a source-retained annotation for
 * marking int values that take them.
 */
package com.ralrevio.crux.fit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitSegmentLeaderboardType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitSegmentLeaderboardTypeEnum {}

    public static final int OVERALL = 0;
    public static final int PERSONAL_BEST = 1;
    public static final int CONNECTIONS = 2;
    public static final int GROUP = 3;
    public static final int CHALLENGER = 4;
    public static final int KOM = 5;
    public static final int QOM = 6;
    public static final int PR = 7;
    public static final int GOAL = 8;
    public static final int RIVAL = 9;
    public static final int CLUB_LEADER = 10;

    /**
     * COUNT is the number of types, one past CLUB_LEADER, so 0 to COUNT-1 covers every type;
     * INVALID at 255 lies outside that range.
     */
    public static final int COUNT = 11;

    public static final int INVALID = 255;
}
