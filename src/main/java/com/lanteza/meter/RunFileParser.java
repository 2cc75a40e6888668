package com.lanteza.meter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Collects series from parser callbacks and, after parsing, picks the primary and derived series.
 */
final class RunFileParser implements q1.e_2, q1.j5_2, q1.e3_2, q1.t4_2 {
    private q1.n0_2 infoSeries;
    private q1.n0_2 adjustedSeries;
    private q1.n0_2 primarySeries;
    private q1.n0_2 derivedSeries;
    private Float altitudeOffset;
    private String errorMessage;
    private Long recordingId;

    private Long timestamp;
    private q1.n0_2 timeSeries;

    private JSONObject json;
    private q1.n0_2 distanceSeries;
    private q1.n0_2 cadenceDataSeries;
    private q1.t5_2 speedSeries;
    private q1.z5_2 cadenceSeries;

    private q1.n0_2 routeSeries;
    private q1.n0_2 lastRouteSeries;

    RunFileParser(JSONObject json) {
        this.json = json;
        this.timeSeries = null;
        this.infoSeries = null;
        this.adjustedSeries = null;
        this.primarySeries = null;
        this.derivedSeries = null;
        this.altitudeOffset = null;
        this.timestamp = null;
        this.recordingId = null;
        this.speedSeries = null;
        this.cadenceSeries = null;
        this.distanceSeries = null;
        this.cadenceDataSeries = null;
        this.lastRouteSeries = null;
        this.routeSeries = null;
    }

    /**
     * Each field keeps the first value it receives, so later callbacks cannot overwrite it.
     */
    @Override
    public void a(q1.i5_2 info) {
        if (this.infoSeries == null) {
            this.infoSeries = info.e();
        }
        if (this.adjustedSeries == null) {
            this.adjustedSeries = info.K();
        }
        if (this.altitudeOffset == null) {
            this.altitudeOffset = info.R();
        }
        if (this.speedSeries == null) {
            this.speedSeries = info.J();
        }
        if (this.cadenceSeries == null) {
            this.cadenceSeries = info.L();
        }
    }

    /**
     * Returns false with an error message if the file cannot be opened or parsing throws. In those
     * cases the primary and derived series are not chosen.
     */
    boolean parseFile(File file) {
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(file);
        } catch (FileNotFoundException nf) {
            this.errorMessage = nf.getLocalizedMessage();
        }
        if (istream != null) {
            q1.o0_2 reader = new q1.o0_2();
            q1.o3_2 dispatcher = new q1.o3_2(reader);
            dispatcher.c(this);
            dispatcher.g(this);
            dispatcher.e(this);
            dispatcher.f(this);
            try {
                reader.i(istream, dispatcher);
            } catch (Exception ex) {
                this.errorMessage = ex.getLocalizedMessage();
            }
            try {
                istream.close();
            } catch (IOException nf) {
                //nop
            }
        }
        // Primary series priority is time, then info, then distance, then the last route series.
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
                if (this.altitudeOffset != null) {
                    if (this.primarySeries != null) {
                        this.derivedSeries = new q1.n0_2(this.primarySeries);
                        // The offset is subtracted from a copy so the primary series stays
                        // unchanged.
                        this.derivedSeries.a(-this.altitudeOffset);
                    }
                }
            }
            if (this.timestamp != null) {
                recordingId = this.timestamp;
            }
        }
        return this.errorMessage == null;
    }

    @Override
    public void c(q1.s4_2 info) {
        if (this.routeSeries == null) {
            this.routeSeries = info.e();
        }
        // Unlike the other series, the route series keeps the first value while lastRouteSeries
        // always takes the latest.
        this.lastRouteSeries = info.e();
    }

    @Override
    public void d(q1.d3_2 info) {
        if (this.distanceSeries == null) {
            this.distanceSeries = info.e();
        }
        if (this.cadenceDataSeries == null) {
            this.cadenceDataSeries = info.J();
        }
    }

    @Override
    public void e(q1.d_2 info) {
        if (timeSeries == null) {
            this.timeSeries = info.e();
        }
        if (this.timestamp == null) {
            this.timestamp = info.z();
        }
    }

    String getErrorMessage() {
        return this.errorMessage;
    }

    q1.n0_2 getPrimarySeries() {
        return this.primarySeries;
    }

    Long getRecordingId() {
        return this.recordingId;
    }

    q1.t5_2 getSpeedSeries() {
        return this.speedSeries;
    }

    q1.z5_2 getCadenceSeries() {
        return this.cadenceSeries;
    }

    q1.n0_2 getDerivedSeries() {
        return this.derivedSeries;
    }
}
