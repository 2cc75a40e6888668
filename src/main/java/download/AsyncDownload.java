/*
 * Downloads a URL on a background thread into a caller-supplied output stream and reports
 * progress, completion or failure to a Listener. start parses the URL, creates one DownloadThread
 * under the threadHolder lock and takes a partial wake lock. The thread connects, copies the body
 * in 4096-byte chunks, closes the streams and posts the outcome through a NamedHandler. There the
 * wake lock is released and onComplete or onFailure is called. cancel sets a flag and interrupts
 * the thread, which ends as Error.CANCELLED. Each instance downloads at most once, since the
 * stored thread is never cleared.
 */
package download;

import android.content.Context;

import app.device.PartialWakeLock;
import app.logging.TagLogger;
import app.net.ConnectionFactory;
import app.threading.NamedHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A download using the {@link ConnectionFactory}
 */
public class AsyncDownload {
	/**
	 * Serves both as the lock for start and cancel and as the slot that holds the download thread;
	 * once filled it stays filled for the life of this object.
	 */
	private final ThreadHolder threadHolder = new ThreadHolder();


    /**
     * Closed by the download thread when it finishes, whatever the outcome, so a listener reading
     * it in onComplete gets a stream that is already closed.
     */
    private final OutputStream output;
	private final Listener listener;

    private final Context context;
	private final TagLogger logger; 
	private final String url;
    /**
     * Used for both the connect and the read timeout; 0, as passed by the shorter constructor,
     * means HttpURLConnection waits without limit.
     */
    private final int timeout;

	/**
	 * Acquired in start and released in onPostExecute, so it is held for the whole transfer.
	 */
	private final PartialWakeLock timer = new PartialWakeLock("AsyncDownload");

    // -------------------------------------------------------------
	public enum Result {
        DOWNLOAD_IN_PROGRESS, // A download was already started
        FILE_ERROR, // Failed to create file
        INVALID_URL_ERROR, // Malformed URL in download
        SUCCESS;

		public boolean isSuccess() {
			return this == SUCCESS;
		}
	}
    // -------------------------------------------------------------
	public enum Error {
        CONNECTION_ERROR, // Failed to download from the specified URL
        SERVER_ERROR, // Failed to download from the specified URL
        CANCELLED,
        CONNECTION_TIMEOUT
	}
	// -------------------------------------------------------------
	public interface Listener {
		void onFailure(AsyncDownload download, Error error);
		void onComplete(AsyncDownload download);
		void onProgress(AsyncDownload download, int progressPercent);
	}

    // -------------------------------------------------------------
	private static class CancelledException extends Exception {}
	
	// -------------------------------------------------------------
    /**
     * Asynchronous download without a timeout period
     *
     * @param url
     *            the remote url to download from
     * @param output
     *            the output stream we download to.
     */
    public AsyncDownload(String url, OutputStream output, Context context, Listener listener) {
        this(url, output, context, 0, listener);
    }
	
	/**
	 * Asynchronous download with timeout period
	 * @param url the remote url to download from
	 * @param output the output stream we download to
	 * @param context context used to hold the wake lock during the download
	 * @param timeout http connect and read timeout
	 * @param listener the async download listener
	 */
	public AsyncDownload(String url, OutputStream output, Context context, int timeout, Listener listener) {
		logger = new TagLogger("AsyncDownload").withPrefix(url);
		
		this.url = url;
		this.output = output;
		this.context = context;
		this.listener = listener;
		this.timeout = timeout;
	}

	/**
	 * Begin the asynchronous download
	 * @return result of begin
	 */
	public Result start() {
		URL uri;

		// The URL is parsed before the lock is taken, so a malformed URL is reported without ever
		// creating a thread.
		try {
			uri = new URL(url);

		} catch (MalformedURLException e) {
			logger.error("begin", e.getMessage());
			e.printStackTrace();

			return Result.INVALID_URL_ERROR;
		}

		
    	// Holding threadHolder makes the null check and the assignment one step, so two concurrent
    	// calls cannot both launch a thread.
    	synchronized (threadHolder) {
    		if (threadHolder.thread == null) {
                logger.debug("begin starting download", url);
                threadHolder.thread = new DownloadThread(uri, NamedHandler.createOnMainLooper("AsyncDownload"));
                threadHolder.thread.start();
                // The wake lock is taken after the thread starts; onPostExecute releases it only
                // if isHeld reports it as held.
                timer.acquire(context);
                return Result.SUCCESS;
            } else {
                logger.error("begin already started");
                // Also returned after a download that finished or was cancelled, because thread is
                // never set back to null.
                return Result.DOWNLOAD_IN_PROGRESS;
            }
		}
	}
	
	/**
	 * Cancel the Downloader
	 */
	public void cancel() {
		synchronized (threadHolder) {
            // Cancelling a thread that has already finished has no effect; before start, only an
            // error is logged.
            if (threadHolder.thread != null) {
                logger.debug("cancel");
                threadHolder.thread.cancel();
            } else {
                logger.error("cancel already cancelled");
            }
		}
	}
	
	/**
	 * Get the download output stream
	 * @return the output stream we download to
	 */
	public OutputStream getOutputStream() {
		return output;
	}

