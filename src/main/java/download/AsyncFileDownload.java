/*
 * Downloads a URL into a file by preparing the file, wrapping it in a buffered stream and handing
 * that stream to an AsyncDownload whose Listener is adapted to this class's Listener. begin
 * deletes any existing file, recreates it with its parent directories and then starts the
 * download. On failure the partial file is deleted before the caller hears of it. The current
 * AsyncDownload is kept in a holder guarded by its own lock, so cancel can reach it from another
 * thread.
 */
package download;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.logging.TagLogger;

/**
 * Download a file using an {@link AsyncDownload}
 */
public class AsyncFileDownload {
    // -------------------------------------------------------------
	public interface Listener {
		void onProgress(AsyncFileDownload download, int progressPercent);
		void onFailure(AsyncFileDownload download, AsyncDownload.Error error);
		void onComplete(AsyncFileDownload download, File file);
	}
	
	private final TagLogger logger;
	
	/**
	 * Holds the URL, which is passed on unchanged to AsyncDownload.
	 */
	private final String name;
	private final File file;

	private final Context context;
    private final int timeout;
	private final Listener callback;

	// -------------------------------------------------------------
	// Internal class used to hold async download class
	private static class DownloadHolder {
		AsyncDownload download;
	}
	
	/**
	 * Guarded by synchronizing on the holder itself; download stays null until begin is about to
	 * start it.
	 */
	private final DownloadHolder holder = new DownloadHolder();

	/* Instantiate a file downloader
	 * @param url the url of the download
	 * @param file the file to write to
	 * @param context
	 */
	public AsyncFileDownload(String url, File file, Context context, Listener callback) {
		this(url, file, context, 0, callback);
	}
	
	/**
	 * Download with explicit timeout period
	 * @param url
	 * @param file
	 * @param context
	 * @param timeout
	 * @param callback
	 */
	public AsyncFileDownload(String url, File file, Context context, int timeout, Listener callback) {
		logger = new TagLogger("AsyncFileDownload").withPrefix(url);
		
		this.name = url;
		this.file = file;
		this.context = context;
		this.timeout = timeout;
		this.callback = callback;
	}

	/**
	 * begin downloading
	 * @return result of the beginning of the download call
	 */
	public AsyncDownload.Result begin() {
		// An existing file is removed so the download starts from empty; a failed delete is only
		// logged, and the FileOutputStream opened below truncates the file anyway.
		if (file.exists()) {
			if (!file.delete()) {
				logger.warn("begin delete FAILED", file);
			}			
		}
		
		try {
			// A file with no parent path makes getParentFile return null; the resulting
			// NullPointerException is caught below and reported as FILE_ERROR.
			file.getParentFile().mkdirs();
			file.createNewFile();
			
		} catch (Exception e) {
			logger.error("begin Exception", e);
			e.printStackTrace();
			
			return AsyncDownload.Result.FILE_ERROR;
		}
		
		try {
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
			
			// Each call to begin builds a new AsyncDownload, so cancel always targets the most
			// recent one.
			AsyncDownload async = new AsyncDownload(name, output, context, timeout, listener);
			
			synchronized (holder) {
				holder.download = async;
			}
			
			// Returns the result of start directly, so INVALID_URL_ERROR and DOWNLOAD_IN_PROGRESS
			// pass through unchanged.
			return async.start();
			
		} catch (FileNotFoundException e) {
			logger.error("begin open output stream FAILED", e.getMessage());
			e.printStackTrace();
			
			return AsyncDownload.Result.FILE_ERROR;
		}
	}
	
	/*
	 * Cancel the download
	 */
	public void cancel() {
		logger.debug("cancel");
		AsyncDownload download;
		
		synchronized (holder) {
			download = holder.download;
		}
		
		// Before begin has stored a download, cancel does nothing.
		if (download != null) {
			download.cancel();
		}
	}
	
	/**
	 * Adapts AsyncDownload callbacks to the caller's Listener, passing this object in place of the
	 * AsyncDownload.
	 */
	private final AsyncDownload.Listener listener = new AsyncDownload.Listener() {
		@Override
		public void onFailure(AsyncDownload download, AsyncDownload.Error error) {
			logger.debug("<< onDownloadFailed", error);
			
			// The partial file is deleted before onFailure is delivered, so the callback never
			// sees a half-written file.
			if (file.isFile()) {
				if (!file.delete()) {
					logger.error("onDownloadFailed delete FAILED", file);
				}
			}
			
			callback.onFailure(AsyncFileDownload.this, error);
		}
		
		@Override
		public void onComplete(AsyncDownload download) {
			logger.debug("<< onDownloadComplete");
			callback.onComplete(AsyncFileDownload.this, file);
		}
		
		@Override
		public void onProgress(AsyncDownload download, int progressPercent) {
			logger.debug("<< onDownloadProgressChanged", progressPercent);
			callback.onProgress(AsyncFileDownload.this, progressPercent);
		}
	};
}
