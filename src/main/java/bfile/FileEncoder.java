/*
 * Streams a byte range of a local file to a peer as blob packets, on a background task. The
 * constructor opens the file, seeks to the start offset and records the start time. start()
 * launches SendTask once. The task reads chunks of up to 4096 bytes, optionally gzips each one,
 * splits it with BlobCodec into packets sized by maxPacketSize, and hands each packet to the
 * subclass's sendPacket. The Progress object, locked on its own monitor, holds the bytes still to
 * send and the started flag, so the progress getters can read it while the task runs. When the
 * task ends, onComplete closes the file and passes 0, 1 or 2 to onFinished.
 */
package bfile;

import android.annotation.SuppressLint;

import app.codec.GzipCodec;
import app.logging.Logger;
import app.logging.StringFormats;

import blob.BlobCodec;

import com.ralrevio.common.android.TimedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import collections.ArrayQueue;

import units.TimePeriod;

public abstract class FileEncoder {

	private final int requestId;
	private final File file;
	private final int maxPacketSize;
	private final String tag;
	private final long totalSize;
	/**
	 * Serves as both the shared state and the lock. The background read loop, the progress
	 * getters, start() and the file close in onComplete all synchronize on it.
	 */
	private final Progress progress = new Progress();
	private final RandomAccessFile input;
	private final boolean compressed;
	private final long startTime;

	public FileEncoder(String tag, int requestId, File file, long startOffset, long sizeToSend, int maxPacketSize,
			boolean compressed) throws IOException {
		this.requestId = requestId;
		this.file = file;
		this.progress.remaining = sizeToSend;
		this.totalSize = sizeToSend;
		this.maxPacketSize = maxPacketSize;
		this.compressed = compressed;

		try {
			this.input = new RandomAccessFile(file, "r");
			// The first read starts at startOffset. The task then reads forward from there until
			// sizeToSend bytes have been counted off.
			this.input.seek(startOffset);
			
			this.startTime = TimePeriod.nowMillis();
		} catch (Throwable t) {
			// Rethrows checked IO errors unchanged, so callers see the real exception type.
			throw sneakyThrow(t);
		}

		// The task takes the constructor's tag argument directly, so it does not depend on the tag
		// field being assigned first.
		this.task = new SendTask(tag);
		this.tag = tag;
	}

