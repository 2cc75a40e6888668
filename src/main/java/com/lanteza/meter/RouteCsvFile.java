package com.lanteza.meter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Writes the runs given by id to a CSV file in the constructor, one row per run in id order, with
 * the texts the run lists show. Without runs nothing is written and there is no file.
 */
final class RouteCsvFile {
	private CsvWriter csvWriter;

	RouteCsvFile(final Set<Integer> runIds, final String fileName) {
		// With no runs the writer stays null, so every getter below returns null and setKeepFile
		// does nothing.
		if (runIds.isEmpty()) {
			return;
		}
		// The set is copied and sorted so rows come out in ascending run id, whatever the set's
		// order.
		final ArrayList<Integer> ids = new ArrayList<>(runIds);
		Collections.sort(ids);
		csvWriter = new CsvWriter(fileName, false);
		// Header fields, in the same order as the fields written for each row below.
		csvWriter.writeField("runID");
		csvWriter.writeField("date");
		csvWriter.writeField("time");
		csvWriter.writeField("route");
		csvWriter.writeField("summary");
		csvWriter.writeField("details");
		csvWriter.writeField("notes");
		csvWriter.writeNewline();
		for (final int runId : ids) {
			final RouteBadge run = new RouteBadge(ViewMode.AllRuns, runId);
			// The badge texts are built before any of them is read.
			run.ensureText();
			csvWriter.writeField(AppUtils.formatNumber(runId));
			csvWriter.writeField(run.getDateText());
			csvWriter.writeField(run.getTimeOfDay());
			csvWriter.writeField(run.getRouteName());
			csvWriter.writeField(run.getPrimaryText());
			csvWriter.writeField(run.getSecondaryText());
			csvWriter.writeField(run.getNotes());
			csvWriter.writeNewline();
		}
		// Closed only after every row is written.
		csvWriter.close();
	}

	/// The written file, or null when nothing was written
	File getFile() {
		return (csvWriter != null) ? csvWriter.getFile() : null;
	}

	String getFileName() {
		return (csvWriter != null) ? csvWriter.getFileName() : null;
	}

	String getFilePath() {
		final File file = getFile();
		return (file != null) ? file.getAbsolutePath() : null;
	}

	byte[] getBytes() {
		return (csvWriter != null) ? csvWriter.getBytes() : null;
	}

	/// Keeps the file when the writer is released, so another app can still read it
	void setKeepFile(final boolean keep) {
		if (csvWriter != null) {
			csvWriter.setRetainFile(keep);
		}
	}
}
