/*
 * Downloads a URL to a temporary file while showing a cancellable progress dialog, then reports
 * success or failure to an ImportCallback and shows an alert on failure. start resets state, shows
 * the dialog and starts an HttpConnection whose listener routes headers, data, errors and
 * completion into the private handlers. On completion, the handler waits one second before the
 * status code decides the outcome. Each outcome goes through stop, which closes the dialog and
 * connection and calls MeterApplication.hookAfterLaunch once to pair the hookBeforeLaunch made in
 * start. The context is held weakly, so the dialogs are skipped once it is gone.
 */
package com.lanteza.meter;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

final class ImportDownloader {

    abstract static class ImportCallback {
        abstract void onFailed(ImportDownloader downloader);
        abstract void onSucceeded(ImportDownloader downloader);
    }

    /**
     * Held weakly so a pending download does not keep the Context alive; getContext returns null
     * once it is collected.
     */
    private WeakReference<Context> contextRef;
    private CancellableProgressDialog progressDialog;
    private HttpConnection connection;
    private File file;
    private String url;
    private String message;
    private ImportCallback callback;
    /**
     * Holds the Content-Length from the response, or 0 when unknown. Progress is only tracked
     * while this is positive.
     */
    private long totalBytes;
    private long downloadedBytes;
    /**
     * Guards hookAfterLaunch so that repeated stop calls within one download run it only once.
     * start clears it for each new download.
     */
    private boolean started;
    private DelayedRunner handler;

    ImportDownloader(Context context) {
        contextRef = new WeakReference<>(context);
        handler = new DelayedRunner();
    }

    /**
     * Clears the callback first so the stop that follows reports to nobody, and the downloaded
     * file is kept. A completion still waiting in the handler is dropped because connection is
     * null by then.
     */
    void detach() {
        callback = null;
        stop(false);
    }

    File getFile() {
        return file;
    }

    String getMessage() {
        return message;
    }

