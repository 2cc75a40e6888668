/*
 * Writes a run's recorded locations as a GPX 1.1 track file, doing all the work inside the
 * constructor: it chooses where the metadata bounds come from, opens a UTF-8 writer on a file in
 * the export directory, streams the header and then every stored location record as a track point,
 * and can replace the result with a gzip copy. The writeRaw/writeFormatted helpers and writePoint
 * all share the single mWriter field and ignore write errors. Callers then read the result through
 * getOutputFile, getFileName or getBytes, and call release when done; setFinished decides whether
 * release also drops the file reference.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * GPS tracks in standard GPX format. The <wpt> (waypoints/POIs), <rte> 
 * (planned route), and <extension> (customizations) tags are not supported.  
 */
final class GpxTrackWriter {

	/* Internal constructor */
	GpxTrackWriter(int runID, boolean gzipped, boolean runLocations) {
		// Taken first so the elapsed time logged at the end covers opening the file, generating it
		// and compressing it.
		final double startTime = AppUtils.nowSeconds();
		mRunID = runID;
		mUseIndoorRouteLocations = RunStore.usesIndoors(runID);
		mUseTreadmillLocations = RunStore.isPathOnly(runID);
		mRunElevation = ElevationData.getPrimary(runID);
		// With no primary elevation data there are no track bounds to read later, so generateFile
		// falls back to the map-centre bounds.
		if (mRunElevation == null)
			mUseIndoorRouteLocations = true;

		// In this mode generateFile writes the centre as both minimum and maximum corner, giving a
		// zero-area bounds box.
		if (mUseIndoorRouteLocations) {
			RunStore.GeoPoint routeCtr = RunStore.getMapCenter(runID);
			if (routeCtr != null) {
				mMinimumLatitude = routeCtr.getLatitude();
				mMinimumLongitude = routeCtr.getLongitude();
				mMaximumLatitude = routeCtr.getLatitudeOrAltitude();
			}
		}

		mFileBytes = null;
		
		// Create report
		mFileName = RunStore.buildFileName(mRunID, "gpx", ViewType.Locations); 
		// The constructor flag only chooses the export directory; the name comes from
		// RunStore.buildFileName with the "gpx" extension.
		mReportFile = new File(AppUtils.getExportDirectory(runLocations), mFileName);
		
		// If opening fails, closeWriter and deleteOutput leave mWriter and mReportFile null, and
		// the null check on mReportFile below then skips generation entirely.
		try {
			mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mReportFile), StandardCharsets.UTF_8)); 
		}
		catch (Exception storageExc) {
			AppLog.logFormatted("RunLocationsGPX RunLocationsGPX", "exception, %s",
					storageExc.toString());
			closeWriter();
			deleteOutput();
		}
		
		if (mReportFile != null) {
			// Generate report
			final RunStore.RunInfo runInfo = RunStore.getRunInfo(mRunID);
			if (runInfo != null) {
				mRunName = mUseTreadmillLocations? RunStore.getPathname(mRunID): Route.getRouteName(runInfo.getRouteId());
				mFormat = Activity2.getById(runInfo.getActivityId());
				mActivityType = mFormat.getType();
				mStartTime = runInfo.getStartTime();
				mAppVersion = AppUtils.getAppVersion();
				mYearFormatter = new SimpleDateFormat("yyyy", AppUtils.locale);
				mNowTime = TimePoint.now();
				generateFile();
				
				// Compress report
				if (gzipped) {
					// On success the uncompressed file is deleted and both mReportFile and
					// mFileName switch to the ".gz" name; on failure any partial ".gz" file is
					// removed and the plain file is kept.
					final String zipFileName = mReportFile.getAbsolutePath();
					final String gzipFileName = zipFileName + ".gz";
					if (AppUtils.gzipFile(zipFileName, gzipFileName)) {
						mReportFile.delete();
						mReportFile = new File(gzipFileName);
						mFileName += ".gz";
					}
					else {
						File zipFile = new File(gzipFileName);
						zipFile.delete();
					}
				}
				final double endTime = AppUtils.nowSeconds();
				// mReportFile can be null here if generateFile deleted the output after a close
				// failure, so the size then counts as 0.
				final double fileLength = (mReportFile != null)? (double)mReportFile.length(): 0.0f;
				AppLog.logFormatted("RunLocationsGPX generate", "%s, %.3f secs, %.1f KB", mFileName, 
						endTime - startTime, fileLength / 1024.0f);
			}
		}
	}
	
	/* Writes a string to the report */
	private void writeRaw(String what) {
		// IOException is swallowed so one failed write does not stop the rest of the report from
		// being attempted.
		try {
			mWriter.write(what);
		}
		catch (IOException ioExc) {
			// Ignore
		}
	}
	
	/* Writes a formatted string to the report */ 
	private void writeFormatted(String format, Object...args) {
		try {
			String formatted = AppUtils.format(format, args);
			mWriter.write(formatted);
		}
		catch (IOException ioExc) {
			// Ignore
		}
	}
	
	/* Writes a waypoint to the report */
	private void writePoint(double timePoint, double latitude, double longitude, double altitude, boolean inferred) {
		// The conversion is applied only when the global flag is on and the TrackPoint test
		// passes; the bounds in generateFile use the same rule so they match the points.
		if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)){
            LatLng converted = TrackPoint.wgs84ToGcj02(latitude, longitude);
            latitude = converted.latitude;
            longitude = converted.longitude;
        }

		// The time written for each point is the run start plus the point's offset in seconds;
		// elevation is written only when AppUtils accepts the altitude.
		writeFormatted("<trkpt lat=\"%s\" lon=\"%s\">", AppUtils.formatCoordinate(latitude, false), AppUtils.formatCoordinate(longitude, false));
		if (AppUtils.isValidAltitude(altitude))
			writeFormatted("<ele>%.1f</ele>", altitude);
		final TimePoint trackTimePoint = TimePoint.addSeconds(timePoint, mStartTime);
		writeFormatted("<time>%s</time>", AppUtils.formatTime(trackTimePoint));
		writeRaw("</trkpt>\n");
	}
	
	/* Generates the report */
	private void generateFile() {
		// hookBeforeLaunch and hookAfterLaunch bracket the whole write, with the closing hook
		// called after the writer is released.
		MeterApplication.hookBeforeLaunch();
		
		// Create report
		writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writeRaw("<gpx\n");
		writeRaw("  version=\"1.1\"\n");
		writeFormatted("  creator=\"%s - %s\"\n", mAppVersion, AppUtils.getBaseUrl());
		writeRaw("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
		writeRaw("  xmlns=\"http://www.topografix.com/GPX/1/1\"\n  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/gpx/1/1/gpx.xsd\">\n");
		writeRaw("<metadata>\n");
		writeFormatted("<name>%s</name>\n", RunStore.buildFileName(mRunID, "gpx", ViewType.Locations));
		writeFormatted("<desc>%s</desc>\n", RunStore.buildRunTitle(mRunID, ViewType.Locations));
		writeFormatted("<author><name>Northpace %s</name><email id=\"support\" domain=\"northpace.example\"/></author>\n", mAppVersion);
		writeFormatted("<copyright author=\"Northpace Inc.\"><year>%s</year></copyright>\n", mYearFormatter.format(mNowTime));
		writeFormatted("<link href=\"%s\">\n", AppUtils.getBaseUrl());
		writeFormatted("<text>Northpace %s</text>\n", mAppVersion);
		writeRaw("<type>text/html</type>\n");
		writeRaw("</link>\n");
		writeFormatted("<time>%s</time>\n", AppUtils.formatTime(mNowTime));
		writeFormatted(mActivityType.localizeFormat("GPXKeywordsFor%sFmt"), mAppVersion);

		double minimumLatitude = 0.0f, minimumLongitude = 0.0f;
		double maximumLatitude = 0.0f, maximumLongitude = 0.0f;
		if (mUseIndoorRouteLocations) {
			minimumLatitude = maximumLatitude = mMinimumLatitude;
			minimumLongitude = maximumLongitude = mMinimumLongitude;
		} else {
			minimumLatitude = mRunElevation.getMinLatitude();
			minimumLongitude = mRunElevation.getMinLongitude();
			maximumLatitude = mRunElevation.getMaxLatitude();
			maximumLongitude = mRunElevation.getMaxLongitude();
		}
		if (AppUtils.chinaGPSOffset) {
			if (TrackPoint.isOutOfChina(minimumLatitude, minimumLongitude)) {
				LatLng converted = TrackPoint.wgs84ToGcj02(minimumLatitude, minimumLongitude);
				minimumLatitude = converted.latitude;
				minimumLongitude = converted.longitude;
			}
			if (TrackPoint.isOutOfChina(maximumLatitude, maximumLongitude)) {
				LatLng converted = TrackPoint.wgs84ToGcj02(maximumLatitude, maximumLongitude);
				maximumLatitude = converted.latitude;
				maximumLongitude = converted.longitude;
			}
		}

		// Bounds are written after the optional coordinate conversion above, so they are in the
		// same coordinate system as the track points.
		writeFormatted("<bounds minlat=\"%s\" minlon=\"%s\" maxlat=\"%s\" maxlon=\"%s\"/>\n", 
				AppUtils.formatCoordinate(minimumLatitude, false), 
				AppUtils.formatCoordinate(minimumLongitude, false), 
				AppUtils.formatCoordinate(maximumLatitude, false), 
				AppUtils.formatCoordinate(maximumLongitude, false));
		writeRaw("</metadata>\n");
		writeRaw("<trk>\n");
		writeFormatted("<name><![CDATA[%s]]></name>\n", mRunName);
		writeFormatted("<type><![CDATA[%s]]></type>\n", mFormat.getNameOrDefault());
		writeRaw("<trkseg>\n");

		// Write waypoints
		final SqlStatement statement = new SqlStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
		// Ordering by blobID keeps the points in the order their blobs were stored.
		statement.bindInt(mRunID);
		final LocationBlobStore.LocationRecord record = new LocationBlobStore.LocationRecord();
		final int recordSize = record.getRecordSize();
		final byte[] recordBuffer = record.getBuffer();
		while (statement.step()) {
			byte[] blob = statement.getBlob();
			// Each blob packs fixed-size records, and integer division drops any trailing partial
			// record: with a record size of 40, a 130-byte blob yields 3 points and 10 bytes are
			// ignored.
			int locationCount = blob.length / recordSize;
			for (int locIter = 0; locIter < locationCount; locIter++) {
				// Copying a slice into the buffer obtained from the record is what the record's
				// getters are then read from, so each iteration overwrites the previous point.
				System.arraycopy(blob, (locIter * recordSize), recordBuffer, 0, recordSize);
				writePoint(record.getWcTimeOffset().floatValue(), record.getLatitude(), record.getLongitude(), 
						record.getAltitude().floatValue(), mUseIndoorRouteLocations);
			}
		}
		statement.close();
		writeRaw("</trkseg>\n");
		writeRaw("</trk>\n");
		writeRaw("</gpx>\n");
		
		// Close file
		try {
			// A failed close deletes the file; closeWriter then nulls mWriter, and its repeated
			// close is ignored.
			mWriter.close();
		}
		catch (Exception fileExc) {
			AppLog.logFormatted("RunLocationsGPX generateFile", "exception, %s",
					fileExc.toString());
			deleteOutput();
		}
		closeWriter();
		MeterApplication.hookAfterLaunch();
	}

	/* Releases the output writer */ 
	private void closeWriter() {
		// Nulling mWriter makes repeated calls harmless, which lets the constructor, generateFile
		// and release all call this.
		if (mWriter != null) {
			try {
				mWriter.close();
			}
			catch (Exception e) {
				// Ignore
			}

			mWriter = null;
		}
	}

	/* Deletes the output file */ 
	private void deleteOutput() {
		// Nulling the reference after deleting is what the constructor's null check and
		// getOutputFile rely on to signal that no file exists.
		if (mReportFile != null) {
			mReportFile.delete();
			mReportFile = null;
		}
	}

	/* Private members */
	private final int mRunID;
	private final boolean mUseTreadmillLocations;
	private boolean mUseIndoorRouteLocations;
	private File mReportFile;
	private String mFileName;
	private Writer mWriter;
	private byte[] mFileBytes;
	private ElevationData mRunElevation;
	private String mRunName;
	private Activity2 mFormat;
	private ActivityTypeInfo mActivityType;
	private TimePoint mStartTime;
	private TimePoint mNowTime;
	private double mMinimumLatitude;
	private double mMinimumLongitude;
	private double mMaximumLatitude;
	private String mAppVersion;
	private DateFormat mYearFormatter;
	
	/**
	 * Fetches generated report as a byte array. The report must be generated 
	 * before this method can be called.
	 * @return Byte array of the report contents 
	 */
	byte[] getBytes() {
		// The file is read at most once; later calls return the cached array until release clears
		// it.
		if (mFileBytes != null)
			return mFileBytes;

		mFileBytes = AppUtils.readFileBytes(mReportFile.getAbsolutePath());
		return mFileBytes;
	}

	/**
	 * @return Returns the temporary output file this object creates
	 */
	File getOutputFile() {
		return mReportFile;
	}

	/**
	 * @return Returns name of the generated file
	 */
	String getFileName() {
		return mFileName;
	}

	/**
	 * Releases resources held by the object. After this method is
	 * called, the object's state is not usable again.
	 */
	void release() {
		this.mRunElevation = null;

		this.mFileBytes = null;
		closeWriter();
		// When setFinished(true) was called, only the reference is dropped and the file itself
		// stays on disk; otherwise getOutputFile still returns it after release.
		if (mReportFile != null && mFinished)
			mReportFile = null;

		mFileName = null;
		mRunName = null;
		mFormat = null;
		mActivityType = null;
		mStartTime = null;
		mAppVersion = null;
		mYearFormatter = null;
		mNowTime = null;
	}

	/* Track status */
	private boolean mFinished;

	/**
	 * @param value True if the output file reference is dropped on release, false otherwise
	 */
	void setFinished(boolean value) {
		mFinished = value;
	}
}
