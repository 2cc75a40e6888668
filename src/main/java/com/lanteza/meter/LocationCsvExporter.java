/*
 * Writes one run's stored locations to a CSV file with one line per fix. It decodes each
 * fixed-size record from the run's blobs in blob order, numbers the records, and adds the
 * distance, ascent and descent from the previous fix. All of this happens in the constructor, and
 * only when the run has at least one location blob; otherwise csvWriter stays null. The other
 * methods then pass through to the writer that was built.
 */
package com.lanteza.meter;

import java.io.File;

final class LocationCsvExporter {
	private CsvWriter csvWriter;
	private byte[] cachedBytes;

	LocationCsvExporter(int runId, boolean isCompressed, boolean preserveFile) {
		if (LocationBlobs.countForRun(runId) > 0) {
			MeterApplication.hookBeforeLaunch();
			String url = RunStore.buildFileName(runId, "csv", ViewType.Locations);
			this.csvWriter = new CsvWriter(url, preserveFile);
			this.csvWriter.setGzipOnClose(isCompressed);

			// Tells formatCoordinate whether the list separator is a comma.
			boolean useCommaSeparator = AppUtils.listSeparator.equals(",");

			// The header names are fixed literal strings, not localized, and are written in the
			// same order as the fields in the loop.
			this.csvWriter.writeField("sequenceID");
			this.csvWriter.writeField("wcTimeOffset");
			this.csvWriter.writeField("clTimeOffset");
			this.csvWriter.writeField("latitude");
			this.csvWriter.writeField("longitude");
			this.csvWriter.writeField("hAccuracy");
			this.csvWriter.writeField("altitude");
			this.csvWriter.writeField("vAccuarcy");
			this.csvWriter.writeField("sAltitude");
			this.csvWriter.writeField("speed");
			this.csvWriter.writeField("course");
			this.csvWriter.writeField("distance");
			this.csvWriter.writeField("ascent");
			this.csvWriter.writeField("descent");
			this.csvWriter.writeNewline();

			SqlStatement stmt = new SqlStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
			stmt.bindInt(runId);

			// One record object is reused for every fix, and its getters read the bytes copied
			// into its buffer.
			LocationBlobStore.LocationRecord record = new LocationBlobStore.LocationRecord();
			int recordSize = record.getRecordSize();
			byte[] recordBuffer = record.getBuffer();

			int sequenceId = 0;
			// The previous point and altitude live outside the blob loop, so the deltas carry
			// across blob boundaries.
			double previousAltitude = 0.0;
			TrackPoint previousPoint = null;

			while (stmt.step()) {
				byte[] blobData = stmt.getBlob();
				// Any trailing bytes short of a whole record are ignored; a 100-byte blob with
				// 32-byte records yields 3 records.
				int recordCount = blobData.length / recordSize;

				for (int i = 0; i < recordCount; i++) {
					// Each blob holds fixed-size records; copy one into the record's buffer to decode it
					System.arraycopy(blobData, i * recordSize, recordBuffer, 0, recordSize);

					this.csvWriter.writeField(AppUtils.formatNumber(sequenceId));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getWcTimeOffset()));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getClTimeOffset()));
					this.csvWriter.writeField(AppUtils.formatCoordinate(record.getLatitude(), useCommaSeparator));
					this.csvWriter.writeField(AppUtils.formatCoordinate(record.getLongitude(), useCommaSeparator));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getHAccuracy()));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getAltitude()));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getVAccuracy()));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getSAltitude()));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getSpeed()));
					this.csvWriter.writeField(AppUtils.formatDecimal(record.getCourse()));

					double distance = 0.0;
					double ascent = 0.0;
					double descent = 0.0;
					// The first fix gets zero distance, ascent and descent.
					if (previousPoint != null) {
						TrackPoint currentPoint = new TrackPoint(record.getLatitude(), record.getLongitude());
						distance = currentPoint.distanceToPoint(previousPoint);
						// Only one of ascent or descent is non-zero per fix; going from 100 to 104
						// gives an ascent of 4, and then to 101 a descent of 3.
						if (record.getAltitude() > previousAltitude) {
							ascent = record.getAltitude() - previousAltitude;
						} else {
							descent = previousAltitude - record.getAltitude();
						}
						previousPoint = currentPoint;
					} else {
						previousPoint = new TrackPoint(record.getLatitude(), record.getLongitude());
					}
					previousAltitude = record.getAltitude();

					this.csvWriter.writeField(AppUtils.formatDecimal(distance));
					this.csvWriter.writeField(AppUtils.formatDecimal(ascent));
					this.csvWriter.writeField(AppUtils.formatDecimal(descent));
					this.csvWriter.writeNewline();

					sequenceId++;
				}
			}

			// The statement is closed and the file finished before the after-launch hook runs.
			stmt.close();
			this.csvWriter.close();
			MeterApplication.hookAfterLaunch();
		}
	}

	byte[] getBytes() {
		// The bytes are read from the writer once and cached, so later calls return the same
		// array.
		if (this.cachedBytes != null) {
			return this.cachedBytes;
		}
		this.cachedBytes = this.csvWriter.getBytes();
		return this.cachedBytes;
	}

	File getFile() {
		return this.csvWriter.getFile();
	}

	String getName() {
		return this.csvWriter.getFileName();
	}

	/**
	 * Passes the flag to the writer's setRetainFile.
	 */
	void setCompressed(boolean retainFile) {
		this.csvWriter.setRetainFile(retainFile);
	}
}
