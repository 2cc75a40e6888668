package com.ralrevio.crux.fit;

/**
 * Leaderboard entry contract implemented by CruxFitWahooSegmentLeaderboardEntryMesg; the
 * leaderboard type is a primitive int, while the other fields are nullable.
 */
public interface ICruxFitWahooSegmentLeaderboardEntryMesg extends ICruxFitMesg {

    int getSegmentLeaderboardType();

    String getName();

    Long getGroupPrimaryKey();

    Long getActivityId();

    Float getSegmentTime();

    Integer getMessageIndex();

    String getSegmentUuid();

    String getActivityIdString();
}
