/*
 * Downloads images one at a time from an ordered queue of key/url requests and keeps the decoded
 * results in two maps, one by key and one by url. queueImage appends a request and starts a
 * download only when none is running. Each download's completion or error removes its request by
 * finding its url again, then calls startNextDownload, so the queue drains itself. A load counts
 * as successful only when it returns status 200, a non-empty body and a decodable bitmap; such a
 * load is stored and reported to the listener. Any other outcome is logged and dropped.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ImageCache {
    /**
     * A successful download puts the same BitmapHolder in both maps, which is why removeImage
     * clears both.
     */
    private Map<String, BitmapHolder> imagesByKey = new HashMap<>();
    private Map<String, BitmapHolder> imagesByUrl = new HashMap<>();
    /**
     * A request stays here until its download finishes or fails; because queueImage rejects
     * duplicate urls, each url appears at most once.
     */
    private ArrayList<ImageRequest> pendingRequests = new ArrayList<>();
    private HttpConnection currentDownload = null;
    /**
     * True while a download is running; startNextDownload sets it false when no queued request has
     * a usable url.
     */
    private boolean downloading = false;
    private ImageLoadListener listener = null;

    /**
     * A copy of a queued request together with its position at lookup time; the index is valid
     * only until the list next changes.
     */
    private static final class PendingRequest {
        private final int index;
        private final String key;
        private final String url;

        PendingRequest(String key, String url, int index) {
            this.key = key;
            this.url = url;
            this.index = index;
        }
    }

    private static final class ImageRequest {
        private final String key;
        private final String url;

        ImageRequest(String key, String url) {
            this.key = key;
            this.url = url;
        }
    }

    static abstract class ImageLoadListener {
        abstract void onImageLoaded(ImageCache imageCache, BitmapHolder bitmapHolder, String key, String url);
    }

    /**
     * Linear scan by url that returns the first match, or null when the url is not queued.
     */
    private PendingRequest findPending(String url) {
        for (int i = 0; i < this.pendingRequests.size(); i++) {
            ImageRequest pr = this.pendingRequests.get(i);
            if (pr.url.equals(url)) {
                return new PendingRequest(pr.key, pr.url, i);
            }
        }
        return null;
    }

    // Starts downloading the first pending request with a usable URL, one download at a time.
    private void startNextDownload() {
        boolean success = false;
        int size = this.pendingRequests.size();
        if (size > 0) {
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                final ImageRequest pr = this.pendingRequests.get(i);
                // Entries with a null or empty url are skipped but not removed; queueImage never
                // adds such entries.
                if (pr.url == null || pr.url.length() <= 0) {
                    i++;
                } else {
                    if (this.currentDownload != null) {
                        this.currentDownload.cancel();
                    }
                    // The callbacks find their request again through the connection's url rather
                    // than a captured index, because the list may change before they run.
                    this.currentDownload = HttpConnection.create(pr.url, true, new HttpConnection.Listener() {
                        @Override
                        void onError(HttpConnection connection, Exception error) {
                            String url = connection.getUrlString();
                            if (error != null) {
                                AppLog.logFormatted("ImageCache image download", "didFail, %s, exception, %s", url, error.getLocalizedMessage());
                            } else {
                                AppLog.logFormatted("ImageCache image download", "didFail, %s", url);
                            }
                            PendingRequest pRequest = ImageCache.this.findPending(url);
                            if (pRequest != null && pRequest.index >= 0) {
                                ImageCache.this.pendingRequests.remove(pRequest.index);
                            }
                            // Moves on to the next request; when the queue is empty, this leaves
                            // downloading false.
                            ImageCache.this.startNextDownload();
                        }

                        @Override
                        void onComplete(HttpConnection connection) {
                            String contentType;
                            int status = connection.getStatusCode();
                            if (connection.getResponseHeaders() != null) {
                                contentType = connection.getResponseHeaders().get("Content-Type");
                            } else {
                                contentType = null;
                            }
                            if (contentType == null) {
                                contentType = "";
                            }
                            byte[] body = connection.getResponseBody();
                            int n = 0;
                            if (body != null) {
                                n = body.length;
                            }
                            String url = connection.getUrlString();
                            PendingRequest pRequest = ImageCache.this.findPending(url);
                            // For example, a 404 or a 200 with an empty body falls to the else
                            // branch and is only logged; the request is still removed below.
                            if (status == 200 && n > 0) {
                                if (pRequest != null) {
                                    // BitmapHolder does the decoding; a null bitmap means the
                                    // bytes could not be loaded as an image.
                                    BitmapHolder bitmapHolder = new BitmapHolder(connection.getResponseBody(), contentType);
                                    if (bitmapHolder.getBitmap() != null) {
                                        String key = pRequest.key;
                                        String url2 = pRequest.url;
                                        ImageCache.this.imagesByKey.put(key, bitmapHolder);
                                        ImageCache.this.imagesByUrl.put(url2, bitmapHolder);
                                        if (ImageCache.this.listener != null) {
                                            ImageCache.this.listener.onImageLoaded(ImageCache.this, bitmapHolder, key, url2);
                                        }
                                    } else {
                                        AppLog.logFormatted("ImageCache image download", "cannot load image, contentType=\"%s\", bytes=%d, url=\"%s\"", contentType, Integer.valueOf(n), url);
                                    }
                                }
                            } else {
                                AppLog.logFormatted("ImageCache image download", "failed, status=%d, contentType=\"%s\", bytes=%d, url=\"%s\"", Integer.valueOf(status), contentType, Integer.valueOf(n), url);
                            }
                            // The request is removed whatever the outcome, so a url whose download
                            // failed can be queued again later.
                            if (pRequest != null && pRequest.index >= 0) {
                                ImageCache.this.pendingRequests.remove(pRequest.index);
                            }
                            ImageCache.this.startNextDownload();
                        }
                    });
                    success = true;
                    break;
                }
            }
        }
        this.downloading = success;
    }

    void queueImage(String key, String url) {
        if (url != null && url.length() > 0 && findPending(url) == null) {
            this.pendingRequests.add(new ImageRequest(key, url));
            // When a download is already running, its completion callback will pick up this
            // request.
            if (!this.downloading) {
                startNextDownload();
            }
        }
    }

    /**
     * The key map is checked first; the url map is checked only on a miss with a non-empty url.
     * Example: with key "a" absent, getImage("a", "u") returns imagesByUrl["u"], while
     * getImage("a", "") returns null.
     */
    BitmapHolder getImage(String key, String url) {
        BitmapHolder bitmapHolder = null;
        if (key != null) {
            bitmapHolder = this.imagesByKey.get(key);
        }
        if (bitmapHolder != null || url == null || url.length() <= 0) {
            return bitmapHolder;
        }
        return this.imagesByUrl.get(url);
    }

    void removeImage(String key, String url) {
        this.imagesByKey.remove(key);
        if (AppUtils.isNotEmpty(url)) {
            this.imagesByUrl.remove(url);
        }
    }

    void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }
}
