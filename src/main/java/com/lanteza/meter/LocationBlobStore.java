/*
 * Saves each run's location track as binary blobs in the locationBlob table. Each track point is
 * packed into one fixed-size LocationRecord and copied into a memory buffer that holds up to 2048
 * records. start reloads the run's last blob into that buffer if it is not full, so new samples
 * continue it. apply appends a record and flushes first when the buffer is full. stop flushes what
 * is left. Comparing storedBlobCount with blobIndex decides whether a flush inserts a new row or
 * rewrites an existing one.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class LocationBlobStore extends AbstractSlot {

    static class LocationRecord extends RecordBase {
        /**
         * One layout is shared by every record. Latitude and longitude get long-width slots and
         * are written with putDouble; the other fields get int-width slots and are written with
         * putFloat.
         */
        private static final FieldLayout SCHEMA = new FieldLayout();
        static {
            SCHEMA.addLong("latitude");
            SCHEMA.addLong("longitude");
            SCHEMA.addInt("wcTimeOffset");
            SCHEMA.addInt("clTimeOffset");
            SCHEMA.addInt("hAccuracy");
            SCHEMA.addInt("altitude");
            SCHEMA.addInt("vAccuracy");
            SCHEMA.addInt("sAltitude");
            SCHEMA.addInt("speed");
            SCHEMA.addInt("course");
        }

        LocationRecord() {
            super(SCHEMA);
        }

        Float getWcTimeOffset() { return this.getFloat("wcTimeOffset"); }
        void setAltitude(float value) { this.putFloat("altitude", value); }
        void setClTimeOffset(float value) { this.putFloat("clTimeOffset", value); }
        void setCourse(float value) { this.putFloat("course", value); }
        void setHAccuracy(float value) { this.putFloat("hAccuracy", value); }
        void setLatitude(double value) { this.putDouble("latitude", value); }
        void setLongitude(double value) { this.putDouble("longitude", value); }
        void setSAltitude(float value) { this.putFloat("sAltitude", value); }
        void setSpeed(float value) { this.putFloat("speed", value); }
        void setVAccuracy(float value) { this.putFloat("vAccuracy", value); }
        void setWcTimeOffset(float value) { this.putFloat("wcTimeOffset", value); }
        Float getAltitude() { return this.getFloat("altitude"); }
        Float getClTimeOffset() { return this.getFloat("clTimeOffset"); }
        Float getCourse() { return this.getFloat("course"); }
        Float getHAccuracy() { return this.getFloat("hAccuracy"); }
        Double getLatitude() { return this.getDouble("latitude"); }
        Double getLongitude() { return this.getDouble("longitude"); }
        Float getSAltitude() { return this.getFloat("sAltitude"); }
        Float getSpeed() { return this.getFloat("speed"); }
        Float getVAccuracy() { return this.getFloat("vAccuracy"); }
    }

    /**
     * blobID of the blob the buffer is currently filling.
     */
    private int blobIndex;
    /**
     * Number of rows stored for this run; when it equals blobIndex, the current blob has no row
     * yet.
     */
    private int storedBlobCount;
    /**
     * Records held in buffer, including any reloaded by start; apply keeps it at 2048 or fewer.
     */
    private int pendingSamples;
    /**
     * A single record is reused for every sample; apply refills all its fields before copying its
     * bytes out.
     */
    private LocationRecord record;
    private final int recordSize;
    private final int blockSize;
    private byte[] buffer;

    LocationBlobStore() {
        this.blobIndex = 0;
        this.storedBlobCount = 0;
        this.pendingSamples = 0;
        this.record = new LocationRecord();
        this.recordSize = this.record.size();
        // each blob holds up to 2048 samples
        this.blockSize = this.recordSize*2048;
        this.buffer = new byte[this.blockSize];
    }

    // Writes the buffered samples into the current blob; moves on to a new blob once it is full.
    private void flushBlock() {
       if (this.pendingSamples > 0) {
           // Only the filled part is written. For example, 10 pending samples write 10*recordSize
           // bytes, not the whole blockSize.
           int n = this.pendingSamples*this.recordSize;
           byte[] blockData = new byte[n];
           System.arraycopy(this.buffer, 0, blockData, 0, n);

           // The first flush of a blob inserts its row. Later flushes of the same blob rewrite the
           // whole row, because the buffer still holds the earlier records as well as the new
           // ones.
           if (this.storedBlobCount == this.blobIndex) {
               SqlStatement sql = SqlStatement.getCached("INSERT INTO locationBlob(runID, blobID, blob) VALUES (?, ?, ?)");
               sql.bindInt(this.getIndex());
               sql.bindInt(this.blobIndex);
               sql.bindBlob(blockData);
               sql.step();
               sql.resetAndDeactivate();
               ++this.storedBlobCount;
           } else {
               SqlStatement sql = SqlStatement.getCached("UPDATE locationBlob SET blob=? WHERE runID=? AND blobID=?");
               sql.bindBlob(blockData);
               sql.bindInt(this.getIndex());
               sql.bindInt(this.blobIndex);
               sql.step();
               sql.resetAndDeactivate();
           }

           // The blob advances only after a full buffer has been saved, so no records are lost
           // when moving to the next blobID.
           if (this.pendingSamples >= 2048) {
               ++this.blobIndex;
               this.pendingSamples = 0;
               Arrays.fill(this.buffer, (byte)0);
           }
       }
    }

    @Override
    void apply(TrackPoint trackPoint, RunState state) {
        // Samples are recorded only when blob storage is enabled, the run id is valid and this
        // slot is active.
        if (AppUtils.locationBlobsEnabled && RunStore.isValidRunId(this.getIndex()) && this.isActive()) {
            // Flushing only when the buffer is full means the database is written about once per
            // 2048 samples, plus once at stop.
            if (this.pendingSamples >= 2048)
                this.flushBlock();

            this.record.setLatitude(trackPoint.getLatitude());
            this.record.setLongitude(trackPoint.getLongitude());
            // Both time offsets are seconds since the slot's first time point, narrowed to float.
            this.record.setWcTimeOffset((float)trackPoint.getTimeValue().secondsSince(this.getFirst()));
            this.record.setClTimeOffset((float)trackPoint.getTimeStamp().secondsSince(this.getFirst()));
            this.record.setHAccuracy((float)trackPoint.getAccuracy());
            // isValid decides which track point values fill the three altitude slots.
            if (trackPoint.isValid()) {
                this.record.setAltitude((float)trackPoint.getAltitudeMax());
                this.record.setVAccuracy((float)trackPoint.getAltitudeMin());
                this.record.setSAltitude((float)trackPoint.getAltitude());
            } else {
                this.record.setAltitude((float)trackPoint.getAltitude());
                this.record.setVAccuracy((float)trackPoint.getAccuracyValue());
                this.record.setSAltitude(-11000);
            }
            this.record.setSpeed((float)trackPoint.getSpeed());
            this.record.setCourse((float)trackPoint.getBearing());

            byte[] recordData = this.record.getData();
            // Each record goes at the next free slot: the third sample lands at offset
            // 2*recordSize.
            System.arraycopy(recordData, 0, this.buffer, this.pendingSamples*this.recordSize, this.recordSize);
            ++this.pendingSamples;
        }
    }

    @Override
    void start(int index, TimePoint timeBase, TimePoint baseTime, TimePoint baseLimit, double baseDistance) {
        super.start(index, timeBase, baseTime, baseLimit, baseDistance);

        // The last stored blob is taken to have blobID count-1.
        SqlStatement sql1 = SqlStatement.getCached("SELECT COUNT(*) FROM locationBlob WHERE runID=?");
        sql1.bindInt(index);
        sql1.step();
        this.storedBlobCount = sql1.getInt();
        sql1.resetAndDeactivate();

        // Resume appending to the last stored blob.
        if (this.storedBlobCount > 0) {
            this.blobIndex = this.storedBlobCount - 1;
            SqlStatement sql2 = SqlStatement.getCached("SELECT blob FROM locationBlob WHERE runID=? AND blobID=?");
            sql2.bindInt(index);
            sql2.bindInt(this.blobIndex);
            sql2.step();
            byte[] blockData = sql2.getBlob();
            sql2.resetAndDeactivate();
            int n = blockData.length;
            // Integer division counts the whole records in the stored blob. For example, a
            // 100-record blob gives pendingSamples 100 and storedBlobCount 1 = blobIndex+1, so the
            // next flush UPDATEs that same row with the appended records.
            this.pendingSamples = n / this.recordSize;
            // A full stored blob is not reopened: blobIndex moves to the count, so the next flush
            // INSERTs a new row.
            if (this.pendingSamples >= 2048) {
                ++this.blobIndex;
                this.pendingSamples = 0;
                Arrays.fill(this.buffer, (byte)0);
            } else {
                System.arraycopy(blockData, 0, this.buffer, 0, n);
                // Zeroing the tail clears bytes left from an earlier run in the reused buffer.
                if (n < this.blockSize) Arrays.fill(this.buffer, n, this.blockSize, (byte)0);
            }
        } else {
            this.blobIndex = 0;
            this.pendingSamples = 0;
            Arrays.fill(this.buffer, (byte)0);
        }
    }

    @Override
    void stop(TimePoint baseEndTime) {
        // The partial blob is saved before the base class finishes stopping.
        this.flushBlock();

        super.stop(baseEndTime);
    }

    @Override
    boolean canStop() { return true; }

}