	// Rethrows the original exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	private static class Progress {
		long remaining;
		boolean started;
	}

	@SuppressLint("StaticFieldLeak")
	private class SendTask extends TimedAsyncTask<Void, Void, Integer> {

		public SendTask(String tag) {
			super(tag, "BFileEncoder");
		}

		@Override
		protected Integer onBackground(Void[] params) {
			Logger.debugValues(tag, "onBackground sending", file, "using maxPacketSize", maxPacketSize);

			int packetSeq = 0;

			// Each pass sends one chunk. The loop ends by returning 0 when nothing remains or the
			// file runs dry, 2 on an IOException, or 1 once cancellation is seen.
			while (!isCancelled()) {
				final byte[] data;
				final int bytesRead;
				final long remainingToSend;

				try {
					synchronized (progress) {
						// Caps a chunk at 4096 bytes or at what remains, whichever is less. For
						// example, with 5000 remaining, the first pass reads 4096 and the second
						// reads 904. The cast to int is safe because the value never exceeds 4096.
						int sizeToRead = (int) Math.min(4096, progress.remaining);
						if (sizeToRead <= 0) {
							Logger.debug(tag, "onBackground no more data needed, COMPLETE");
							return 0;
						}

						data = new byte[sizeToRead];
						bytesRead = input.read(data);

						// Subtracts the bytes actually read, not the bytes requested. A short read
						// therefore leaves the shortfall to be read on the next pass.
						// remainingToSend is copied while the lock is held, for the log line
						// below.
						progress.remaining -= bytesRead;
						remainingToSend = progress.remaining;
					}

					// A read of 0 or -1 means end of file before sizeToSend was reached. The task
					// then reports completion instead of failing.
					if (bytesRead <= 0) {
						Logger.warn(tag, "onBackground more data expected, but not available, send COMPLETE");
						// Send COMPLETE
						return 0;
					}
					
					// Trims the buffer only when fewer than 4096 bytes came back. This covers both
					// a short last chunk, such as 904 bytes, and any short read.
					byte[] rawData = 4096 != bytesRead ? Arrays.copyOf(data, bytesRead) : data;

					// compressOrDefault is given rawData as the fallback, so the uncompressed
					// bytes are sent if compression does not succeed.
					byte[] compressedData = compressed ? GzipCodec.compressOrDefault(rawData, rawData) : rawData;

					int rawSize = rawData.length;
					int compSize = compressedData.length;
					// Gives the compressed size as a percentage of the raw size. For example, 4096
					// raw bytes compressed to 1024 give 25. rawSize is never 0 here, because empty
					// reads have already returned.
					int compPer = (compSize * 100) / rawSize;

					final int payloadMaxSize = maxPacketSize;
					// Each chunk is encoded as its own blob under the same requestId. The queue
					// holds that chunk split into packets that fit payloadMaxSize.
					ArrayQueue<byte[]> queue = BlobCodec.encodeBlob(compressedData, requestId, 0,
							10,
							11, payloadMaxSize);
					int queueSize = queue.size();

					Logger.info(tag, "onBackground", 
							rawSize + ">" + compSize, 
							queueSize + " packets", 
							compPer + "%",
							StringFormats.formatBytes(remainingToSend, "?") + " remain");

					for (int i = 0; i < queueSize; i++) {
						if (isCancelled()) {
							break;
						}

						// index restarts at 0 for each chunk's queue. seq keeps counting across
						// all chunks of the transfer. Cancelling stops before the next packet, and
						// the outer loop then returns 1.
						sendPacket(queue.get(i), i, packetSeq++);
					}
				} catch (IOException e) {
					Logger.error(tag, "onBackground IOException", e);
					e.printStackTrace();
					// Send FAILED
					return 2;
				}
			}
			// Send CANCELED
			return 1;
		}

		@Override
		protected void onComplete(Integer result, boolean cancelled) {
			// A null result, for example when no background result was produced, is reported as 1,
			// the cancelled code.
			Integer result1 = result != null ? result : 1;
			// Closes the file under the progress lock, so the close cannot interleave with a read
			// in progress.
			synchronized (progress) {
				try {
					input.close();
				} catch (IOException e) {
					Logger.error(tag, "onComplete close IOException", e);
				}
			}
			onFinished(result1);
		}
	}

	private final SendTask task;

	protected int getSpeed() {
		// Gives bytes per second since construction. For example, 8192 bytes sent after 2 seconds
		// gives 4096.
		double elapsedSeconds = TimePeriod.elapsedSince(startTime) / 1000.0;
		return (int) (getBytesSent() / elapsedSeconds);
	}
	
	protected int getRemainingTime() {
		synchronized (progress) {
			// Divides by getSpeed(), which is 0 before any bytes are sent; the floating-point
			// division then saturates to Integer.MAX_VALUE instead of throwing.
			return (int) (progress.remaining / (double) getSpeed());
		}
	}
	
	protected long getBytesSent() {
		synchronized (progress) {
			return totalSize - progress.remaining;
		}
	}
	
	protected int getPercentDone() {
		if (totalSize == 0) {
			return 0;
		}
		// Gives whole percent. For example, 3000 of 12000 bytes sent gives 25. Zero-length
		// transfers return 0 above instead of dividing by zero.
		return (int) ((getBytesSent() * 100) / totalSize);
	}
	
	public int getRequestId() {
		return requestId;
	}

	protected abstract void sendPacket(byte[] data, int index, int seq);

	protected abstract void onFinished(int result);

	/**
	 * Checking and setting the flag under the lock keeps a second call from starting the task
	 * again.
	 */
	public void start() {
		synchronized (progress) {
			if (progress.started) {
				Logger.verbose(tag, "start already started");
				return;
			}
			Logger.verbose(tag, "start");

			task.start();
			progress.started = true;
		}
	}

	/**
	 * Requests cancellation only. The loop notices it between packets and chunks, and onComplete
	 * still closes the file.
	 */
	public void stop() {
		Logger.verbose(tag, "stop");
		task.cancel(true);
	}

	@Override
	public String toString() {
		return "BFileEncoder [" + requestId + " " + file + "]";
	}
}