    private Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    void start(String urlString, ImportCallback cb) {
        MeterApplication.hookBeforeLaunch();
        url = urlString;
        callback = cb;
        message = null;
        totalBytes = 0;
        downloadedBytes = 0;
        started = false;
        Context context = getContext();
        if (context != null) {
            progressDialog = new CancellableProgressDialog(context);
            progressDialog.setTitle(AppUtils.localize("DownloadingFile"));
            progressDialog.setCallback(new CancellableProgressDialog.ProgressCallback() {
                @Override
                void onCancel() {
                    // Cancelling from the dialog deletes any partial file and does not notify the
                    // callback.
                    stop(true);
                }
            });
            progressDialog.show();
        }
        connection = HttpConnection.create(url, false, new HttpConnection.Listener() {
            @Override void onError(HttpConnection conn, Exception error) {
                onConnectionFailed(conn, error);
            }

            @Override void onComplete(HttpConnection conn) {
                // If the length was known, the bar is pushed to the full total. Otherwise the max
                // is forced to 100 so the bar shows as complete.
                if(totalBytes > 0) {
                    progressDialog.setProgress(totalBytes > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)totalBytes);
                } else {
                    progressDialog.setMaxProgress(100);
                    progressDialog.setProgress(100);
                }
                // Waits one second before judging the result. If stop or a new start has replaced
                // connection in the meantime, this stale completion is dropped.
                handler.postDelayed(1.0, new DelayedRunner.Callback() {
                    @Override void invoke(Object sender) {
                        if(ImportDownloader.this.connection != conn) {
                            return;
                        }
                        onConnectionFinished(conn);
                    }
                });
            }

            @Override void onProgress(HttpConnection conn, int len) {
                onDataProgress(conn, len);
            }

            @Override void onResponse(HttpConnection conn, int statusCode, Map<String, String> headers) {
                onHeaders(conn, statusCode, headers);
            }
        });
        if(connection != null) {
            // Runs only when create returned a connection. Any file left at the temp path is
            // removed before the connection writes there.
            file = AppUtils.createTempFile("f%d.import", false);
            deleteFile();
            connection.setOutputFile(file);
            connection.start();
        }
    }

    private void onConnectionFailed(HttpConnection httpConnection, Exception exc) {
        // The exception text is both logged and inserted into the alert message.
        String msg = exc.toString();
        AppLog.logFormatted("ImportDownload httpConnectionDidFail", "%s", msg);
        // Deletes the partial file and tears down the dialog and connection before the callback
        // and the alert run.
        stop(true);
        if(callback != null) {
            callback.onFailed(this);
        }
        String alertMessage = AppUtils.format(AppUtils.localize("ImportDownloadFailedMessageFmt"), msg);
        showErrorDialog(alertMessage);
    }

    private void onConnectionFinished(HttpConnection httpConnection) {
        int statusCode = httpConnection.getStatusCode();
        String contentType = httpConnection.getResponseHeaders() != null ? httpConnection.getResponseHeaders().get("Content-Type") : "";
        // Only 200 counts as success; any other code, including other 2xx codes, takes the failure
        // path.
        if(statusCode == 200) {
            AppLog.logFormatted("ImportDownload httpConnectionDidFinish", "success, %s", url);
            // stop(false) keeps the file so that onSucceeded can read it through getFile.
            stop(false);
            AnalyticsTracker.trackEvent("importDownload");
            if(callback != null) {
                callback.onSucceeded(this);
            }
        } else {
            stop(false);
            String status = HttpConnection.statusMessage(statusCode, null);
            AppLog.logFormatted("ImportDownload httpConnectionDidFinish", "failed, %s, status=%d, contentType=\"%s\"",
                    url, statusCode, contentType);
            // On failure the file is removed, and the alert shows the status text instead of an
            // exception.
            deleteFile();
            if(callback != null) {
                callback.onFailed(this);
            }
            String alertMessage = AppUtils.format(AppUtils.localize("ImportDownloadFailedMessageFmt"), status);
            showErrorDialog(alertMessage);
        }
    }

    private void onDataProgress(HttpConnection connection, int len) {
        // Without a positive Content-Length, bytes are not counted at all.
        if(totalBytes > 0) {
            downloadedBytes += len;
            // Byte counts are long but the dialog takes an int, so totals beyond Integer.MAX_VALUE
            // are pinned to it; for example, 3,000,000,000 bytes shows as 2147483647.
            int step = downloadedBytes > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)downloadedBytes;
            progressDialog.setProgress(step);
        }
    }

    private void onHeaders(HttpConnection connection, int statusCode, Map<String, String> headers) {
        Long contentLength = null;
        String contentLengthString = connection.getResponseHeaders() != null ? connection.getResponseHeaders().get("Content-Length") : null;
        // Reads Content-Length from the connection's own headers. A missing or non-numeric value
        // leaves totalBytes at 0 and the dialog max unchanged.
        if(AppUtils.isNumeric(contentLengthString)) {
            totalBytes = Long.parseLong(contentLengthString);
            if(totalBytes > 0) {
                contentLength = totalBytes;
            }
        }
        if (contentLength != null) {
            long len = contentLength;
            int sCLen = len > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)len;
            progressDialog.setMaxProgress(sCLen);
        }
    }

    /**
     * Closes the dialog first, then cancels the connection, then runs the launch hook, and deletes
     * the file last only when asked.
     */
    private void stop(boolean withDelete) {
        dismissProgress();
        closeConnection();
        ensureStarted();
        if(withDelete) {
            deleteFile();
        }
    }

    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.safeRelease();
            progressDialog = null;
        }
    }

    private void closeConnection() {
        if(connection != null) {
            connection.cancel();
            connection = null;
        }
    }

    private void ensureStarted() {
        if(!started) {
            MeterApplication.hookAfterLaunch();
            started = true;
        }
    }

    private void deleteFile() {
        if(file != null) {
            // The result of delete is not checked, so a file that is already gone causes no error.
            file.delete();
        }
    }

    /**
     * Shows the alert only when the context is still reachable.
     */
    private void showErrorDialog(String alertMessage) {
        Context context = getContext();
        if(context != null) {
            AppAlertDialog dlg = new AppAlertDialog(context);
            dlg.setTitle(AppUtils.localize("ImportFailedTitle"));
            dlg.setMessage(alertMessage);
            dlg.setPositiveLabel(AppUtils.localize("OK"));
            dlg.show();
        }
    }
}
