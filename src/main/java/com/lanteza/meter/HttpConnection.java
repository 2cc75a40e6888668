/*
 * Runs one HTTP request through a java.net HttpURLConnection on a background thread and reports
 * the outcome to a Listener through AppUtils.runOnMainThread. create opens and configures an
 * unconnected connection, and the setters for method, headers, body, stream, length and output
 * file act on it, so they belong before start. start picks where the body goes, a file or memory,
 * then a background task runs connect, writeRequestBody, readResponseHeaders and readResponseBody
 * in that order. Each step stores its exception in the shared error field and returns false, which
 * stops the chain. That field alone picks onError or onComplete, after which cleanup disconnects
 * on another background task.
 */
package com.lanteza.meter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/** Asynchronous HTTP connection. */
final class HttpConnection {
    /** Callbacks for HTTP requests. */
    abstract static class Listener {
        /**
         * Runs on the main thread once a step has recorded an exception; the body is dropped
         * afterwards.
         */
        abstract void onError(HttpConnection connection, Exception e);
        /**
         * Runs whenever no exception was recorded, also for non-2xx statuses and when no body
         * stream was available.
         */
        abstract void onComplete(HttpConnection connection);
        /**
         * Runs on the background thread with the byte count of one chunk, not a running total.
         */
        void onProgress(HttpConnection connection, int bytesRead) {}
        /**
         * Runs on the background thread after the headers are parsed and before any body bytes are
         * read.
         */
        void onResponse(HttpConnection connection, int statusCode, Map<String, String> headers) {}
    }

    /**
     * Reset by start, set by cancel, and checked between request steps and before each chunk read
     * or written.
     */
    private boolean cancelled;
    /**
     * Exception from the step that failed; its presence alone decides between onError and
     * onComplete.
     */
    private Exception error;
    private HttpURLConnection connection;
    private Listener listener;
    private FileOutputStream fileStream;
    /**
     * Created by start only when no output file is set; being non-null selects the in-memory
     * branch of readResponseBody.
     */
    private ByteArrayOutputStream bodyBuffer;
    private File outputFile;
    private InputStream requestStream;
    private byte[] requestBody;
    private byte[] responseBody;
    private Map<String,String> responseHeaders;
    /**
     * Set by start, so isStarted stays true even after the request ends.
     */
    private TimePoint ioWorker;
    /**
     * Null while a request runs; set when it ends or is cleaned up, which is what isFinished
     * reports.
     */
    private TimePoint callbackWorker;
    private URL url;
    /**
     * Stays 0 until getResponseCode returns.
     */
    private int statusCode;

    /**
     * Instances come only from create, which returns null when setup fails.
     */
    private HttpConnection() {}

    private boolean readResponseHeaders() {
        try {
            // Blocks until the server answers; header lookups are made by index afterwards.
            statusCode = connection.getResponseCode();
            responseHeaders = new HashMap<String,String>();
            int i = 0;
            // Header index 0 can be the status line with a null key on some platforms; it is skipped.
            while (cancelled == false) {
                String key = connection.getHeaderFieldKey(i);
                if (key == null && i == 0) { i += 1; continue; }
                // Past index 0, a null key marks the end of the header list.
                if (key == null) { break; }
                String value = connection.getHeaderField(i);
                // Repeated header names overwrite one another, so only the last value survives,
                // such as the last of two Set-Cookie lines.
                responseHeaders.put(key, value);
                i += 1;
            }
            if (AppUtils.loggingEnabled) {
                String contentType = "no content type";
                // get returns null when the response has no Content-Type, so the log may show
                // null.
                if (responseHeaders != null) { contentType = responseHeaders.get("Content-Type"); }
                AppLog.logFormatted("HTTPConnection readResponse", "%d, %s, %s",
                    statusCode, contentType, getUrlString());
            }
            if (fileStream == null && bodyBuffer != null) { bodyBuffer.reset(); }
            if (listener != null) { listener.onResponse(this, statusCode, responseHeaders); }
            return true;
        } catch (IOException | NullPointerException e) {
            // Recording the error stops start's chain before the body is read.
            error = e; return false;
        }
    }

