/*
 * Reads a FIT activity file with the Garmin FIT decoder and extracts a few times and the sport.
 * The parser registers itself for session, record, lap and activity messages. Each handler keeps
 * the first value it sees for its fields; the record handler also tracks the latest record time.
 * After decoding, parseFile picks a primary time from the best available message, derives a start
 * time and uses the activity's local timestamp as the recording id. The getters are meaningful
 * only after parseFile returns true.
 */
package com.lanteza.meter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

final class RunFileParser implements SessionMesgListener, RecordMesgListener, LapMesgListener, ActivityMesgListener {
    private DateTime infoSeries;
    private DateTime adjustedSeries;
    private DateTime primarySeries;
    private DateTime derivedSeries;
    private Float totalElapsedTime;
    private String errorMessage;
    private Long recordingId;

    private Long timestamp;
    private DateTime timeSeries;

    private JSONObject json;
    private DateTime distanceSeries;
    private DateTime cadenceDataSeries;
    private Sport sport;
    private SubSport subSport;

    private DateTime routeSeries;
    private DateTime lastRouteSeries;

    RunFileParser(JSONObject json) {
        this.json = json;
        this.timeSeries = null;
        this.infoSeries = null;
        this.adjustedSeries = null;
        this.primarySeries = null;
        this.derivedSeries = null;
        this.totalElapsedTime = null;
        this.timestamp = null;
        this.recordingId = null;
        this.sport = null;
        this.subSport = null;
        this.distanceSeries = null;
        this.cadenceDataSeries = null;
        this.lastRouteSeries = null;
        this.routeSeries = null;
    }

    @Override
    public void onMesg(SessionMesg info) {
        if (this.infoSeries == null) {
            this.infoSeries = info.getTimestamp();
        }
        if (this.adjustedSeries == null) {
            this.adjustedSeries = info.getStartTime();
        }
        if (this.totalElapsedTime == null) {
            this.totalElapsedTime = info.getTotalElapsedTime();
        }
        if (this.sport == null) {
            this.sport = info.getSport();
        }
        if (this.subSport == null) {
            this.subSport = info.getSubSport();
        }
    }

    /**
     * Returns false when the file cannot be opened or the decoder throws, and errorMessage then
     * holds the exception's localized message. The stream is closed even after a decoding failure,
     * and the time fields are resolved only when no error was recorded.
     */
    boolean parseFile(File file) {
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(file);
        } catch (FileNotFoundException nf) {
            this.errorMessage = nf.getLocalizedMessage();
        }
        if (istream != null) {
            Decode reader = new Decode();
            MesgBroadcaster dispatcher = new MesgBroadcaster(reader);
            dispatcher.addListener((SessionMesgListener) this);
            dispatcher.addListener((RecordMesgListener) this);
            dispatcher.addListener((LapMesgListener) this);
            dispatcher.addListener((ActivityMesgListener) this);
            try {
                reader.read(istream, dispatcher);
            } catch (Exception ex) {
                this.errorMessage = ex.getLocalizedMessage();
            }
            try {
                istream.close();
            } catch (IOException nf) {
                //nop
            }
        }
        // The primary time is chosen in this order: activity timestamp, session timestamp, first
        // lap timestamp, last record timestamp. If none arrived, it stays null.
        if (this.errorMessage == null) {
            if (this.timeSeries != null) {
                primarySeries = this.timeSeries;
            } else if (this.infoSeries != null) {
                primarySeries = this.infoSeries;
            } else if (this.distanceSeries != null) {
                primarySeries = this.distanceSeries;
            } else if (this.lastRouteSeries != null) {
                primarySeries = this.lastRouteSeries;
            }
            if (this.adjustedSeries != null) {
                this.derivedSeries = this.adjustedSeries;
            } else {

                // Without an adjusted series, derive one by offsetting the primary series
                if (this.totalElapsedTime != null) {
                    if (this.primarySeries != null) {
                        // The derived time is a separate copy, so add does not shift the primary
                        // time. For example, a primary time T with an elapsed time of 3600 gives T
                        // moved back by 3600.
                        this.derivedSeries = new DateTime(this.primarySeries);
                        this.derivedSeries.add(-this.totalElapsedTime);
                    }
                }
            }
            // The local timestamp from the first activity message becomes the recording id;
            // without one it stays null.
            if (this.timestamp != null) {
                recordingId = this.timestamp;
            }
        }
        return this.errorMessage == null;
    }

    @Override
    public void onMesg(RecordMesg info) {
        // routeSeries keeps the first record time, while every record overwrites lastRouteSeries,
        // so it ends at the final record.
        if (this.routeSeries == null) {
            this.routeSeries = info.getTimestamp();
        }
        this.lastRouteSeries = info.getTimestamp();
    }

    @Override
    public void onMesg(LapMesg info) {
        // The lap timestamp and start time come from the first lap only.
        if (this.distanceSeries == null) {
            this.distanceSeries = info.getTimestamp();
        }
        if (this.cadenceDataSeries == null) {
            this.cadenceDataSeries = info.getStartTime();
        }
    }

    @Override
    public void onMesg(ActivityMesg info) {
        // The first activity message supplies both the timestamp used for the primary time and the
        // local timestamp used as the recording id.
        if (timeSeries == null) {
            this.timeSeries = info.getTimestamp();
        }
        if (this.timestamp == null) {
            this.timestamp = info.getLocalTimestamp();
        }
    }

    String getErrorMessage() {
        return this.errorMessage;
    }

    DateTime getPrimarySeries() {
        return this.primarySeries;
    }

    Long getRecordingId() {
        return this.recordingId;
    }

    Sport getSport() {
        return this.sport;
    }

    SubSport getSubSport() {
        return this.subSport;
    }

    DateTime getDerivedSeries() {
        return this.derivedSeries;
    }
}
