/*
 * Lets the user choose a date range and file format, then writes each cached workout that starts
 * in that range into one zip archive. The destination is picked in the system document picker.
 * markStarted builds the settings table, and onItemUpdated either updates the static startDate,
 * endDate and fileFormat or calls startExport. startExport gathers run ids and duplicate names,
 * then launches the picker; its result reaches onExportFileChosen, which opens the zip stream and
 * progress dialog. From there exportNextWorkout and exportWorkout call each other, one scheduled
 * workout at a time, until the list ends or exportCancelled is set.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ExportWorkoutsActivity extends AbstractListFragment
{
    // Static data

    private static TimePoint startDate;
    /**
     * These three are static, so the chosen range and format outlive each instance of this screen;
     * onContentReady fills all three only while startDate is still null.
     */
    private static TimePoint endDate;
    private static ExportFormat fileFormat;

    // Protected methods

    @Override
    void markStarted()
    {
        // exportTable is assigned only in the storage branch below; without a storage directory
        // the screen shows an error dialog instead of rows.
        super.markStarted();

        // Check for external storage

        if (AppUtils.getStorageDirectory(true) != null)
        {
            // Setup table

            exportTable = EventLog.create();

            // The two startMarker calls split the rows into two groups: the three setting rows,
            // then the lone export row. The SECTION_ROW_* constants are the ids later recovered
            // through findIdByPair.
            exportTable.startMarker();
            exportTable.addEntry(SECTION_ROW_START_DATE, AppUtils.localize("CSVHeaderStartDate"));
            exportTable.addEntry(SECTION_ROW_END_DATE, AppUtils.localize("CSVHeaderEndDate"));
            exportTable.addEntry(SECTION_ROW_FILE_FORMAT, AppUtils.localize("ExportFileFormat"));
            exportTable.startMarker();
            exportTable.addEntry(SECTION_ROW_EXPORT, AppUtils.localize("ExportWorkouts"));

            // The list is reloaded after the table exists so it picks up the new group and row
            // counts.
            TableView.reloadData(getListView());
        }
        else
        {
            // Show an error

            final AppAlertDialog errDialog = new AppAlertDialog(getActivityContext());

            errDialog.setTitle(AppUtils.localize("ExportWorkoutsError"));
            errDialog.setMessage(AppUtils.localize("ExportWorkoutsNoExternalStorage"));
            errDialog.setPositiveLabel(AppUtils.localize("OK"));
            errDialog.show();
        }
    }

    /**
     * Builds a cell only when none is passed in, so the style chosen in the first switch is fixed
     * at creation while text and detail are refreshed on every call. Setting rows get the Value1
     * style with a disclosure arrow; other ids get a plain cell with no selection highlight.
     */
    @Override
    TableCell bindItem(final int section, final int row, final TableCell cell)
    {
        TableCell result = cell;
        final int cellId = exportTable.findIdByPair(section, row);

        if (result == null)
        {
            switch (cellId)
            {
                case SECTION_ROW_START_DATE:
                case SECTION_ROW_END_DATE:
                case SECTION_ROW_FILE_FORMAT:
                    result = new TableCell(getActivityContext());
                    result.setStyle(TableCell.CellStyle.Value1);
                    result.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    result.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;

                case SECTION_ROW_EXPORT:
                    result = new TableCell(getActivityContext());
                    result.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    result.setAccessoryType(TableCell.AccessoryType.None);
                    // Falls through: the plain cell below replaces this one

                default:
                    result = new TableCell(getActivityContext());
                    result.setSelectionStyle(TableCell.SelectionStyle.None);
                    result.setAccessoryType(TableCell.AccessoryType.None);
                    break;
            }
        }

        // Setup cell

        result.setText(exportTable.textAt(section, row));

        // The detail text relies on startDateFormat and formatChoices, which onContentReady
        // creates; both date rows use the same long date format.
        switch (cellId)
        {
            case SECTION_ROW_EXPORT:
                result.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;

            case SECTION_ROW_START_DATE:
                result.setDetailText(startDateFormat.format(startDate));
                break;

            case SECTION_ROW_END_DATE:
                result.setDetailText(startDateFormat.format(endDate));
                break;

            case SECTION_ROW_FILE_FORMAT:
                // Shows the localized label stored in formatChoices under the current format's
                // code.
                result.setDetailText(formatChoices.getTextByKey(fileFormat.getCode()));
                break;
        }

        // All done

        return result;
    }

    /**
     * Acts on a tapped row by its id. Date rows open a date-only picker seeded in onBeforeShow
     * with the current static value, the format row opens a choice list, and the export row starts
     * the export. Accepted picks are written to the static fields, and only the tapped row is
     * reloaded, which redraws its detail through bindItem.
     */
    @Override
    void onItemUpdated(final int sectionIndex, final int rowIndex, final TableCell cell)
    {
        // Determine action

        final int cellId = exportTable.findIdByPair(sectionIndex, rowIndex);

        switch (cellId)
        {
            case SECTION_ROW_START_DATE:
            {
                // Show date picker for start date

                final DateTimePickerDialog dialog = new DateTimePickerDialog(getActivityContext());

                // The picker title is the row's own label, read back from the table.
                dialog.setTitle((CharSequence)exportTable.valueAtPair(sectionIndex, rowIndex));
                dialog.setDateOnly(true);
                dialog.setCallback(new DateTimePickerDialog.DateTimeCallback()
                {
                    @Override
                    void onBeforeShow(final DateTimePickerDialog dialog)
                    {
                        dialog.setDateTime(startDate);
                    }

                    @Override
                    void onClosed(final DateTimePickerDialog dialog, final boolean btnOK)
                    {
                        if (btnOK)
                        {
                            // Only the OK button stores the picked date; cancelling leaves
                            // startDate unchanged.
                            startDate = dialog.getDateTime();
                            TableView.reloadRow(getListView(), sectionIndex, rowIndex);
                        }
                    }
                });
                dialog.show();
                break;
            }

            case SECTION_ROW_END_DATE:
            {
                // Show date picker for end date

                final DateTimePickerDialog dialog = new DateTimePickerDialog(getActivityContext());

                dialog.setTitle((CharSequence)exportTable.valueAtPair(sectionIndex, rowIndex));
                dialog.setDateOnly(true);
                dialog.setCallback(new DateTimePickerDialog.DateTimeCallback()
                {
                    @Override
                    void onBeforeShow(final DateTimePickerDialog dialog)
                    {
                        dialog.setDateTime(endDate);
                    }

                    @Override
                    void onClosed(final DateTimePickerDialog dialog, final boolean btnOK)
                    {
                        if (btnOK)
                        {
                            endDate = dialog.getDateTime();
                            TableView.reloadRow(getListView(), sectionIndex, rowIndex);
                        }
                    }
                });
                dialog.show();
                break;
            }

            case SECTION_ROW_FILE_FORMAT:
            {
                // Show choice picker

                final ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());

                choicePicker.setTitle(AppUtils.localize("ExportFileFormat"));
                choicePicker.addItems(formatChoices);
                choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        // Hands the current format code to the list so that choice is marked as
                        // selected.
                        return fileFormat.getCode();
                    }

                    @Override
                    void onChoiceSelected(final int newChoice)
                    {
                        // Update file format

                        fileFormat = ExportFormat.fromCode(newChoice);
                        TableView.reloadRow(getListView(), sectionIndex, rowIndex);
                    }
                });

                choicePicker.show();
                break;
            }

            case SECTION_ROW_EXPORT:
            {
                // Begin export operation

                startExport();
                break;
            }
        }
    }

    /**
     * These four overrides answer the list's layout queries straight from exportTable; getPosition
     * hands back the SECTION_ROW_* id for a section and row pair.
     */
    @Override
    int getItemCount()
    {
        return exportTable.sizeHint();
    }

    @Override
    int getItemType(final int sectionIndex)
    {
        return exportTable.countInMarker(sectionIndex);
    }

    @Override
    int getSpanCount()
    {
        return exportTable.markerCount();
    }

    @Override
    int getPosition(final int sectionIndex, final int rowIndex)
    {
        return exportTable.findIdByPair(sectionIndex, rowIndex);
    }

    /**
     * Only a successful pick that carries result data continues the export; the zip stream and
     * progress dialog are created only after a URI arrives.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == RESULT_OK) && (data != null))
        {
            switch (requestCode)
            {
                case REQ_EXPORT_FILE:
                    // Show progress dailog

                    onExportFileChosen(data.getData());
                    break;
            }
        }
    }

    /**
     * Sets the grouped style, then, the first time in the process, derives the default range from
     * the workout cache and defaults the format to TCX. The format list and both date formatters
     * are instance fields, so they are rebuilt on every call.
     */
    @Override
    void onContentReady()
    {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);

        // Create model

        if (startDate == null)
        {
            // Determine start and end dates from all available data

            TimePoint minDate = null;
            TimePoint maxDate = null;

            // A single pass keeps the earliest and latest start time. The first entry seeds both,
            // so a single workout gives an equal start and end, and an empty cache leaves minDate
            // null.
            for (final RunCache.RunCacheEntry workout : RunCache.getRuns())
            {
                if (minDate == null)
                {
                    minDate = workout.getStartTime();
                    maxDate = workout.getStartTime();
                }
                else
                {
                    if (workout.getStartTime().compareInstant(minDate) < 0)
                    {
                        minDate = workout.getStartTime();
                    }

                    if (workout.getStartTime().compareInstant(maxDate) > 0)
                    {
                        maxDate = workout.getStartTime();
                    }
                }
            }

            if (minDate == null)
            {
                // With no cached workouts, the range spans AppUtils' minimum and maximum dates.
                startDate = AppUtils.getMinDate();
                endDate = AppUtils.getMaxDate();
            }
            else
            {
                final Calendar cal = AppUtils.newCalendar();

                startDate = AppUtils.toDateTime(cal, minDate);
                endDate = AppUtils.toDateTime(cal, maxDate);
            }

            // Set default file format

            fileFormat = ExportFormat.TCXFile;
        }

        // Keys are ExportFormat codes, which bindItem and onItemUpdated use to map between this
        // list and fileFormat.
        formatChoices = SortedItemList.create();
        formatChoices.addText(ExportFormat.CSVFile.getCode(), AppUtils.localize("CSVFormat"));
        formatChoices.addText(ExportFormat.FITFile.getCode(), AppUtils.localize("FITFormat"));
        formatChoices.addText(ExportFormat.GPXFile.getCode(), AppUtils.localize("GPXFormat"));
        formatChoices.addText(ExportFormat.KMLFile.getCode(), AppUtils.localize("KMLFormat"));
        formatChoices.addText(ExportFormat.TCXFile.getCode(), AppUtils.localize("TCXFormat"));
        formatChoices.sort();

        // Create formatters

        startDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // File names use a fixed yyyyMMdd pattern under AppUtils.locale, independent of the long
        // display format above.
        fileNameDateFormat = new SimpleDateFormat("yyyyMMdd", AppUtils.locale);

        // Configure nav bar

        setTitle(AppUtils.localize("ExportWorkouts"));
    }

    // Private types

    private static final class ExportNameCounter
    {
        /**
         * count is how many workouts in the range build this same file name; suffix is the last
         * number handed out for it. With a count of 3, the names get suffixes 1, 2 and 3 in export
         * order.
         */
        private int count;
        private int suffix;
    }

    // Private data

    private static final int REQ_EXPORT_FILE = 3;
    /**
     * Row ids stored in exportTable and matched in the switch statements; they only need to differ
     * from one another.
     */
    private static final int SECTION_ROW_START_DATE = 0;
    private static final int SECTION_ROW_END_DATE = 1;
    private static final int SECTION_ROW_FILE_FORMAT = 2;
    private static final int SECTION_ROW_EXPORT = 3;

    private DateFormat startDateFormat;
    private DateFormat fileNameDateFormat;
    private EventLog exportTable;
    private SortedItemList formatChoices;
    /**
     * Position of the next workout in workoutIds. It is advanced before each workout is scheduled,
     * so it doubles as the progress value.
     */
    private int exportIndex;
    private Map<String, ExportNameCounter> nameCounts;
    /**
     * workoutIds and nameCounts are rebuilt by each startExport call and read by the export loop.
     */
    private ArrayList<Integer> workoutIds;
    /**
     * Open from onExportFileChosen until the loop ends or aborts; closeZipStream both closes and
     * clears it.
     */
    private ZipOutputStream zipStream;
    /**
     * Set by the progress dialog's cancel button or by a write failure, and checked only at the
     * start of exportNextWorkout, so a workout already scheduled still runs first.
     */
    private boolean exportCancelled;
    private CancellableProgressDialog progressDialog;
    /**
     * One copy buffer reused for every file written into the archive.
     */
    private final byte[] buffer = new byte[8192];

    // Private methods

    private String getExportDirectory()
    {
        // Returns the storage directory path and creates the directory when it is absent; it
        // returns null when no storage is available.
        String result = AppUtils.getStorageDirectory(true);

        if (result != null)
        {
            // Verify output directory

            final File dir = new File(result);

            if (!dir.exists())
            {
                dir.mkdirs();
            }
        }

        return result;
    }

    private String getZipFileName()
    {
        return getZipBaseName() + ".zip";
    }

    /**
     * Local archive path in the storage directory, or null without storage. startExport uses it as
     * a storage check, and deleteZipFile uses it to find the file to delete.
     */
    private String getZipFilePath()
    {
        String result = null;
        final String exportDir = getExportDirectory();

        if (exportDir != null)
        {
            result = exportDir + "/" + getZipFileName();
        }

        return result;
    }

    private void closeZipStream() throws IOException
    {
        // Close archive stream

        if (zipStream != null)
        {
            // The field is cleared before close(), so even when close throws, later calls see null
            // and do not close the stream again.
            final ZipOutputStream zipStream = this.zipStream;
            this.zipStream = null;
            zipStream.close();
        }
    }

    /**
     * The dialog is dismissed at most once because the field is cleared, but hookAfterLaunch runs
     * on every call; it pairs with hookBeforeLaunch in startExport.
     */
    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        MeterApplication.hookAfterLaunch();
    }

    /**
     * Starts a new entry named zipEntryName and copies the file into it in buffer-sized chunks.
     * Any failure aborts the whole export: it flags cancellation, dismisses the progress dialog,
     * closes the archive, deletes the local zip path and reports the error. The caller still goes
     * on to exportNextWorkout, which then takes the cancelled branch.
     */
    private void writeFileToZip(final File file, final String zipEntryName)
    {
        try
        {
            // Create entry

            final ZipEntry entry = new ZipEntry(zipEntryName);

            zipStream.putNextEntry(entry);

            // Write content to stream

            final FileInputStream fileStream = new FileInputStream(file);
            int bytesRead;
            boolean continueCopy = true;

            while (continueCopy)
            {
                bytesRead = fileStream.read(buffer, 0, buffer.length);

                // Only a negative count, the end of the file, stops the copy.
                if (bytesRead >= 0)
                {
                    zipStream.write(buffer, 0, bytesRead);
                }
                else
                {
                    continueCopy = false;
                }
            }

            // Cleanup

            fileStream.close();
        }
        catch (Exception ex)
        {
            // Show error

            exportCancelled = true;
            dismissProgress();

            try
            {
                closeZipStream();
            }
            catch (Exception ignored)
            {
                // Squelch
            }
            finally
            {
                deleteZipFile();
            }

            showExportError(ex);
        }
    }

    /**
     * Advances the export by one step, with three outcomes. On cancellation it tears down the
     * progress dialog, the archive and the local file. While workouts remain, it names the next
     * file, updates the progress and schedules exportWorkout. Once all are done, it closes the
     * archive and shows a success alert naming the zip file.
     */
    private void exportNextWorkout()
    {
        if (exportCancelled)
        {
            // Cleanup

            dismissProgress();

            try
            {
                closeZipStream();
            }
            catch (Exception ignored)
            {
                // Squelch
            }
            finally
            {
                deleteZipFile();
            }
        }
        else if (exportIndex < workoutIds.size())
        {
            final int runId = workoutIds.get(exportIndex);
            String fileName = RunStore.buildFileName(runId, getFileExtension(), ViewType.Run);
            final ExportNameCounter counter = nameCounts.get(fileName);

            // startExport created a counter for each name it built with the current format's
            // extension.
            if (counter != null)
            {
                // Only names shared by several workouts get a suffix. For example, two runs that
                // both build X.tcx have a count of 2; the first becomes X plus getNumberSuffix(1)
                // plus .tcx, and the second uses getNumberSuffix(2).
                if (counter.count > 1)
                {
                    // Generate unique name

                    final String[] tokens = fileName.split(Pattern.quote("."));

                    ++counter.suffix;
                    fileName = tokens[0] + AppUtils.getNumberSuffix(counter.suffix) + "." + tokens[1];
                }

                progressDialog.setMessage(fileName);
                // The pre-increment moves to the next workout and shows how many have started, for
                // example 1 of 5 for the first.
                progressDialog.setProgress(++exportIndex);

                // Export each workout after a short delay

                final String fileNameCopy = fileName;

                // The next workout is scheduled with a short delay rather than run directly;
                // fileNameCopy exists because the anonymous callback can only capture final
                // locals.
                scheduleCallback(0.1d, new DelayedRunner.Callback()
                {
                    @Override
                    void invoke(final Object state)
                    {
                        exportWorkout(runId, fileNameCopy);
                    }
                });
            }
        }
        else
        {
            dismissProgress();

            try
            {
                // Closing the zip stream writes out the end of the archive; the success alert
                // appears only if that succeeds, and a failure deletes the local zip path and
                // reports the exception.
                closeZipStream();

                final AppAlertDialog alert = new AppAlertDialog(getActivityContext());

                alert.setTitle(AppUtils.localize("ExportWorkouts"));
                alert.setMessage(AppUtils.format(AppUtils.localize("ExportWorkoutsMessageFmt"),
                                                 getZipFileName(),
                                                 AppUtils.getAppName()));
                alert.setPositiveLabel(AppUtils.localize("OK"));
                alert.show();
            }
            catch (Exception ex)
            {
                deleteZipFile();
                showExportError(ex);
            }
        }
    }

    /**
     * Generates one workout file in the selected format and copies it into the archive under a
     * folder named after the zip base name, as base/fileName. FIT and TCX call generate() first
     * and write nothing when it fails; CSV, GPX and KML are asked for their file directly. Every
     * exporter is released, cleared or reset afterwards, and the loop continues even when no file
     * was produced.
     */
    private void exportWorkout(final int runId, final String fileName)
    {
        final String zipEntryName = getZipBaseName() + "/" + fileName;

        switch (fileFormat)
        {
            case CSVFile:
            {
                final CsvExporter2 exporter = new CsvExporter2(runId, false, false);
                final File csvFile = exporter.getFile();

                if (csvFile != null)
                {
                    writeFileToZip(csvFile, zipEntryName);
                }

                exporter.release();
                break;
            }

            case FITFile:
            {
                final FitExporter exporter = new FitExporter(runId);

                exporter.setUseExternalStorage(false);

                if (exporter.generate())
                {
                    final File fitFile = exporter.getFile();

                    if (fitFile != null)
                    {
                        writeFileToZip(fitFile, zipEntryName);
                    }
                }

                exporter.release();
                break;
            }

            case GPXFile:
            {
                final RunGpxWriter exporter = new RunGpxWriter(runId, true, false, false);
                final File gpxFile = exporter.getFile();

                if (gpxFile != null)
                {
                    writeFileToZip(gpxFile, zipEntryName);
                }

                exporter.clear();
                break;
            }

            case KMLFile:
            {
                final KmlExporter exporter = new KmlExporter(runId,
                                                             LapEvent.OnDone,
                                                             true,
                                                             false,
                                                             false);
                final File kmlFile = exporter.getFile();

                if (kmlFile != null)
                {
                    writeFileToZip(kmlFile, zipEntryName);
                }

                exporter.release();
                break;
            }

            case TCXFile:
            {
                final TcxExporter exporter = new TcxExporter(runId);

                exporter.setUseExternalStorage(false);
                exporter.setVendorExtensions(true);

                if (exporter.generate())
                {
                    final File tcxFile = exporter.getFile();

                    if (tcxFile != null)
                    {
                        writeFileToZip(tcxFile, zipEntryName);
                    }
                }

                exporter.reset();
                break;
            }
        }

        // Continue export

        exportNextWorkout();
    }

    /**
     * Collects the ids of cached runs whose start time lies in the chosen range and counts how
     * many build each file name, for exportNextWorkout's suffixes. With at least one match it
     * clears the cancel flag, deletes any leftover local zip and asks the document picker for a
     * destination, whose result arrives in onActivityResult. With none, it shows a no-workouts
     * alert.
     */
    private void startExport()
    {
        // Build list of workouts

        final Calendar cal = AppUtils.newCalendar();
        // One day is added to the end date so that runs later on the last day still fall inside,
        // and both comparisons are inclusive. For example, an end date at midnight of day D gives
        // a bound of midnight on D+1, so a run at 18:00 on D, or one starting exactly at that
        // bound, is included.
        cal.setTime(endDate);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        final TimePoint endDate2 = new TimePoint(cal.getTime());

        exportIndex = 0;
        workoutIds = new ArrayList<>();
        nameCounts = new HashMap<>();

        for (final RunCache.RunCacheEntry run : RunCache.getRuns())
        {
            if ((run.getStartTime().compareInstant(startDate) >= 0) &&
                (run.getStartTime().compareInstant(endDate2) <= 0))
            {
                workoutIds.add(run.getRunId());

                // Increment file name counter

                final String fileName = RunStore.buildFileName(run.getRunId(),
                                                               getFileExtension(),
                                                               ViewType.Run);
                ExportNameCounter counter = nameCounts.get(fileName);

                // The first occurrence creates the counter with a count of 1 and a suffix of 0;
                // later occurrences only increment the count.
                if (counter == null)
                {
                    counter = new ExportNameCounter();
                    ++counter.count;
                    nameCounts.put(fileName, counter);
                }
                else
                {
                    ++counter.count;
                }
            }
        }

        if (workoutIds.size() > 0)
        {
            // Show save file diaog

            MeterApplication.hookBeforeLaunch();

            exportCancelled = false;

            try
            {
                deleteZipFile();

                // Without a storage directory, no picker is launched and nothing is shown.
                if (getZipFilePath() != null)
                {
                    final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_TITLE, getZipFileName());
                    startActivityForResult(intent, REQ_EXPORT_FILE);
                }
            }
            catch (Exception ex)
            {
                // Mirrors the abort path in writeFileToZip; before a destination is chosen, the
                // zip stream and progress dialog do not exist yet, so those steps find null.
                exportCancelled = true;
                dismissProgress();

                try
                {
                    closeZipStream();
                }
                catch (Exception ignored)
                {
                    // Squelch
                }
                finally
                {
                    deleteZipFile();
                }

                showExportError(ex);
            }
        }
        else
        {
            // Show an alert

            final AppAlertDialog errDialog = new AppAlertDialog(getActivityContext());

            errDialog.setTitle(AppUtils.localize("NoWorkouts"));
            errDialog.setPositiveLabel(AppUtils.localize("OK"));
            errDialog.show();
        }
    }

    /**
     * Opens the chosen document for writing, wraps it in a buffered zip stream and shows a
     * progress dialog whose onShowDelayed callback starts the loop. A null URI, a null stream or
     * an exception each end in an alert titled with the export row's label, and no export starts.
     */
    private void onExportFileChosen(final Uri uri)
    {
        final String title = (String) exportTable.valueById(SECTION_ROW_EXPORT);

        if (uri == null)
        {
            // No file selected

            final AppAlertDialog alert = new AppAlertDialog(getActivityContext());

            alert.setTitle(title);
            alert.setMessage(AppUtils.localize("SupportErrorNoFileSelected"));
            alert.setPositiveLabel(AppUtils.localize("OK"));
            alert.show();
        }
        else
        {
            try
            {
                // Try to open output stream

                final OutputStream outputStream = getContentResolver().openOutputStream(uri);

                if (outputStream == null)
                {
                    // File access error

                    final AppAlertDialog alert = new AppAlertDialog(getActivityContext());

                    alert.setTitle(title);
                    alert.setMessage(AppUtils.localize("SupportErrorCannotOpenFile"));
                    alert.setPositiveLabel(AppUtils.localize("OK"));
                    alert.show();
                }
                else
                {
                    // Create zip stream

                    zipStream = new ZipOutputStream(new BufferedOutputStream(outputStream));

                    // Show progress dialog

                    progressDialog = new CancellableProgressDialog(getActivityContext());

                    progressDialog.setTitle(AppUtils.localize("ExportWorkouts"));
                    progressDialog.setMessage(" ");
                    progressDialog.setCallback(new CancellableProgressDialog.ProgressCallback()
                    {
                        @Override
                        void onCancel()
                        {
                            exportCancelled = true;
                        }

                        @Override
                        void onShowDelayed()
                        {
                            // Begin export

                            exportNextWorkout();
                        }
                    });
                    // The maximum equals the workout count, which is the last value
                    // exportNextWorkout sets.
                    progressDialog.setMaxProgress(workoutIds.size());
                    progressDialog.show();
                }
            }
            catch (Exception ex)
            {
                // Display exception

                if (progressDialog != null)
                {
                    // The dialog exists here only if the failure came after it was created; it is
                    // released and cleared so a later dismissProgress skips it.
                    progressDialog.safeRelease();
                    progressDialog = null;
                }

                final AppAlertDialog alert = new AppAlertDialog(getActivityContext());

                alert.setTitle(title);
                alert.setMessage(ex.getLocalizedMessage());
                alert.setPositiveLabel(AppUtils.localize("OK"));
                alert.show();
            }
        }
    }

    /**
     * Lowercase extension per format, used in the per-workout file names and, uppercased, in the
     * zip base name.
     */
    private String getFileExtension()
    {
        switch (fileFormat)
        {
            case CSVFile:
                return "csv";

            case FITFile:
                return "fit";

            case GPXFile:
                return "gpx";

            case KMLFile:
                return "kml";

            case TCXFile:
                return "tcx";

            default:
                // Not reached for any current ExportFormat value; it would yield an empty extension
                // and a trailing "-" in the base name.
                return "";
        }
    }

    /**
     * Deletes the file at the local archive path in the storage directory, not the picked
     * document, which is written through the content resolver; the result of delete() is ignored.
     */
    private void deleteZipFile()
    {
        final String zipFilePath = getZipFilePath();

        if (zipFilePath != null)
        {
            final File zipFile = new File(zipFilePath);

            zipFile.delete();
        }
    }

    /**
     * Logs the exception text and shows its localized message, which is null for exceptions
     * created without a message.
     */
    private void showExportError(final Exception ex)
    {
        // Log exception and show error

        AppLog.logFormatted("ExportWorkouts.showExceptionAlert", "%s", ex.toString());

        final AppAlertDialog alert = new AppAlertDialog(getActivityContext());

        alert.setTitle(AppUtils.localize("ExportWorkoutsError"));
        alert.setMessage(ex.getLocalizedMessage());
        alert.setPositiveLabel(AppUtils.localize("OK"));
        alert.show();
    }

    /**
     * Joins the device model, the start and end dates as yyyyMMdd, and the uppercased extension
     * with hyphens, giving model-yyyyMMdd-yyyyMMdd-TCX. The same name is used for the zip file,
     * the picker's suggested title and the folder inside the archive.
     */
    private String getZipBaseName()
    {
        return AppUtils.format("%s-%s-%s-%s",
                               AppUtils.getDeviceModel(),
                               fileNameDateFormat.format(startDate),
                               fileNameDateFormat.format(endDate),
                               getFileExtension().toUpperCase());
    }

    // Public types

    static final class ExportWorkoutsActivityFactory extends MeterBaseActivity.ActivityIntentExtras
    {
        /**
         * Binds the intent extras helper to this activity class.
         */
        ExportWorkoutsActivityFactory()
        {
            super(ExportWorkoutsActivity.class);
        }
    }
}