    private boolean readResponseBody() {
        try {
            InputStream responseStream = null;
            try {
                if (connection != null) { responseStream = connection.getInputStream(); }
            } catch (FileNotFoundException e) {
                // HttpURLConnection throws FileNotFoundException for 404 and 410 responses;
                // reading the error stream instead lets such bodies complete normally.
                if (connection != null) { responseStream = connection.getErrorStream(); }
            }
            // A null stream returns false without setting error, so start still reports onComplete
            // with a null body.
            if (responseStream != null) {
                final FileOutputStream fileOut = fileStream;
                if (fileOut != null) {
                    // A read may return fewer than 8192 bytes; a 20000-byte body could arrive as
                    // 8192, 8192 and 3616.
                    int chunkSize = 8192;
                    byte[] chunk = new byte[chunkSize];
                    while (cancelled == false) {
                        int receivedLength = 0;
                        try {
                            receivedLength = responseStream.read(chunk, 0, chunkSize);
                        } catch (IllegalStateException e) {
                            AppLog.logFormatted("HTTPConnection readResponseBody",
                                "exception, %s", e.toString());
                            break;
                        }
                        // read returns -1 at end of stream.
                        if (receivedLength < 0) { break; }
                        if (listener != null) { listener.onProgress(this, receivedLength); }
                        fileOut.write(chunk, 0, receivedLength);
                    }
                    // Closed here so the file is complete before the main-thread callback runs.
                    fileOut.close();
                } else if (bodyBuffer != null) {
                    // Bytes collect in a local stream and are copied into responseBody once after
                    // the loop, so a cancelled read keeps the bytes read so far.
                    ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                    final int chunkSize = 8192;
                    byte[] chunk = new byte[chunkSize];
                    while (cancelled == false) {
                        int receivedLength = 0;
                        try {
                            receivedLength = responseStream.read(chunk, 0, chunkSize);
                        } catch (IllegalStateException e) {
                            AppLog.logFormatted("HTTPConnection readResponseBody",
                                "exception, %s", e.toString());
                            break;
                        }
                        if (receivedLength < 0) { break; }
                        if (listener != null) { listener.onProgress(this, receivedLength); }
                        bodyStream.write(chunk, 0, receivedLength);
                    }
                    responseStream.close();
                    responseBody = bodyStream.toByteArray();
                } else {
                    // Without a file or buffer there is nowhere to put the body; false is returned
                    // with no error set.
                    return false;
                }
                return true;
            }
        } catch (IOException e) {
            // Covers read, write and close failures on either branch.
            error = e;
        }
        return false;
    }

    /**
     * Builds the code, then an optional localized name, then an optional error text; 404 with a
     * translation "Not Found" and message "timeout" gives "404 - Not Found - timeout".
     */
    static String statusMessage(int statusCode, String errorMessage) {
        String descr = AppUtils.format("%d", statusCode);
        String key = AppUtils.format("HTTPStatus%d", statusCode);
        String status = AppUtils.localize(key);
        // localize hands back the key itself when it has no translation, so "HTTPStatus999" yields
        // just "999".
        if (status != null && status.equals(key)) { status = null; }
        if (status != null) {
            descr = descr.concat(AppUtils.format(" - %s", status));
        }
        if (errorMessage != null) {
            descr = descr.concat(AppUtils.format(" - %s", errorMessage));
        }
        return descr;
    }

    private boolean writeRequestBody() {
        // Nothing to send counts as success, so a body-less GET goes straight to the headers.
        if (requestBody == null && requestStream == null) { return true; }
        OutputStream os = null;
        try {
            // Leaves os null on failure, which falls through to return false with error set.
            os = new DataOutputStream(connection.getOutputStream());
        } catch (IOException e) {
            error = e;
        }
        if (os != null) {
            // A byte body takes precedence when both a body and a stream were set.
            if (requestBody != null) {
                try {
                    os.write(requestBody);
                    return true;
                } catch (IOException e) {
                    error = e;
                }
            } else if (requestStream != null) {
                try {
                    int chunkSize = 8192;
                    byte[] chunk = new byte[chunkSize];
                    // Cancelling ends the copy early but still returns true; the chain then stops
                    // at its next cancelled check.
                    while (cancelled == false) {
                        int availableLength = requestStream.read(chunk, 0, chunkSize);
                        if (availableLength < 0) { break; }
                        os.write(chunk, 0, availableLength);
                    }
                    return true;
                } catch (IOException e) {
                    error = e;
                }
            }
        }
        return false;
    }

