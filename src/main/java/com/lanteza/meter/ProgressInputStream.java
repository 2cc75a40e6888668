/*
 * Wraps an InputStream and counts bytes read or skipped against a declared total. A listener is
 * told the fraction done whenever it moves by more than 0.01. When the source reports end of
 * stream, count is forced to total and 1.0 is reported.
 */
package com.lanteza.meter;

import java.io.IOException;
import java.io.InputStream;

final class ProgressInputStream extends InputStream {
	private final InputStream source;
	private final int total;
	private final ProgressListener listener;

	private int count;
	private double lastFraction;

	static abstract class ProgressListener {
		abstract void onProgress(ProgressInputStream source, int currentIndex, int total, double fraction);
	}

	ProgressInputStream(InputStream source, int length, ProgressListener listener) {
		this.source = source;
		this.total = length;
		this.listener = listener;
		// Starting at -1.0 makes the first call's delta at least 1.0, so the first progress report
		// always fires.
		this.lastFraction = -1.0;
	}

	private void notifyProgress(boolean force) {
		double fraction;

		if (force) {
			// At end of stream, count is set to total, so the listener sees a complete count even
			// if total was wrong.
			this.count = this.total;
			fraction = 1.0;
		} else {
			// Clamped to [0, 1]. When total is 0, 0/0 gives NaN, which passes both clamps; the
			// delta test below then fails and nothing is reported until the end-of-stream report.
			fraction = (double) this.count / (double) this.total;

			if (fraction < 0.0) {
				fraction = 0.0;
			}

			if (fraction > 1.0) {
				fraction = 1.0;
			}
		}

		double delta = fraction - this.lastFraction;

		if (delta < 0.0) {
			delta = -delta;
		}

		// With total 1000 and a last report at 0.500, count 505 gives delta 0.005 and no call,
		// while count 511 gives 0.011 and a call.
		if (delta > 0.01) {
			this.listener.onProgress(this, this.count, this.total, fraction);
			this.lastFraction = fraction;
		}
	}

	@Override
	public int read() throws IOException {
		int next = this.source.read();

		if (next != -1) {
			this.count++;
		}

		notifyProgress(next == -1);
		return next;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int read = this.source.read(buffer);

		// A read of zero bytes adds nothing but still runs the threshold check.
		if (read != -1) {
			this.count += read;
		}

		notifyProgress(read == -1);
		return read;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = this.source.read(buffer, offset, length);

		if (read != -1) {
			this.count += read;
		}

		notifyProgress(read == -1);
		return read;
	}

	@Override
	public long skip(long length) throws IOException {
		long skipped = this.source.skip(length);

		// The skipped count is added and then narrowed to int, and the non-forced path reports it.
		this.count = (int) (this.count + skipped);
		notifyProgress(false);
		return skipped;
	}
}
