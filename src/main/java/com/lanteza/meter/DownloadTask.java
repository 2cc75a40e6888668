/*
 * Downloads a support file named by the caller and reports the result in dialogs. The constructor
 * does all the work: it takes the launch hook, queues a cancellable progress dialog onto an
 * activity, builds the request URL and starts an HttpConnection that writes to the download path.
 * The inner listener then sizes the progress bar from Content-Length and adds up received bytes.
 * On completion it either moves the file to its final path or shows a failure and deletes the
 * file. Each way out goes through finish, which dismisses the dialog, drops the request and
 * releases the hook.
 */
package com.lanteza.meter;

import java.io.File;
import java.util.Map;

final class DownloadTask {
   /**
    * Set once hookAfterLaunch has run, so the hook taken in the constructor is released only once,
    * however many paths call finish.
    */
   private boolean appReleased;
   private CancellableProgressDialog dialog;
   /**
    * Running total of the bytes reported by onProgress, shown as the dialog's progress.
    */
   private int downloadedBytes;
   /**
    * Content-Length from the response. While it is 0 or less, progress is not counted.
    */
   private int expectedLength;
   private final String fileName;
   private HttpConnection request;
   private final String title;

   DownloadTask(final String fileName) {
      this.title = buildTitle(fileName);
      this.fileName = fileName;
      if (this.dialog != null) {
         this.dialog.safeRelease();
         this.dialog = null;
      }

      this.expectedLength = 0;
      this.downloadedBytes = 0;
      this.appReleased = false;
      // Paired with hookAfterLaunch in releaseApp.
      MeterApplication.hookBeforeLaunch();
      MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
         @Override
         void run(MeterBaseActivity meterActivity) {
            DownloadTask.this.dialog = new CancellableProgressDialog(meterActivity);
            DownloadTask.this.dialog.setTitle(DownloadTask.this.title);
            DownloadTask.this.dialog.setCallback(new CancellableProgressDialog.ProgressCallback() {
               @Override
               void onCancel() {
                  // Cancelling the dialog finishes with file removal, so a partial download is
                  // deleted.
                  DownloadTask.this.finish(true);
               }
            });
            DownloadTask.this.dialog.show();
         }
      });

      String apiKey = "YOUR_DOWNLOAD_API_KEY";

      String instanceId;
      String asIdentifier;
      // An unset instance id becomes empty. That drops the app-instance-id parameter from the URL,
      // and the empty value is what createToken receives.
      if (AppUtils.isNotEmpty(AppUtils.appInstanceId)) {
         instanceId = AppUtils.appInstanceId;
      } else {
         instanceId = "";
      }

      asIdentifier = "";
      if (!AppUtils.isNotEmpty(asIdentifier)) {
         asIdentifier = "";
      }

      String product = AppUtils.getProductName();
      String lang = LocaleHelper.getSupportedLanguage();
      // The hash parameter is a token computed from the instance id and the API key.
      String hash = HashUtils.createToken(instanceId, apiKey);
      String urlStr = AppUtils.format(
              "https://%s/download-support/?file=%s%s%s&product=%s&lang=%s&hash=%s",
              AppUtils.serverHost(), fileName,
              instanceId.length() > 0 ? AppUtils.format("&app-instance-id=%s", instanceId) : "",
              "".length() > 0 ? AppUtils.format("&as-identifier=%s", "") : "",
              product, lang, hash);
      if (this.request != null) {
         this.request.cancel();
         this.request.setListener(null);
         this.request = null;
      }

      this.request = HttpConnection.create(urlStr, false, new DownloadListener());
      // The body is streamed to the download path first. onComplete moves it to the file path only
      // when the response is a binary stream.
      String downloadPath = UploadFile.getDownloadPath(fileName);
      File dstFile = new File(downloadPath);
      this.request.setOutputFile(dstFile);
      this.request.start();
   }

   /**
    * Inserts the file's description key into the localized download title format.
    */
   private static String buildTitle(String fileName) {
      String descKey = UploadFile.getFileDescriptionKey(fileName);
      return AppUtils.format(AppUtils.localize("DownloadAlertTitle"), descKey);
   }

   private void dismissDialog() {
      if (this.dialog != null) {
         this.dialog.safeRelease();
         this.dialog = null;
      }

   }

   private void cancelRequest() {
      if (this.request != null) {
         this.request.cancel();
         this.request.setListener(null);
         this.request = null;
      }

   }

   /**
    * Dismissal, request cancellation and hook release are each guarded, so repeated calls do
    * nothing more. removeFile deletes whatever reached the download path.
    */
   private void finish(boolean removeFile) {
      this.dismissDialog();
      this.cancelRequest();
      this.releaseApp();
      if (removeFile) {
         String filePath = UploadFile.getDownloadPath(this.fileName);
         File dstFile = new File(filePath);
         dstFile.delete();
      }

   }

   private void releaseApp() {
      if (!this.appReleased) {
         MeterApplication.hookAfterLaunch();
         this.appReleased = true;
      }

   }

   /**
    * With a message, the text reads as the localized failure line, a blank line, then the message.
    * With null, only the failure line is shown.
    */
   private void showFailure(final String message) {
      MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
         @Override
         void run(MeterBaseActivity meterActivity) {
            String why;

            if (message != null) {
               why = AppUtils.format("%s\n\n%s", AppUtils.localize("DownloadFailed"), message);
            } else {
               why = AppUtils.localize("DownloadFailed");
            }

            AppAlertDialog dialog;
            dialog = new AppAlertDialog(meterActivity);
            dialog.setTitle(DownloadTask.this.title);
            dialog.setMessage(why);
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();
         }
      });
   }

   private void showSuccess() {
      // The success text fills the localized format with the app name.
      MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
         @Override
         void run(MeterBaseActivity meterActivity) {
            String why;

            why = AppUtils.format(
                    AppUtils.localize("DownloadSucceededMultitaskingAndroidFmt"),
                    AppUtils.getAppName());

            AppAlertDialog dialog;
            dialog = new AppAlertDialog(meterActivity);
            dialog.setTitle(DownloadTask.this.title);
            dialog.setMessage(why);
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();
         }
      });
   }

   /**
    * Dismisses the dialog and releases the app hook through finish, but leaves the file in place.
    */
   void cancel() {
      this.finish(false);
   }

   private final class DownloadListener extends HttpConnection.Listener {
      @Override
      void onError(HttpConnection connection, Exception error) {
         // Logs the exception text when present, then deletes the partial file before showing the
         // failure.
         if (error != null) {
            AppLog.logFormatted("DownloadFile httpConnectionDidFail", "exception, %s", error.getLocalizedMessage());
         } else {
            AppLog.log("DownloadFile httpConnectionDidFail");
         }

         DownloadTask.this.finish(true);
         String message;
         if (error != null) {
            message = error.getLocalizedMessage();
         } else {
            message = null;
         }

         DownloadTask.this.showFailure(message);
      }

      @Override
      void onComplete(HttpConnection connection) {
         int statusCode = connection.getStatusCode();
         // Missing headers give an empty content type, which fails both the binary check and the
         // text check below.
         String contentType = null;
         if (connection.getResponseHeaders() != null) {
            contentType = connection.getResponseHeaders().get("Content-Type");
         } else {
            contentType = "";
         }

         String filePath = UploadFile.getDownloadPath(DownloadTask.this.fileName);
         File downloadFile = new File(filePath);
         // Only status 200 with a content type of exactly application/octet-stream counts as
         // success. A value with parameters, such as a charset suffix, does not match.
         if (statusCode == 200 && contentType != null && contentType.equals("application/octet-stream")) {
            AppLog.logFormatted("DownloadFile httpConnectionDidFinish", "success, %s", DownloadTask.this.fileName);
            // finish(false) keeps the downloaded file so it can be renamed into place.
            DownloadTask.this.finish(false);
            AnalyticsTracker.trackEvent("download");

            String destFilePath = UploadFile.getFilePath(DownloadTask.this.fileName);
            File destFile = new File(destFilePath);
            downloadFile.renameTo(destFile);
            DownloadTask.this.showSuccess();
         } else {
            DownloadTask.this.finish(false);
            String message = "";
            // A 200 text response is read as the server's explanation and shown as the failure
            // message. This read must happen before the file is deleted below.
            if (statusCode == 200 && contentType != null && contentType.startsWith("text/")) {
               message = AppUtils.readTextFile(filePath);
               AppLog.logFormatted("DownloadFile httpConnectionDidFinish", "\n%s", message);
            }

            AppLog.logFormatted(
                    "DownloadFile httpConnectionDidFinish",
                    "failed, %s, status=%d, contentType=\"%s\"",
                    DownloadTask.this.fileName,
                    statusCode,
                    contentType);
            // Any non-200 status replaces the message with the status text, so for example a 404
            // ignores any body.
            if (statusCode != 200) {
               message = HttpConnection.statusMessage(statusCode, (String) null);
            }

            DownloadTask.this.showFailure(message);
            downloadFile.delete();
         }
      }

      @Override
      void onProgress(HttpConnection connection, int amount) {
         // Without a positive Content-Length no maximum was set, so bytes are not counted.
         if (DownloadTask.this.expectedLength > 0) {
            DownloadTask.this.downloadedBytes += amount;
            DownloadTask.this.dialog.setProgress(DownloadTask.this.downloadedBytes);
         }
      }

      @Override
      void onResponse(HttpConnection connection, int statusCode, Map<String, String> headers) {
         Integer max = null;
         String sLength = null;
         if (connection.getResponseHeaders() != null) {
            sLength = connection.getResponseHeaders().get("Content-Length");
         } else {
            sLength = null;
         }

         // max stays null when the header is missing, empty or not positive. For example, "2048"
         // sets both expectedLength and the dialog maximum to 2048.
         if (AppUtils.isNotEmpty(sLength)) {
            DownloadTask.this.expectedLength = Integer.parseInt(sLength);
            if (DownloadTask.this.expectedLength > 0) {
               max = DownloadTask.this.expectedLength;
            }
         }

         DownloadTask.this.dialog.setMaxProgress(max);
      }
   }
}