    /**
     * Work runs on a background thread under the instance lock; clearBody drops the response after
     * errors or cancellation, while success keeps it for getResponseBody.
     */
    private void cleanup(final boolean clearBody) {
        // Set before the background work is posted, so isFinished turns true at once.
        if (callbackWorker == null) { callbackWorker = TimePoint.now(); }
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                synchronized (HttpConnection.this) {
                    if (connection != null) {
                        connection.disconnect(); connection = null;
                    }
                    if (fileStream != null) {
                        try { fileStream.close(); } catch (IOException e) {}
                        fileStream = null;
                    }
                    if (clearBody && responseBody != null) { responseBody = null; }
                }
            }
        });
    }

    /**
     * Any failure from connect is stored in error and returns false, which ends start's chain.
     */
    private boolean connect() {
        try {
            connection.connect(); return true;
        } catch (IOException | NullPointerException | IndexOutOfBoundsException |
            SecurityException e)
        {
            error = e;
        }
        return false;
    }

    /**
     * Returns null for a malformed URL, offline mode, a failing openConnection or a failed
     * autostart.
     */
    static HttpConnection create(String urlString, boolean autostart, Listener listener) {
        HttpConnection result = new HttpConnection();
        if (result.initWithUrlString(urlString, autostart, listener) == false) { result = null; }
        return result;
    }

    private boolean initWithUrlString(String urlString, boolean autostart, Listener listener) {
        boolean result = false;
        try {
            result = init(new URL(urlString), autostart, listener);
        } catch (MalformedURLException e) {}
        return result;
    }

    private boolean init(URL url, boolean autostart, Listener listener) {
        // Offline mode refuses before any connection object exists, so create returns null.
        if (AppUtils.appOffline) { return false; }
        boolean result = false;
        this.url = url; this.listener = listener;
        try {
            this.connection = (HttpURLConnection)url.openConnection();
            this.connection.setUseCaches(false);
            // 30000 ms bounds the connect and, separately, each blocking read.
            this.connection.setConnectTimeout(30000);
            this.connection.setReadTimeout(30000);
            this.connection.setUseCaches(true);
            if (AppUtils.loggingEnabled) {
                AppLog.logFormatted("HTTPConnection init", "%s", getUrlString());
            }
            // Without autostart the caller configures the connection and calls start itself.
            result = autostart ? start() : true;
        } catch (Exception e) {}
        return result;
    }

    Map<String,String> getResponseHeaders() { return responseHeaders; }

    /**
     * setDoOutput lets writeRequestBody obtain an output stream; it has no effect after cleanup
     * cleared the connection.
     */
    void setRequestBody(byte[] body) {
        this.requestBody = body;
        if (this.connection != null) { this.connection.setDoOutput(true); }
    }

    void setRequestStream(InputStream stream) {
        this.requestStream = stream;
        if (this.connection != null) {
            this.connection.setDoOutput(true);
        }
    }

    /**
     * Fixed-length mode expects exactly length bytes from the body or stream.
     */
    void setContentLength(int length) {
        if (this.connection != null) {
            this.connection.setRequestProperty("Content-Length", AppUtils.format("%d", length));
            this.connection.setFixedLengthStreamingMode(length);
        }
    }

    /**
     * Read by start, which deletes and reopens the file so output begins empty.
     */
    void setOutputFile(File file) { this.outputFile = file; }

    void setListener(Listener listener) { this.listener = listener; }

    /**
     * Ignored after cleanup has cleared the connection.
     */
    void setHeader(String key, String value) {
        if (connection != null) { connection.setRequestProperty(key, value); }
    }

    /**
     * False after cleanup, or when setRequestMethod throws for an unsupported method or an
     * already-connected connection.
     */
    boolean setMethod(String method) {
        if (connection != null) {
            try {
                connection.setRequestMethod(method);
                return true;
            } catch (Exception e) {}
        }
        return false;
    }

    boolean start() {
        // Only a connection with a body to send and no Content-Length switches modes; a chunk
        // length of -1 lets the JDK pick its default size.
        if (connection.getRequestProperty("Content-Length") == null && connection.getDoOutput()) {
            // chunked streaming, for a body only: the JDK's connection refuses to read a GET in it
            connection.setChunkedStreamingMode(-1);
        }
        boolean result = false;
        if (outputFile != null) {
            try {
                // A file that cannot be opened leaves result false, so start logs the failure and
                // cleans up.
                outputFile.delete(); fileStream = new FileOutputStream(outputFile); result = true;
            } catch (IOException e) {}
        } else {
            bodyBuffer = new ByteArrayOutputStream(); result = true;
        }
        if (result) {
            ioWorker = TimePoint.now(); callbackWorker = null; cancelled = false;
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Short-circuit order means each step runs only if the one before succeeded; a
                    // cancel before connect sets no error, but cancel has already cleared the
                    // listener, so no callback fires.
                    if (cancelled == false && connect() && cancelled == false &&
                        writeRequestBody() == true && cancelled == false &&
                        readResponseHeaders() == true) { readResponseBody(); }
                    // Whatever step failed, the outcome is delivered from the main-thread task.
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                if (callbackWorker == null) { callbackWorker = TimePoint.now(); }
                                if (AppUtils.loggingEnabled) {
                                    // Statuses other than 200 and 201 also log a textual body,
                                    // limited to 512 characters, so a 2000-character JSON error is
                                    // cut while a 300-character one is logged whole.
                                    if (statusCode == 200 || statusCode == 201) {
                                        AppLog.log("HTTPConnection connectionDidFinishLoading");
                                    } else {
                                        String contentType = "no content type";
                                        if (responseHeaders != null) {
                                            contentType = responseHeaders.get("Content-Type");
                                        }
                                        boolean textType = false;
                                        if (contentType != null) {
                                            if (contentType.startsWith("text/") ||
                                                contentType.startsWith("application/json") ||
                                                contentType.startsWith("application/x-www-form-urlencoded"))
                                            {
                                                textType = true;
                                            }
                                        }
                                        int responseLen = 0;
                                        if (responseBody != null) {
                                            responseLen = responseBody.length;
                                        }
                                        String responseText = null;
                                        if (responseLen > 0 && textType) {
                                            responseText = AppUtils.bytesToString(responseBody);
                                            int responseTextMax = 512;
                                            int len = AppUtils.length(responseText);
                                            if (len > responseTextMax) {
                                                responseText =
                                                    AppUtils.truncate(responseText, responseTextMax);
                                            }
                                        }
                                        if (responseText != null) {
                                            AppLog.logFormatted("HTTPConnection connectionDidFinishLoading",
                                                "\n%s", responseText);
                                        }
                                    }
                                    String contentType = "no content type";
                                    if (responseHeaders != null) {
                                        contentType = responseHeaders.get("Content-Type");
                                    }
                                    AppLog.logFormatted("HTTPConnection connectionDidFinishLoading",
                                        "%d, %s, %s", statusCode, contentType, getUrlString());
                                }
                                if (listener != null) { listener.onComplete(HttpConnection.this); }
                                // false keeps responseBody so the listener or later callers can
                                // still read it.
                                cleanup(false);
                            } else {
                                if (callbackWorker == null) { callbackWorker = TimePoint.now(); }
                                if (AppUtils.loggingEnabled) {
                                    AppLog.logFormatted("HTTPConnection didFailWithError", "%s, %s",
                                        error.getLocalizedMessage(), getUrlString());
                                }
                                if (listener != null) { listener.onError(HttpConnection.this, error); }
                                // true drops any partial body, so getResponseBody returns null
                                // after a failure.
                                cleanup(true);
                            }
                        }
                    });
                }
            });
        } else {
            AppLog.logWithTag("HTTPConnection start", "start failed");
            // Sets callbackWorker, so isFinished reports true even though nothing ran.
            cleanup(true);
        }
        return result;
    }

    boolean isStarted() { return ioWorker != null; }

    /** Returns the HTTP status code, if a response was received. Otherwise, 0. */
    int getStatusCode() { return statusCode; }

    /** Returns the URL string, if initialized. Otherwise, null. */
    String getUrlString() { return url != null ? url.toString() : null; }

    /** Cancels the connection and prevents any callbacks. */
    void cancel() { listener = null; cleanup(true); cancelled = true; }

    /** Returns the loaded response body, if the connection is finished and loaded into memory.
        Otherwise, null. */
    byte[] getResponseBody() { return responseBody; }

    /** Returns true once the request has finished, failed or been cleaned up. */
    boolean isFinished() { return callbackWorker != null; }
}