	private final class ThreadHolder {
    	DownloadThread thread;
    }

    //---------------------------------------------------------------------------------------------------------------------------
	private class DownloadThread extends Thread {
		final URL url;
		final NamedHandler handler;
		/**
		 * Set by cancel and polled at each check point in run, so cancellation is seen even when
		 * the interrupt does not surface as an exception.
		 */
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		
		DownloadThread(URL url, NamedHandler handler) {
			this.url = url;
			this.handler = handler;
		}
		
		/**
		 * Runs through the handler after run has closed all streams; a null error means success
		 * and leads to onComplete.
		 */
		private void onPostExecute(AsyncDownload.Error error) {
			logger.debug("onPostExecute");
			if (timer.isHeld()) {
				timer.release();
			}
			
			if (error != null) {
				listener.onFailure(AsyncDownload.this, error);
				
			} else {
				listener.onComplete(AsyncDownload.this);
			}
		}
		
		/**
		 * Posts each update instead of calling the listener directly, so every listener call runs
		 * on the handler's thread in the order it was posted.
		 */
		private void publishProgress(final int progress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(AsyncDownload.this, progress);
				}
			});
		}
		
		public void cancel() {
			// The flag is set before the interrupt, so any check woken by the interrupt already
			// sees cancelled as true.
			cancelled.set(true);
			interrupt();
		}
		
		public void run() {
			logger.debug("run");
			
			// declare building blocks
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			AsyncDownload.Error error = null;
			
			try {
				// do { } while (false) runs once and lets a non-200 status break straight to the
				// finally block with SERVER_ERROR set.
				do {
					connection = ConnectionFactory.openConnection(url);
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					connection.connect();
					
					// Cancellation is checked after connect and after getResponseCode, the two
					// blocking steps that come before the body is read.
					if (cancelled.get()) throw new CancelledException(); // check for cancellation
                    // connection code 200 is OK
					int statusCode = connection.getResponseCode();
					
					if (cancelled.get()) throw new CancelledException(); // check for cancellation
					
					// Any status other than 200, such as 204 or 206, is treated as SERVER_ERROR.
					if (statusCode != HttpURLConnection.HTTP_OK) {
						String statusMsg = connection.getResponseMessage();
						logger.error("run invalid response code", statusCode, statusMsg, url);
						error = AsyncDownload.Error.SERVER_ERROR;
						break;
					}
					
					publishProgress(0);
					
					// getContentLength returns -1 when the length is unknown; in that case no
					// progress beyond the initial 0 is published.
					int fileLength = connection.getContentLength();
					inputStream = connection.getInputStream();
					
					byte data[] = new byte[4096];
					long totalProgressBytes = 0;
					// Starts at -1 so that the first computed percentage is published, even when
					// it is 0.
					int prevProgress = -1;
					
					for (int count = -1; (count = inputStream.read(data)) != -1;) {
						// Thread.interrupted clears the interrupt flag as it tests it; when
						// cancelled, the chunk just read is dropped, not written.
						if (interrupted() || cancelled.get()) throw new CancelledException(); // allow the task to be cancelled
						totalProgressBytes += count;
						
						if (fileLength > 0) {
                            // Multiplying as a long avoids int overflow for large files. For
                            // example, with fileLength 10000 this gives 40 after 4096 bytes, 81
                            // after 8192 and 100 after 10000.
                            int progress = (int) ((totalProgressBytes * 100) / fileLength);
                            // Publishes only when the whole-number percentage rises, so many small
                            // chunks do not flood the handler.
                            if (progress > prevProgress) {
                                publishProgress(progress);
                                prevProgress = progress;
                            }
                        }

						output.write(data, 0, count);
					}

					// Catches a cancel that arrives after the last read has returned -1.
					if (cancelled.get()) throw new CancelledException(); // check for cancellation
					
					logger.debug("run download complete");
				} while (false);
				
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException extends InterruptedIOException, so its catch must come
				// first or timeouts would be reported as CANCELLED.
				error = Error.CONNECTION_TIMEOUT;
				logger.error("run SocketTimeoutException", e);
				
			} catch (InterruptedIOException e) {
				logger.warn("run download cancelled");
				// An interrupted blocking read or connect can surface here and is reported as
				// CANCELLED.
				error = Error.CANCELLED;
				
			} catch (IOException e) {
				logger.error("run IOException", e);
				error = Error.CONNECTION_ERROR;
				
			} catch (CancelledException e) {
				logger.warn("run download cancelled");
				error = Error.CANCELLED;
				
			} finally {
				// Cleanup runs on every path, including the SERVER_ERROR break; close failures are
				// only logged and do not change error.
				logger.debug("run closing");
				
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.error("run close input error", e.getMessage());
						e.printStackTrace();
					}
				}
				
				try {
					// The caller's stream is closed here; for a BufferedOutputStream this also
					// flushes its remaining bytes.
					output.close();
				} catch (IOException e) {
					logger.error("run close output error", e.getMessage());
					e.printStackTrace();
				}
				
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			// Copied to a final local because error is assigned in several places, and the
			// anonymous Runnable can only capture effectively final variables.
			final AsyncDownload.Error finalError = error;
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPostExecute(finalError);
				}
			});
		}
	}
}
