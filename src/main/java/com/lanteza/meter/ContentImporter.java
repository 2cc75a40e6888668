/*
 * Copies a content Uri into a local temporary file while a progress dialog is showing. startImport
 * stores the Uri and listener and shows the dialog, and the dialog's onReady callback runs
 * copyImport. copyImport streams the data into importFile, then, through the DelayedRunner, tells
 * the listener and dismisses the dialog. On an exception the same queue shows an error alert on an
 * activity, reports failure and dismisses the dialog. Cancelling the dialog deletes any file the
 * copy has already chosen.
 */
package com.lanteza.meter;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

final class ContentImporter {
    private final DelayedRunner taskQueue;
    /**
     * Held weakly so a pending import does not keep the caller's context alive; getContext returns
     * null once that context is collected.
     */
    private final WeakReference<Context> contextRef;
    private AppAlertDialog2 progressDialog;
    private ImportListener listener;
    private Uri importUri;
    private File importFile;

    private Context getContext() {
        return contextRef.get();
    }

    ContentImporter(Context context) {
        contextRef = new WeakReference<>(context);
        taskQueue = new DelayedRunner();
    }

    /**
     * Releases the dialog and clears the field, so a second call does nothing.
     */
    private void dismissProgress() {
        if (progressDialog!= null) {
            progressDialog.safeRelease();
            progressDialog = null;
        }
    }

    private void copyImport() {
        // Uses the application context rather than contextRef, so the copy does not depend on the
        // caller's context still being alive.
        ContentResolver resolver = MeterApplication.getContext().getContentResolver();

        try {
            InputStream infile = resolver.openInputStream(importUri);
            if (infile!= null) {
                importFile = AppUtils.createTempFile("f%d.import", false);
                // Only the path from createTempFile is kept; whatever is at that path is deleted,
                // and FileOutputStream then creates the file anew.
                importFile.delete();

                FileOutputStream outfile = new FileOutputStream(importFile);
                int blockSize = 8 * 1024;
                byte[] buffer = new byte[blockSize];

                // Copies in 8 KB blocks until read returns a negative count at end of stream.
                for (; ; ) {
                    int bytesRead = infile.read(buffer, 0, buffer.length);
                    if (bytesRead< 0) {
                        break;
                    }
                    outfile.write(buffer, 0, bytesRead);
                }

                outfile.close();
                infile.close();

                // Success is posted through the queue with delay 1.0; the listener is told first,
                // then the dialog is dismissed.
                taskQueue.postDelayed(1.0, new DelayedRunner.Callback() {
                    @Override
                    void invoke(Object _this) {
                        if (listener!= null) {
                            listener.onImportSucceeded(ContentImporter.this);
                        }
                        dismissProgress();
                    }
                });
            }

        } catch (final Exception e) {
            AppLog.logFormatted("ImportContent copyImport", "exception, %s", e.toString());

            taskQueue.postDelayed(1.0, new DelayedRunner.Callback() {
                @Override
                void invoke(Object _this) {
                    // The alert is built inside a queued action that receives the
                    // MeterBaseActivity which owns the dialog, and it shows the exception's
                    // localized message.
                    MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                        @Override
                        void run(MeterBaseActivity activity) {
                            AppAlertDialog dlg = new AppAlertDialog(activity);
                            dlg.setTitle(AppUtils.localize("ImportFailedTitle"));
                            dlg.setMessage(e.getLocalizedMessage());
                            dlg.setPositiveLabel(AppUtils.localize("OK"));
                            dlg.show();
                        }
                    });
                    if (listener!= null) {
                        listener.onImportFailed(ContentImporter.this);
                    }
                    dismissProgress();
                }
            });
        }//end of try-catch
    }

    /**
     * Null until copyImport has created the temporary file.
     */
    File getImportedFile() {
        return importFile;
    }

    void startImport(Uri uri, final ImportListener listener) {
        MeterApplication.hookBeforeLaunch();
        importUri = uri;
        this.listener = listener;

        Context context = getContext();
        // If the context has been collected, no dialog is shown and copyImport never runs.
        if (context != null) {
            progressDialog = new AppAlertDialog2(context);
            progressDialog.setTitle(AppUtils.localize("CopyingFile"));
            progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {

                @Override
                void onReady() {
                    copyImport();
                }

                @Override
                void onCancel() {
                    // The file is deleted only if the copy had already chosen one.
                    if (importFile!= null) {
                        importFile.delete();
                    }
                }

            });
            progressDialog.show();
        }//end of if
    }

    static abstract class ImportListener {
        abstract void onImportFailed(ContentImporter importer);
        abstract void onImportSucceeded(ContentImporter importer);
    }

}
