package download;

import android.content.Context;

import java.io.ByteArrayOutputStream;

import app.logging.TagLogger;

/**
 * Download a string using an {@link AsyncDownload}
 */
public class AsyncStringDownload {
	private final TagLogger logger;
	private final Listener callback;
	private final AsyncDownload download;
	
	// -------------------------------------------------------------
	/**
	 * Callback upon success/failure
	 *
	 */
	public interface Listener {
		void onComplete(AsyncStringDownload download, String result);
		void onFailure(AsyncStringDownload download, AsyncDownload.Error error);
		void onProgress(AsyncStringDownload download, int progressPercent);
	}

	/**
	 * Instantiate a String downloader
	 *
	 * @param url url to download string from
	 * @param context from which the download is initiated
	 * @param callback success/failure callback
	 */
	public AsyncStringDownload(String url, Context context, Listener callback) {
		logger = new TagLogger("AsyncStringDownload").withPrefix(url);
		this.callback = callback;
		// The byte buffer holds the whole response in memory. No timeout is given here, so the
		// connection can wait indefinitely.
		this.download = new AsyncDownload(url, new ByteArrayOutputStream(), context, listener);
	}

	/**
	 * begin the download
	 * @return result of begin
	 */
	public AsyncDownload.Result begin() {
		logger.debug("begin");
		// Only one start succeeds for this instance; later calls return DOWNLOAD_IN_PROGRESS.
		return download.start();
	}
	
	// -------------------------------------------------------------
	private final AsyncDownload.Listener listener = new AsyncDownload.Listener() {
		@Override
		public void onFailure(AsyncDownload download, AsyncDownload.Error error) {
			logger.error("<< onDownloadFailed", error);
			callback.onFailure(AsyncStringDownload.this, error);
		}
		
		@Override
		public void onComplete(AsyncDownload download) {
			logger.debug("<< onDownloadComplete");
			
			// The cast holds because the constructor always passes a ByteArrayOutputStream.
			ByteArrayOutputStream byteStream = (ByteArrayOutputStream) download.getOutputStream();
			// Decodes using the platform default charset.
			String response = new String(byteStream.toByteArray());
			
			callback.onComplete(AsyncStringDownload.this, response);
		}
		
		@Override
		public void onProgress(AsyncDownload download, int progressPercent) {
			logger.debug("<< onDownloadProgressChanged", progressPercent);
			callback.onProgress(AsyncStringDownload.this, progressPercent);
		}
	};
}
