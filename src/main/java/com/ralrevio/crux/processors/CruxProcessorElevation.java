/*
 * Wraps a native elevation processor. Each call to calculate passes one sample (time, elevation,
 * speed, distance) to the native object and unpacks the returned five-value array into an
 * immutable result. That result holds grade, vertical speed, elapsed delta and ascent and descent
 * deltas. CSV logging is optional shared state: startCsvLogging opens a writer with fixed columns,
 * calculate fills one row per sample through setCsvCell, and stopCsvLogging closes it. The native
 * object is created in the constructor only when CruxObject.CRUX_OK is set, and it is released
 * through onDestroyCppObj.
 */
package com.ralrevio.crux.processors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.io.IOException;

import app.logging.CsvWriter;

/**
 * Calculates grade and vertical speed.
 */
public class CruxProcessorElevation extends CruxObject {

    private static final String TAG = "CruxProcessorElevation";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    public CruxProcessorElevation() {
        super();
        // When CRUX_OK is false, initCppObj is not called at all.
        if (CruxObject.CRUX_OK) initCppObj(create_cpp_obj());
    }

    /**
     * Non-null only between a successful startCsvLogging and stopCsvLogging; while it is null,
     * every setCsvCell call does nothing.
     */
    private CsvWriter mCsv;

    /**
     * Sets one named cell of the current row; passing closeRow ends the row, so all of a sample's
     * other cells must be set before the call that passes true.
     */
    private void setCsvCell(@NonNull String cellName, @NonNull Object cellValue, boolean closeRow) {
        if (mCsv == null) return;
        mCsv.setValue(cellName, cellValue);
        if (closeRow) mCsv.endRow();
    }

    @Nullable
    public CruxProcessorElevationResult calculate(
            long inRawTimeMs,
            double inElevationM,
            double inSpeedMps,
            double inDistanceM) {

        // Inputs are written before the native call, so a failed sample still leaves its inputs in
        // the row.
        setCsvCell("timeMs", inRawTimeMs, false);
        setCsvCell("elevationM", inElevationM, false);
        setCsvCell("speedMps", inSpeedMps, false);
        setCsvCell("distanceM", inDistanceM, false);

        double[] result = calculate_elevation(mCppObj, inRawTimeMs, inElevationM, inSpeedMps, inDistanceM);
        // A null array marks a native failure: the row is closed with an error marker in the
        // result column and the caller gets null.
        if (result == null) {
            setCsvCell("result", "error-in-crux_processor_elevation", true);
            return null;
        }

        // The array layout is fixed by the native side: index 0 is grade, 1 is vertical speed, 2
        // is elapsed milliseconds stored as a double and truncated to long, 3 is ascent delta and
        // 4 is descent delta. For example, 1000.9 at index 2 becomes deltaMs 1000.
        double gradeDeg = result[0];
        double vertSpeedMps = result[1];
        long deltaMs = (long) result[2];
        double deltaAscentM = result[3];
        double deltaDescentM = result[4];

        setCsvCell("gradeDeg", gradeDeg, false);
        setCsvCell("deltaAscentM", deltaAscentM, false);
        setCsvCell("deltaDescentM", deltaDescentM, false);
        // vertSpeedMps is the last cell written, so it carries closeRow=true and finishes the row.
        setCsvCell("vertSpeedMps", vertSpeedMps, true);

        return new CruxProcessorElevationResult(deltaMs, deltaAscentM, deltaDescentM, gradeDeg, vertSpeedMps);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public void startCsvLogging(@NonNull File csvFile) {
        // A second start while logging is active is ignored, and the existing writer stays open.
        if (mCsv != null) return;
        CsvWriter.CsvWriterBuilder csvBuilder = new CsvWriter.CsvWriterBuilder(csvFile, true);
        // These column names must match the names used in calculate's setCsvCell calls.
        csvBuilder.addColumn("timeMs");
        csvBuilder.addColumn("elevationM");
        csvBuilder.addColumn("speedMps");
        csvBuilder.addColumn("distanceM");
        csvBuilder.addColumn("result");
        csvBuilder.addColumn("gradeDeg");
        csvBuilder.addColumn("deltaAscentM");
        csvBuilder.addColumn("deltaDescentM");
        csvBuilder.addColumn("vertSpeedMps");
        try {
            mCsv = csvBuilder.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopCsvLogging() {
        if (mCsv == null) return;
        mCsv.close();
        // Clearing the field lets a later startCsvLogging open a new file.
        mCsv = null;
    }

    //
    // Native
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    @Nullable
    private native double[] calculate_elevation(
            long cppObj,
            long inRawTimeMs,
            double inElevationM,
            double inSpeedMps,
            double inDistanceM);

    //
    // CruxProcessorElevationResult
    //

    public static class CruxProcessorElevationResult {

        public long getDeltaMs() {
            return deltaMs;
        }

        public double getGradeDeg() {
            return gradeDeg;
        }

        public double getVertSpeedMps() {
            return vertSpeedMps;
        }

        public double getDeltaAscentM() {
            return deltaAscentM;
        }

        public double getDeltaDescentM() {
            return deltaDescentM;
        }

        private final double gradeDeg;
        private final double vertSpeedMps;
        private final long deltaMs;
        private final double deltaAscentM;
        private final double deltaDescentM;

        /**
         * Private, so only calculate creates results; the parameter order differs from the field
         * order, so callers must pass deltaMs first and vertSpeedMps last.
         */
        private CruxProcessorElevationResult(long deltaMs, double deltaAscentM, double deltaDescentM, double gradeDeg, double vertSpeedMps) {
            this.gradeDeg = gradeDeg;
            this.vertSpeedMps = vertSpeedMps;
            this.deltaMs = deltaMs;
            this.deltaAscentM = deltaAscentM;
            this.deltaDescentM = deltaDescentM;
        }
    }

}
