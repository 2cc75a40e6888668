/*
 * Keeps a queue of upload jobs as JSON files named "<n>.upload2" in the upload directory and sends
 * them over HTTPS one at a time. The static send methods write or reuse a job through
 * findExistingUpload, newUploadName and writeJob, and uploadPending then writes each job's
 * multipart body to a "<job>.postBody2" file. uploadNext and startUpload keep one static instance,
 * whose initWithUploadFile builds the query string, attaches a form or multipart body and starts
 * the connection. ConnectionListener hands the result to finish, and then showSuccess or
 * showFailure may chain on to the next job. A repeating timer, running while the app is active,
 * restarts the queue from the lowest job.
 */
package com.lanteza.meter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadFile {
    /**
     * Job file name such as "3.upload2" rather than a full path; the body path, the cleanup in
     * finish and retry all derive from it.
     */
    private String filePath;
    /**
     * Request URL from the job's "URL" value, with "http:" rewritten to "https:"; describe falls
     * back to it when there is no input name.
     */
    private String url;
    /**
     * The job's "Input" value; it picks the dialog title, the success hook for "register" and the
     * file removed under Remove-Input.
     */
    private String inputName;
    /**
     * quiet hides the progress and result dialogs; errorsOnly is only set together with quiet, and
     * it brings back the failure alert.
     */
    private boolean quiet;
    private boolean errorsOnly;
    /**
     * When true, a failed request leaves the job's files in place, so a later pass over the queue
     * sends it again.
     */
    private boolean keepUponFailure;
    private boolean removeInput;
    /**
     * Set from the retry argument, which is true on every path through uploadNext; after a result
     * it makes showSuccess and showFailure move on to the next job.
     */
    private boolean retryOnDone;
    private String title;
    /**
     * Guards the deletions in finish, so a second call to finish deletes nothing again.
     */
    private boolean finished;
    private HttpConnection connection;
    private FileInputStream bodyStream;
    /**
     * Size of the multipart body file in bytes, narrowed to int; it stays 0 for form-encoded and
     * GET requests, and then the progress maximum is never set.
     */
    private int bodyLength;
    private JSONObject request;
    /**
     * Whether MeterApplication.hookAfterLaunch has run for this upload; initWithUploadFile resets
     * it and startSupport sets it, so the hook runs once per attempt, after hookBeforeLaunch.
     */
    private boolean initialized;
    /**
     * Built later on an activity through queueActivityRun, so it may still be null while the body
     * is being streamed.
     */
    private CancellableProgressDialog progressDialog;
    private DelayedRunner retryDelay;

    /**
     * Shared retry timer; null before init and while the app is in the background.
     */
    private static RepeatingTimer timer;
    private static ValueSink notificationListener;
    /**
     * The one upload object; startUpload replaces it only when its connection is gone, which keeps
     * requests one at a time.
     */
    private static UploadFile instance;
    /**
     * Must equal the boundary that writeMultipartBody writes into the body file, or the server
     * cannot split the parts.
     */
    private static final String boundaryPrefix = "0xMeTeRbOuNdArY";

    /**
     * Objects are only made by createUpload, which drops them when initialization fails.
     */
    private UploadFile()
    {
    }

    /**
     * Builds the multipart/form-data body for one job and writes it to the job's body file, which
     * initWithUploadFile later streams. It writes nothing when the job cannot be read or has no
     * "Input"; a later multipart POST of that job then cannot open its body and ends as a failure.
     */
    private static void writeMultipartBody(String filePath)
    {
        JSONObject json = readJob(filePath);
        if (json == null)
            return;

        String input = AppUtils.optTextOrNull(json, "Input");
        if (input == null)
            return;

        ////////////////////////////////////////////////////////////////////////////////
        // Start constructing the HTTP multipart/form-data message.
        ////////////////////////////////////////////////////////////////////////////////

        ByteArrayOutputStream prefixBuf1 = new ByteArrayOutputStream();

        // Same text as boundaryPrefix, so the Content-Type header and this body share one
        // boundary.
        String key = "0xMeTeRbOuNdArY";
        String postParam;
        String header1;

        // Each part is written on its own so that a failing part does not drop the others.
        String instanceID = AppUtils.optTextOrNull(json, "App-Instance-ID");
        // The first part has no leading CRLF; every later part starts with "\r\n--" plus the
        // boundary, and that CRLF also ends the previous part's value.
        if (instanceID != null)
        {
            try
            {
                postParam = AppUtils.format("--%s\r\n", key);
                prefixBuf1.write(postParam.getBytes(StandardCharsets.UTF_8));

                header1 = "Content-Disposition: form-data; name=\"app-instance-id\"\r\n\r\n";
                prefixBuf1.write(header1.getBytes(StandardCharsets.UTF_8));

                prefixBuf1.write(instanceID.getBytes(StandardCharsets.UTF_8));
            }
            catch (Exception e0)
            {
            }
        }
        else
            instanceID = "";

        String identifier = AppUtils.optTextOrNull(json, "AS-Identifier");
        if (identifier != null)
        {
            try
            {
                postParam = AppUtils.format("\r\n--%s\r\n", key);
                prefixBuf1.write(postParam.getBytes(StandardCharsets.UTF_8));

                header1 = "Content-Disposition: form-data; name=\"as-identifier\"\r\n\r\n";
                prefixBuf1.write(header1.getBytes(StandardCharsets.UTF_8));

                prefixBuf1.write(identifier.getBytes(StandardCharsets.UTF_8));
            }
            catch (Exception e0)
            {
            }
        }

        try
        {
            postParam = AppUtils.format("\r\n--%s\r\n", key);
            prefixBuf1.write(postParam.getBytes(StandardCharsets.UTF_8));

            header1 = "Content-Disposition: form-data; name=\"product\"\r\n\r\n";
            prefixBuf1.write(header1.getBytes(StandardCharsets.UTF_8));

            String product = AppUtils.getProductName();
            prefixBuf1.write(product.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e0)
        {
        }

        try
        {
            postParam = AppUtils.format("\r\n--%s\r\n", key);
            prefixBuf1.write(postParam.getBytes(StandardCharsets.UTF_8));

            header1 = "Content-Disposition: form-data; name=\"elite\"\r\n\r\n";
            prefixBuf1.write(header1.getBytes(StandardCharsets.UTF_8));

            // "elite" is "1" when Ticket.canUseNow() is true at the time the body is built, not at
            // the time it is sent.
            String lite2 = Ticket.canUseNow() ? "1" : "0";
            prefixBuf1.write(lite2.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e0)
        {
        }

        try
        {
            postParam = AppUtils.format("\r\n--%s\r\n", key);
            prefixBuf1.write(postParam.getBytes(StandardCharsets.UTF_8));

            header1 = "Content-Disposition: form-data; name=\"hash\"\r\n\r\n";
            prefixBuf1.write(header1.getBytes(StandardCharsets.UTF_8));

            // The hash comes from the instance ID, or from an empty string when the job had none,
            // using a key distinct from the one initWithUploadFile uses for the query string.
            String uniqueHash = HashUtils.createToken(instanceID, "UPLOAD_BODY_HASH_KEY");
            prefixBuf1.write(uniqueHash.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e0)
        {
        }

        try
        {
            // The file part takes the job's "Output" as its filename and declares raw bytes; the
            // file data follows directly after this header block.
            String suffixFormat = "Content-Disposition: form-data; name=\"upload-file\"; filename=\"%s\"\r\n";
            postParam = AppUtils.format("\r\n--%s\r\n", key);
            prefixBuf1.write(postParam.getBytes(StandardCharsets.UTF_8));

            header1 = AppUtils.format(suffixFormat, AppUtils.optTextOrNull(json, "Output"));
            prefixBuf1.write(header1.getBytes(StandardCharsets.UTF_8));

            String cacheDir = "Content-Type: application/octet-stream\r\n\r\n";
            prefixBuf1.write(cacheDir.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e0)
        {
        }

        ////////////////////////////////////////////////////////////////////////////////
        // Write the prefix and the file content.
        ////////////////////////////////////////////////////////////////////////////////

        String postBodyPath = getPostBodyPath(filePath);
        // Removes any earlier body for this job before a new one is written, because uploadPending
        // rebuilds bodies on every call.
        File file = new File(postBodyPath);
        file.delete();

        try
        {
            FileOutputStream output = new FileOutputStream(file);
            output.write(prefixBuf1.toByteArray());

            // Two input names are produced on the spot rather than read from disk: the whole app
            // log and the logcat text, with a null logcat written as nothing.
            if (input.equals("applog.txt"))
            {
                String jString = AppLog.readRecentLines(Integer.MAX_VALUE);
                output.write(jString.getBytes(StandardCharsets.UTF_8));
            }
            else if (input.equals("logcat.txt"))
            {
                String string = Logcat.readLog();
                if (string == null)
                    string = "";
                output.write(string.getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                try
                {
                    // Any other input is copied from the data or database directory in 8 KB
                    // chunks; a read error stops the copy, but the closing boundary is still
                    // written and the file part is left shorter.
                    String readPath = getFilePath(input);
                    FileInputStream inputStream = new FileInputStream(readPath);
                    byte[] data = new byte[8192];
                    while (true)
                    {
                        int bytesRead = inputStream.read(data, 0, data.length);
                        if (bytesRead < 0)
                            break;

                        output.write(data, 0, bytesRead);
                    }
                    inputStream.close();
                }
                catch (IOException e1)
                {
                }
            }

            ////////////////////////////////////////////////////////////////////////////////
            // Finish constructing the multipart/form-data message.
            ////////////////////////////////////////////////////////////////////////////////

            String suffixBufs = AppUtils.format("\r\n--%s--\r\n", key);
            // The closing delimiter puts "--" after the boundary; without it the multipart message
            // is incomplete.
            output.write(suffixBufs.getBytes(StandardCharsets.UTF_8));
            output.close();
        }
        catch (IOException e2)
        {
        }
    }

    /**
     * Rebuilds the body file of every readable job except those whose Restart is "yes", walking
     * the queue in ascending job number; it sends nothing itself.
     */
    static void uploadPending()
    {
        String next = nextJobName(null);
        while (next != null)
        {
            JSONObject json = readJob(next);
            if (json != null)
            {
                String restart = AppUtils.optTextOrNull(json, "Restart");
                if (restart == null || !restart.equalsIgnoreCase("yes"))
                    writeMultipartBody(next);
            }

            next = nextJobName(next);
        }
    }

    /**
     * Queues a GET to the register endpoint, reusing an existing "register" job so repeated calls
     * overwrite one job instead of adding more. Params go into the query string, and
     * Keep-Upon-Failure "yes" keeps the job after a failed attempt for a later pass.
     */
    static void sendRegister(String postParams)
    {
        String next = findExistingUpload("register");
        if (next == null)
            next = newUploadName();

        JSONObject json = new JSONObject();
        try
        {
            String domain = AppUtils.serverHost();
            String url = AppUtils.format("https://%s/register-3/", domain);
            json.put("URL", url);
            json.put("Method", "GET");
            json.put("Quiet", "yes");
            json.put("Keep-Upon-Failure", "yes");
            json.put("Restart", "no");
            json.put("Input", "register");
            if (postParams != null)
                json.put("Params", postParams);

            // writeJob also stores the App-Instance-ID when one is set.
            writeJob(next, json);
        }
        catch (JSONException e0)
        {
        }
    }

    /**
     * Queues a quiet POST to the stats endpoint with postParams as a form-encoded body; with
     * Keep-Upon-Failure "no", a failed attempt discards the job instead of keeping it.
     */
    static void sendStats(String postParams)
    {
        String next = findExistingUpload("stats");
        if (next == null)
            next = newUploadName();

        JSONObject json = new JSONObject();
        try
        {
            String domain = AppUtils.serverHost();
            String url = AppUtils.format("https://%s/stats/", domain);
            json.put("URL", url);
            json.put("Method", "POST");
            json.put("Quiet", "yes");
            json.put("Keep-Upon-Failure", "no");
            json.put("Restart", "no");
            json.put("Input", "stats");
            json.put("PostParams", postParams);

            writeJob(next, json);
        }
        catch (JSONException e0)
        {
        }
    }

    /**
     * Gives a log label for the job: the fixed input names as they are, any other input prefixed
     * with the HTTPS server URL, and the request URL when there is no input.
     */
    private String describe()
    {
        String desc;

        if (inputName != null)
        {
            if (inputName.equals("Meter.db") || inputName.equals("applog.txt") || inputName.equals("logcat.txt") || inputName.equals("stats") || inputName.equals("register"))
            {
                desc = inputName;
            }
            else
            {
                String scheme = AppUtils.getServerUrl("https");
                desc = AppUtils.format("%s/%s", scheme, inputName);
            }
        }
        else
            desc = url;

        return desc;
    }

    /**
     * Appends ".download" and places the result like any other data file, e.g. "x.txt" becomes
     * "x.txt.download" in the data directory.
     */
    static String getDownloadPath(String name)
    {
        String withExtension = AppUtils.format("%s.%s", name, "download");
        String path = getFilePath(withExtension);
        return path;
    }

    /**
     * Only "Meter.db" and "Meter.db.save" resolve into the database directory; every other name,
     * job and body names included, resolves into the data directory.
     */
    static String getFilePath(String name)
    {
        String dir;
        if (name.equals("Meter.db"))
            dir = AppUtils.databaseDirectory();
        else if (name.equals(AppUtils.format("%s.%s", "Meter.db", "save")))
            dir = AppUtils.databaseDirectory();
        else
            dir = AppUtils.dataDirectory();

        String path = AppUtils.joinPath(dir, name);
        return path;
    }

    /**
     * Returns 0 when the file does not exist, as File.length does.
     */
    private long getFileLength(String path)
    {
        File file = new File(path);
        return file.length();
    }

    /**
     * Returns a localized description, not a key, and buildTitle formats it into the alert title;
     * any name other than the database, app log and logcat gets the generic data text.
     */
    static String getFileDescriptionKey(String fileName)
    {
        String key;

        if (fileName.equals("Meter.db"))
            key = AppUtils.localize("UploadDownloadFileDB");
        else
        {
            if (fileName.equals("applog.txt"))
                key = AppUtils.localize("UploadDownloadFileApplog");
            else if (fileName.equals("logcat.txt"))
                key = AppUtils.localize("UploadDownloadFileLogcat");
            else
                key = AppUtils.localize("UploadDownloadFileData");
        }

        return key;
    }

    /**
     * Receives the connection result; each callback calls finish first, so the instance is idle
     * before showSuccess or showFailure may start the next job.
     */
    private final class ConnectionListener extends HttpConnection.Listener
    {
        @Override
        void onError(HttpConnection connection, Exception error)
        {
            // Logs with or without the exception text, then finishes as a failure; a null error
            // leaves the alert's message empty.
            if (error != null)
                AppLog.logFormatted("UploadFile httpConnection", "didFail, %s, exception, %s", describe(), error.getLocalizedMessage());
            else
                AppLog.logFormatted("UploadFile httpConnection", "didFail, %s", describe());
            finish(false);
            String message = (error != null) ? error.getLocalizedMessage() : "";
            showFailure(message);
        }

        @Override
        void onComplete(HttpConnection connection)
        {
            int status = connection.getStatusCode();
            // Body text is decoded only for a non-empty "text/" response, otherwise it stays
            // empty; it is logged whenever it is not exactly "OK", empty included.
            String type = (connection.getResponseHeaders() != null) ? connection.getResponseHeaders().get("Content-Type") : "";
            int length = (connection.getResponseBody() != null) ? connection.getResponseBody().length : 0;
            String text = "";
            if (length > 0 && type != null && type.startsWith("text/"))
                text = AppUtils.bytesToString(connection.getResponseBody());
            if (!text.equals("OK"))
                AppLog.logFormatted("UploadFile httpConnectionDidFinish", "%s", text);

            // Success needs all three: status 200, a text/plain Content-Type and a body that
            // starts with "OK". For example, status 200 with "text/html" and body "OK" takes the
            // failure branch.
            if (status == 200 && type != null && type.startsWith("text/plain") && text.startsWith("OK"))
            {
                finish(true);

                if (inputName != null)
                {
                    // A successful register job marks registration as done; no other input has a
                    // success hook here.
                    if (inputName.equals("register"))
                        RegisterActivity.markRegistrationSucceeded();
                }

                AppLog.logFormatted("UploadFile httpConnectionDidFinish", "success, %s", describe());
                AnalyticsTracker.trackEvent("upload");
                showSuccess();
            }
            else
            {
                finish(false);
                AppLog.logFormatted("UploadFile httpConnectionDidFinish", "failed, %s, status=%d, contentType=\"%s\", dataLength=%d", describe(), status, type, length);
                // For a non-200 status the alert shows the text from HttpConnection.statusMessage
                // instead of the body; for a 200 with an unexpected body, the body text is shown.
                if (status != 200)
                    text = HttpConnection.statusMessage(status, null);
                showFailure(text);
            }
        }
    }

    /**
     * Closes out an attempt in a fixed order: drop the dialog, close the body stream and cancel
     * the connection, run the post-launch hook once, then clean up files unless a failure must be
     * kept. The notification is posted in every case and carries the job's JSON.
     */
    private void finish(boolean succeeded)
    {
        dismissProgress();
        closeConnection();
        startSupport();
        // A kept failure leaves finished false and every file untouched, so a later pass finds the
        // job again.
        if (!succeeded && keepUponFailure)
        {
            // continue
        }
        else
        {
            if (!finished)
            {
                // Under Remove-Input the source data is deleted too, e.g. the data file written by
                // sendDataFile.
                if (removeInput)
                {
                    if (inputName != null)
                    {
                        String path = getFilePath(inputName);
                        new File(path).delete();
                    }
                }

                String jobPath = getFilePath(filePath);
                new File(jobPath).delete();

                String bodyPath = getPostBodyPath(filePath);
                new File(bodyPath).delete();
            }

            finished = true;
        }

        NotificationCenter.post(succeeded ? "UploadSucceededNotification" : "UploadFailedNotification", request);
    }

    /**
     * Idle means there is no connection object; closeConnection, and so finish, reach this state,
     * after which uploadNext and startUpload may replace the instance.
     */
    private boolean isIdle()
    {
        return connection == null;
    }

    /**
     * Scans "<n>.upload2" names and returns one past the highest n: 2 and 7 give "8.upload2", and
     * an empty or missing directory gives "1.upload2". Names with a different suffix or more than
     * one dot are ignored.
     */
    private static String newUploadName()
    {
        String path = AppUtils.uploadDirectory(false);
        File file = new File(path);
        File[] list = file.listFiles();
        int maxJob = 0;

        if (list != null && list.length > 0)
        {
            for (File f : list)
            {
                String n = f.getName();
                String[] parts = n.split(Pattern.quote("."));
                if (parts.length == 2)
                {
                    String last = parts[1];
                    if (last.equals("upload2"))
                    {
                        String head = parts[0];
                        Integer number = AppUtils.parseInteger(head);
                        if (number != null && number > maxJob)
                            maxJob = number;
                    }
                }
            }
        }

        String config = AppUtils.format("%d.%s", maxJob + 1, "upload2");
        return config;
    }

    /**
     * Returns the first job in listFiles order whose "Input" equals name, or null; the send
     * methods use it to overwrite that job rather than queue a duplicate.
     */
    private static String findExistingUpload(String name)
    {
        String directory = AppUtils.uploadDirectory(false);
        File file = new File(directory);
        File[] list = file.listFiles();

        if (list != null && list.length > 0)
        {
            for (File f : list)
            {
                String n = f.getName();
                String[] parts = n.split(Pattern.quote("."));
                if (parts.length == 2)
                {
                    String base = parts[1];
                    if (base.equals("upload2"))
                    {
                        JSONObject json = readJob(n);
                        if (json != null)
                        {
                            String input = AppUtils.optTextOrNull(json, "Input");
                            if (input != null && input.equals(name))
                                return n;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs MeterApplication.hookAfterLaunch at most once per attempt, as the counterpart of
     * hookBeforeLaunch in initWithUploadFile.
     */
    private void startSupport()
    {
        if (!initialized)
        {
            MeterApplication.hookAfterLaunch();
            initialized = true;
        }
    }

    /**
     * Loads the job, sets all per-request state and starts the connection. Returns false when the
     * job cannot be read, and nothing else happens then; it also returns false when the connection
     * cannot be created or its body cannot be opened, and in that case it has already run finish
     * as an unkept failure.
     */
    private boolean initWithUploadFile(String uploadFilePath, boolean retry)
    {
        boolean success = true;
        filePath = uploadFilePath;
        retryOnDone = retry;

        request = readJob(uploadFilePath);
        if (request == null)
            success = false;

        if (success)
        {
            url = AppUtils.optTextOrNull(request, "URL");
            // Every "http:" occurrence is rewritten, so a stored plain-HTTP URL is sent over
            // HTTPS.
            if (url != null)
                url = url.replace("http:", "https:");
            inputName = AppUtils.optTextOrNull(request, "Input");
            if (inputName != null)
            {
                title = buildTitle(inputName);
                int gn = request.optInt("Group-Number", 0);
                int gc = request.optInt("Group-Count", 0);
                // The group label is added only when both numbers are positive, as the support
                // upload methods store them; missing values default to 0 and leave the title
                // plain.
                if (gn > 0 && gc > 0)
                {
                    String gns = AppUtils.format(AppUtils.localize("GroupNumberOfCountFmt"), gn, gc);
                    title += " (" + gns + ")";
                }
            }
            // Clears state left from any earlier attempt before hookBeforeLaunch runs, so that
            // startSupport runs hookAfterLaunch again for this one.
            dismissProgress();
            initialized = false;
            finished = false;

            if (AppUtils.loggingEnabled)
            {
                String desc = describe();
                AppLog.logFormatted("UploadFile initWithUploadFile", "%s", desc);
            }

            MeterApplication.hookBeforeLaunch();

            String kuf = AppUtils.optTextOrNull(request, "Keep-Upon-Failure");
            keepUponFailure = (kuf != null && kuf.equalsIgnoreCase("yes"));

            String ri = AppUtils.optTextOrNull(request, "Remove-Input");
            removeInput = (ri != null && ri.equalsIgnoreCase("yes"));

            // The case-insensitive Quiet value "yes" means no dialogs and "errors-only" means only
            // the failure alert; anything else, a missing value included, is fully interactive.
            String specifier = request.optString("Quiet", "");
            if (specifier.equalsIgnoreCase("yes"))
            {
                quiet = true;
                errorsOnly = false;
            }
            else if (specifier.equalsIgnoreCase("errors-only"))
            {
                quiet = true;
                errorsOnly = true;
            }
            else
            {
                quiet = false;
                errorsOnly = false;
            }

            if (!quiet)
            {
                // The dialog is built later on an activity, so title must already be set;
                // cancelling it runs finish(true), the success cleanup, with no alert and no move
                // to the next job.
                MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction()
                {
                    @Override
                    void run(MeterBaseActivity activity)
                    {
                        progressDialog = new CancellableProgressDialog(activity);
                        progressDialog.setTitle(title);
                        progressDialog.setCallback(new CancellableProgressDialog.ProgressCallback()
                        {
                            @Override
                            void onCancel()
                            {
                                finish(true);
                                progressDialog = null;
                            }

                            @Override
                            void onShowDelayed()
                            {
                                if (progressDialog != null)
                                {
                                    if (bodyLength > 0)
                                        progressDialog.setMax(bodyLength);
                                }
                            }
                        });
                        progressDialog.show();
                    }
                });
            }

            String urlString;
            boolean isPostRequest;
            String method = AppUtils.optTextOrNull(request, "Method");
            isPostRequest = (method != null && method.equalsIgnoreCase("POST"));
            urlString = url;

            String instanceID = AppUtils.optTextOrNull(request, "App-Instance-ID");
            if (instanceID == null)
                instanceID = "";

            String identifier = AppUtils.optTextOrNull(request, "AS-Identifier");
            if (identifier == null)
                identifier = "";

            String product = AppUtils.getProductName();
            String uniqueHash = HashUtils.createToken(instanceID, "UPLOAD_REQUEST_HASH_KEY");

            String paramsString = AppUtils.optTextOrNull(request, "Params");
            if (paramsString == null)
                paramsString = "";

            // The query takes the job's Params followed by app-instance-id and as-identifier when
            // non-empty, then product, elite, lang and hash, each added through appendFormat with
            // "&" as separator.
            if (instanceID.length() > 0)
                paramsString = AppUtils.appendFormat(paramsString, "&", "app-instance-id=%s", instanceID);
            if (identifier.length() > 0)
                paramsString = AppUtils.appendFormat(paramsString, "&", "as-identifier=%s", identifier);

            paramsString = AppUtils.appendFormat(paramsString, "&", "product=%s", product);
            String lite2 = Ticket.canUseNow() ? "1" : "0";
            paramsString = AppUtils.appendFormat(paramsString, "&", "elite=%s", lite2);
            String lang = LocaleHelper.getSupportedLanguage();
            paramsString = AppUtils.appendFormat(paramsString, "&", "lang=%s", lang);
            paramsString = AppUtils.appendFormat(paramsString, "&", "hash=%s", uniqueHash);
            String urlString2 = AppUtils.format("?%s", paramsString);
            urlString = urlString.concat(urlString2);

            // Any earlier connection on this object is cancelled before a new one replaces it.
            if (connection != null)
                connection.cancel();

            connection = HttpConnection.create(urlString, false, new ConnectionListener());
            if (connection != null)
            {
                // GET jobs send no body, so only the query carries parameters.
                if (isPostRequest)
                {
                    connection.setMethod("POST");

                    String postParams = AppUtils.optTextOrNull(request, "PostParams");
                    // Non-empty PostParams select a form-encoded body that carries the same extra
                    // fields as the query; otherwise the multipart body file built by
                    // uploadPending is streamed.
                    if (AppUtils.isNotEmpty(postParams))
                    {
                        if (instanceID.length() > 0)
                            postParams = AppUtils.appendFormat(postParams, "&", "app-instance-id=%s", instanceID);
                        if (identifier.length() > 0)
                            postParams = AppUtils.appendFormat(postParams, "&", "as-identifier=%s", identifier);

                        postParams = AppUtils.appendFormat(postParams, "&", "product=%s", product);
                        String lite3 = Ticket.canUseNow() ? "1" : "0";
                        postParams = AppUtils.appendFormat(postParams, "&", "elite=%s", lite3);
                        String lang2 = LocaleHelper.getSupportedLanguage();
                        postParams = AppUtils.appendFormat(postParams, "&", "lang=%s", lang2);
                        postParams = AppUtils.appendFormat(postParams, "&", "hash=%s", uniqueHash);

                        byte[] data = AppUtils.toBytes(postParams);
                        connection.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        connection.setContentLength(data.length);
                        connection.setRequestBody(data);
                    }
                    else
                    {
                        String contentType = AppUtils.format("multipart/form-data; boundary=%s", boundaryPrefix);
                        connection.setHeader("Content-Type", contentType);

                        String file = getPostBodyPath(filePath);
                        // bodyLength is read before the stream opens; a missing body file gives 0
                        // here and then FileNotFoundException, which fails the attempt.
                        bodyLength = (int)getFileLength(file);

                        try
                        {
                            bodyStream = new FileInputStream(file);

                            // Quiet uploads stream the file directly; interactive ones wrap it so
                            // that each progress report reaches the dialog.
                            if (quiet)
                            {
                                connection.setRequestStream(bodyStream);
                            }
                            else
                            {
                                if (progressDialog != null && bodyLength > 0)
                                    progressDialog.setMax(bodyLength);

                                ProgressInputStream progressStream = new ProgressInputStream(bodyStream, bodyLength, new ProgressInputStream.ProgressListener()
                                {
                                    @Override
                                    void onProgress(ProgressInputStream stream, int total, int transferred, double progress)
                                    {
                                        if (progressDialog != null)
                                            progressDialog.setProgress(total);
                                    }
                                });

                                connection.setRequestStream(progressStream);
                            }

                            // The declared length is the size read above, so the file must not
                            // change between building and sending.
                            connection.setContentLength(bodyLength);
                        }
                        catch (FileNotFoundException e0)
                        {
                            success = false;
                        }
                    }
                }

                if (success)
                    connection.start();
            }
            else
            {
                success = false;
            }

            // Forcing keepUponFailure off makes finish run its cleanup, so a job that cannot even
            // start does not stay in the queue.
            if (!success)
            {
                AppLog.logFormatted("UploadFile initWithUploadFile", "connection creation failed, url=\"%s\"", urlString);
                keepUponFailure = false;
                finish(false);
            }
        }

        return success;
    }

    /**
     * Reads the named job from the upload directory and returns null when it is missing or not
     * valid JSON; every caller then skips that job.
     */
    private static JSONObject readJob(String fileName)
    {
        String directory = AppUtils.uploadDirectory(false);
        String jobPath = AppUtils.joinPath(directory, fileName);
        String contents = AppUtils.readTextFile(jobPath);
        if (contents != null)
        {
            try
            {
                JSONObject json = new JSONObject(contents);
                return json;
            }
            catch (JSONException e0)
            {
                return null;
            }
        }
        else
            return null;
    }

    // Returns the lowest-numbered job after the given one, or the lowest job of all when none is given.
    private static String nextJobName(String previous)
    {
        // Example: with jobs 3, 5 and 8, previous "5.upload2" gives "8.upload2", previous
        // "8.upload2" gives null, and null gives "3.upload2". A previous name whose number can't
        // be parsed counts as 0 and acts like null, and a job numbered 0 is never returned.
        String path = AppUtils.uploadDirectory(false);
        File file = new File(path);
        File[] list = file.listFiles();
        int accepted = 0;
        int oldJob = 0;
        if (previous != null)
        {
            String[] parts = previous.split(Pattern.quote("."));
            Integer number = AppUtils.parseInteger(parts[0]);
            oldJob = (number != null) ? number : 0;
        }

        if (list != null && list.length > 0)
        {
            for (File f : list)
            {
                String n = f.getName();
                String[] parts = n.split(Pattern.quote("."));
                if (parts.length == 2)
                {
                    String base = parts[1];
                    if (base.equals("upload2"))
                    {
                        Integer number = AppUtils.parseInteger(parts[0]);
                        int newJob = (number != null) ? number : 0;
                        if (oldJob > 0)
                        {
                            if (accepted > 0)
                            {
                                if (newJob > oldJob && newJob < accepted)
                                    accepted = newJob;
                            }
                            else if (newJob > oldJob)
                                accepted = newJob;
                        }
                        else
                        {
                            if (accepted <= 0 || newJob < accepted)
                                accepted = newJob;
                        }
                    }
                }
            }
        }

        String result = null;
        if (accepted > 0)
            result = AppUtils.format("%d.%s", accepted, "upload2");
        return result;
    }

    /**
     * For example, job "4.upload2" keeps its body at "4.upload2.postBody2", which getFilePath
     * places in the data directory.
     */
    private static String getPostBodyPath(String fileName)
    {
        String bodyFile = AppUtils.format("%s.%s", fileName, "postBody2");
        String bodyPath = getFilePath(bodyFile);
        return bodyPath;
    }

    /**
     * Moves on to the job after the current one rather than repeating it; a kept failure gets its
     * next attempt only on a pass from the lowest job, such as the timer's.
     */
    private void retry()
    {
        uploadNext(filePath);
    }

    /**
     * Starts at most one job per call: the first readable job after fileName, or from the lowest
     * when fileName is null, whose Restart is not "yes". Nothing happens while uploads are
     * suspended or a connection is open.
     */
    private static void uploadNext(String fileName)
    {
        if (!AppUtils.uploadsSuspended() && (instance == null || instance.isIdle()))
        {
            String next = nextJobName(fileName);
            while (next != null)
            {
                JSONObject json = readJob(next);
                if (json != null)
                {
                    String restart = AppUtils.optTextOrNull(json, "Restart");
                    if (restart == null || !restart.equalsIgnoreCase("yes"))
                    {
                        startUpload(next, true);
                        // The loop stops after one attempt even when createUpload fails and leaves
                        // no instance.
                        break;
                    }
                }

                next = nextJobName(next);
            }
        }
    }

    /**
     * A busy instance is left running and the request is dropped; an idle one is closed and
     * replaced, possibly by null when initialization fails.
     */
    private static void startUpload(String filePath, boolean retry)
    {
        if (instance != null)
        {
            if (instance.isIdle())
            {
                instance.discardConnection();
                instance = createUpload(filePath, retry);
            }
        }
        else
            instance = createUpload(filePath, retry);
    }

    /**
     * Releases held jobs by rewriting Restart "yes" to "no", so uploadPending and uploadNext will
     * process them; writeJob also re-adds the App-Instance-ID.
     */
    static void clearRestartFlags()
    {
        String next = nextJobName(null);
        while (next != null)
        {
            JSONObject json = readJob(next);
            if (json != null)
            {
                String restart = AppUtils.optTextOrNull(json, "Restart");
                if (restart != null && restart.equalsIgnoreCase("yes"))
                {
                    try
                    {
                        json.put("Restart", "no");
                        writeJob(next, json);
                    }
                    catch (JSONException e0)
                    {
                    }
                }
            }

            next = nextJobName(next);
        }
    }

    /**
     * Deletes every job's files and, under Remove-Input, its input file. Each pass restarts from
     * the lowest job, so the loop ends only when nextJobName finds no job left.
     */
    static void cleanUpJobs()
    {
        String next = nextJobName(null);
        while (next != null)
        {
            JSONObject json = readJob(next);
            if (json != null)
            {
                String r = AppUtils.optTextOrNull(json, "Remove-Input");
                boolean removeInput = (r != null && r.equalsIgnoreCase("yes"));
                if (removeInput)
                {
                    String inputName = AppUtils.optTextOrNull(json, "Input");
                    if (inputName != null)
                    {
                        String inputPath = getFilePath(inputName);
                        new File(inputPath).delete();
                    }
                }
            }

            String path = getFilePath(next);
            new File(path).delete();

            String bodyPath = getPostBodyPath(next);
            new File(bodyPath).delete();

            next = nextJobName(null);
        }
    }

    /**
     * Returns the started upload or null; on null, initWithUploadFile has already logged and
     * cleaned up whenever it got past reading the job.
     */
    private static UploadFile createUpload(String uploadFilePath, boolean retry)
    {
        UploadFile instance = new UploadFile();
        boolean success = instance.initWithUploadFile(uploadFilePath, retry);
        if (!success)
            instance = null;
        return instance;
    }

    /**
     * Adds App-Instance-ID when it is set, then writes the JSON text into the upload directory
     * under the given job name.
     */
    private static void writeJob(String filePath, JSONObject json)
    {
        try
        {
            if (AppUtils.isNotEmpty(AppUtils.appInstanceId))
                json.put("App-Instance-ID", AppUtils.appInstanceId);
            if (AppUtils.isNotEmpty(""))
                json.put("AS-Identifier", AppUtils.appInstanceId);
        }
        catch (JSONException e0)
        {
        }

        String directory = AppUtils.uploadDirectory(false);
        String jobPath = AppUtils.joinPath(directory, filePath);
        String contents = json.toString();
        AppUtils.writeTextFile(contents, jobPath);
    }

    /**
     * Fully quiet jobs show nothing and move straight on when retryOnDone is set. Errors-only and
     * interactive jobs show an alert with the localized failure text and the error, and move on
     * only after OK, with a 1.0 delay through retryDelay.
     */
    private void showFailure(final String error)
    {
        if (quiet && !errorsOnly)
        {
            if (retryOnDone)
                retry();
        }
        else
        {
            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction()
            {
                @Override
                void run(MeterBaseActivity activity)
                {
                    String message = AppUtils.format("%s\n\n%s", AppUtils.localize("UploadFailed"), error);
                    AppAlertDialog alert = new AppAlertDialog(activity);
                    alert.setTitle(title);
                    alert.setMessageText(message);
                    alert.setPositiveLabel(AppUtils.localize("OK"));
                    alert.setListener(new AppAlertDialog.AlertDialogListener()
                    {
                        @Override
                        void onPositive()
                        {
                            if (retryOnDone)
                            {
                                // One DelayedRunner per upload is created lazily and then reused
                                // for later retries.
                                if (retryDelay == null)
                                    retryDelay = new DelayedRunner();

                                retryDelay.postDelayed(1.0, new DelayedRunner.Callback()
                                {
                                    @Override
                                    void invoke(Object param)
                                    {
                                        retry();
                                    }
                                });
                            }
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    /**
     * Every quiet job, errors-only included, skips the success alert; the rest get the same
     * OK-then-delay chaining as showFailure.
     */
    private void showSuccess()
    {
        if (quiet)
        {
            if (retryOnDone)
                retry();
        }
        else
        {
            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction()
            {
                @Override
                void run(MeterBaseActivity activity)
                {
                    AppAlertDialog alert = new AppAlertDialog(activity);
                    alert.setTitle(title);
                    alert.setMessageText(AppUtils.localize("UploadSucceeded"));
                    alert.setPositiveLabel(AppUtils.localize("OK"));
                    alert.setListener(new AppAlertDialog.AlertDialogListener()
                    {
                        @Override
                        void onPositive()
                        {
                            if (retryOnDone)
                            {
                                if (retryDelay == null)
                                    retryDelay = new DelayedRunner();

                                retryDelay.postDelayed(1.0, new DelayedRunner.Callback()
                                {
                                    @Override
                                    void invoke(Object param)
                                    {
                                        retry();
                                    }
                                });
                            }
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    /**
     * Restarts the queue scan from the lowest job, so kept failures get another attempt.
     */
    static void resumeAll()
    {
        uploadNext(null);
    }

    static String getSupportUrl()
    {
        String domain = AppUtils.serverHost();
        String url = AppUtils.format("https://%s/upload-support/", domain);
        return url;
    }

    /**
     * The timer is only created when none exists, so repeated activation does not stack timers;
     * each firing, at an interval of 120.0, resumes the queue.
     */
    private static void startTimer()
    {
        if (timer == null)
        {
            timer = new RepeatingTimer(120.0, new RepeatingTimer.TimerListener()
            {
                @Override
                void onFire(RepeatingTimer ticker)
                {
                    onTimerFired();
                }
            });
        }
    }

    private static void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    static void onTimerFired()
    {
        onRetryTimer();
    }

    private static void onRetryTimer()
    {
        resumeAll();
    }

    static void onAppActive()
    {
        startTimer();
    }

    static void onAppBackground()
    {
        stopTimer();
    }

    /**
     * Starts the timer and subscribes one listener to the two app notifications below: the first
     * starts the timer and the second stops it.
     */
    static void init()
    {
        AppLog.logMessage("UploadFile init");

        startTimer();
        notificationListener = new ValueSink()
        {
            @Override
            public void put(final String name, Object options)
            {
                switch (name)
                {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        onAppActive();
                        break;
                    case "ABApplicationDidEnterBackgroundNotification":
                        onAppBackground();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", notificationListener);
    }

    /**
     * Undoes init: unsubscribes, stops the timer and ends any current upload as a failure, which
     * keeps its files only when its Keep-Upon-Failure was yes.
     */
    static void shutdown()
    {
        if (notificationListener != null)
        {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        stopTimer();

        if (instance != null)
        {
            instance.finish(false);
            instance = null;
        }

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Releases the dialog and clears the field, so later progress callbacks skip it.
     */
    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.safeRelease();
            progressDialog = null;
        }
    }

    private void discardConnection()
    {
        closeConnection();
    }

    /**
     * Closes the body stream, ignoring close errors, and cancels the connection; clearing
     * connection is what makes isIdle true.
     */
    private void closeConnection()
    {
        if (bodyStream != null)
        {
            try
            {
                bodyStream.close();
            }
            catch (IOException e0)
            {
            }

            bodyStream = null;
        }

        if (connection != null)
        {
            connection.cancel();
            connection = null;
        }
    }

    /**
     * Formats the localized "UploadAlertTitle" template with the file's description.
     */
    private static String buildTitle(String sendFile)
    {
        String upload = AppUtils.localize("UploadAlertTitle");
        String key = getFileDescriptionKey(sendFile);
        String title = AppUtils.format(upload, key);
        return title;
    }

    /**
     * Writes data to the input file first, then queues a quiet POST for it, reusing any job
     * already queued for the same name. The eight email file names go to the email endpoint and
     * any other name to the data endpoint. Remove-Input deletes the written file when finish
     * cleans up.
     */
    static void sendDataFile(String fileName, byte[] data)
    {
        String path = getFilePath(fileName);
        AppUtils.writeBytes(data, path);

        String next = findExistingUpload(fileName);
        if (next == null)
            next = newUploadName();

        JSONObject json = new JSONObject();
        try
        {
            if (fileName.equals("runDoneEmail.txt") || fileName.equals("emailUpdatesOnStartEmail.txt") || fileName.equals("emailUpdatesOnStopEmail.txt") || fileName.equals("emailUpdatesOnContinueEmail.txt") || fileName.equals("emailUpdatesOnDoneEmail.txt") || fileName.equals("emailUpdatesAtTimeIntervalEmail.txt") || fileName.equals("emailUpdatesAtDistanceIntervalEmail.txt") || fileName.equals("emailUpdatesUnknownEmail.txt"))
            {
                String domain = AppUtils.serverHost();
                String url = AppUtils.format("https://%s/upload-email/", domain);
                json.put("URL", url);
            }
            else
            {
                String domain = AppUtils.serverHost();
                String url = AppUtils.format("https://%s/upload-data/", domain);
                json.put("URL", url);
            }
            json.put("Method", "POST");
            json.put("Quiet", "yes");
            json.put("Keep-Upon-Failure", "yes");
            json.put("Restart", "no");
            json.put("Remove-Input", "yes");
            json.put("Input", fileName);
            json.put("Output", fileName);
            writeJob(next, json);
        }
        catch (JSONException e0)
        {
        }
    }

    // The support upload sends the app log, the logcat and the database as one group.

    static void startSupportUpload(boolean restart, boolean errorsOnly, int number, int count)
    {
        sendAppLog(restart, errorsOnly, number, count);
    }

    static void continueSupportUpload(boolean restart, boolean errorsOnly, int number, int count)
    {
        sendLogcat(restart, errorsOnly, number, count);
    }

    static void finishSupportUpload(boolean restart, int number, int count)
    {
        sendMeterDb(restart, number, count);
    }

    /**
     * Queues the file at filePath for the data endpoint under fileName.
     */
    static void enqueue(String fileName, String filePath)
    {
        // The whole file is read into memory and copied into the data directory under fileName
        // before the job is queued.
        sendDataFile(fileName, AppUtils.readFileBytes(filePath));
    }

    /**
     * Builds the bodies of the queued jobs.
     */
    static void start()
    {
        // Queued multipart jobs get their body file only from this call, and they need it before
        // flush can send them.
        uploadPending();
    }

    /**
     * Sends the next queued job.
     */
    static void flush()
    {
        // Sends nothing while uploads are suspended or another upload is active.
        resumeAll();
    }

    /**
     * Queues the database for the support endpoint with dialogs shown; Restart "yes" holds the job
     * back until clearRestartFlags runs.
     */
    static void sendMeterDb(boolean restart, int number, int count)
    {
        String next = findExistingUpload("Meter.db");
        if (next == null)
            next = newUploadName();

        JSONObject json = new JSONObject();
        try
        {
            String url = getSupportUrl();
            json.put("URL", url);
            json.put("Method", "POST");
            json.put("Quiet", "no");
            json.put("Keep-Upon-Failure", "no");
            json.put("Restart", restart ? "yes" : "no");
            json.put("Input", "Meter.db");
            json.put("Output", "Meter.db");
            json.put("Group-Number", number);
            json.put("Group-Count", count);
            writeJob(next, json);
        }
        catch (JSONException e0)
        {
        }
    }

    /**
     * errorsOnly makes the app log upload silent unless it fails.
     */
    static void sendAppLog(boolean restart, boolean errorsOnly, int number, int count)
    {
        String next = findExistingUpload("applog.txt");
        if (next == null)
            next = newUploadName();

        JSONObject json = new JSONObject();
        try
        {
            String url = getSupportUrl();
            json.put("URL", url);
            json.put("Method", "POST");
            json.put("Quiet", errorsOnly ? "errors-only" : "no");
            json.put("Keep-Upon-Failure", "no");
            json.put("Restart", restart ? "yes" : "no");
            json.put("Input", "applog.txt");
            json.put("Output", "applog.txt");
            json.put("Group-Number", number);
            json.put("Group-Count", count);
            writeJob(next, json);
        }
        catch (JSONException e0)
        {
        }
    }

    static void sendLogcat(boolean restart, boolean errorsOnly, int number, int count)
    {
        String next = findExistingUpload("logcat.txt");
        if (next == null)
            next = newUploadName();

        JSONObject json = new JSONObject();
        try
        {
            String url = getSupportUrl();
            json.put("URL", url);
            json.put("Method", "POST");
            json.put("Quiet", errorsOnly ? "errors-only" : "no");
            json.put("Keep-Upon-Failure", "no");
            json.put("Restart", restart ? "yes" : "no");
            json.put("Input", "logcat.txt");
            json.put("Output", "logcat.txt");
            json.put("Group-Number", number);
            json.put("Group-Count", count);
            writeJob(next, json);
            // The logcat dump runs only after the job was written, because a JSON error skips it.
            Logcat.dumpToFile();
        }
        catch (JSONException e0)
        {
        }
    }
}
