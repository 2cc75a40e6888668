/*
 * Shows a one-column list of run badges. Tapping a row opens run details for the whole list, and a
 * long press offers a delete with confirmation. The options menu exports every listed run as a CSV
 * file by email, by share or by opening it in another app; the export choices are gated on the
 * export feature, and without it an Export item leads to the upgrade screen. Each export first
 * shows a progress dialog, and that dialog's ready callback calls the method that builds the CSV
 * from all run ids, releases the dialog and delivers the result. runItems is the shared row list:
 * resetRuns empties it and addRun fills it.
 */
package com.lanteza.meter;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RunHistoryFragment extends GridSelectionFragment
{
  /**
   * Rows in display order, so a table row index maps directly into this list. It is null until
   * resetRuns runs, and addRun is the only place that adds to it.
   */
  private ArrayList<RouteBadge> runItems;
  /**
   * Read once in onCreate, so a later change to the feature gate shows only when the fragment is
   * created again.
   */
  private boolean exportAllowed;
  /**
   * Set by startExport and by the OpenIn item. Each export method releases it and sets it to null
   * once the CSV is built, whether or not the CSV has data.
   */
  private AppAlertDialog2 progressDialog;

  /**
   * Runs from the progress callback. It collects every listed run id into a set, which drops
   * duplicates, and builds a CSV named by getFileName. It then either emails that CSV or, when no
   * file was produced, shows the no-data alert.
   */
  private void sendEmail(ExportFormat fileFormat)
    {
    Set<Integer> runIDs = new HashSet<Integer>();

    for (var item : runItems)
      {
      runIDs.add(item.getRun().getRunId());
      }

    var fileName = getFileName();
    var routeDataFile = new RouteCsvFile(runIDs, fileName);
    String body;

    if (progressDialog != null)
      {
      progressDialog.safeRelease();
      progressDialog = null;
      }

    if (routeDataFile.getFile() != null)
      {
      // With in-app sharing on, nothing is sent or uploaded. The body that would be emailed is
      // only shown in an alert titled with the share subject.
      if (AppUtils.inAppSharing)
        {
        // body stays null for any format other than the two handled here, which gives an alert
        // with no message.
        body = null;

        if (fileFormat == ExportFormat.CSVFile)
          {
          body = AppUtils.format("\n%s", AppUtils.getEmailFooter());
          }
        else if (fileFormat == ExportFormat.CSVURL)
          {
          var path = AppUtils.format("%s/%s", AppUtils.getServerUrl("https"), fileName);

          body = AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), path)
            .concat(AppUtils.format("\n%s", AppUtils.getEmailFooter()));
          }

        var alert = new AppAlertDialog(getActivityContext());

        alert.setTitle(getShareSubject());
        alert.setMessage(body);
        alert.setPositiveLabel(AppUtils.localize("OK"));
        alert.show();
        }
      else
        {
        var subject = getShareSubject();
        File attachment = null;
        body = null;

        if (fileFormat == ExportFormat.CSVFile)
          {
          AppLog.logWithTag("RunHistoryVC exportRunHistory", "csvFileAttachment");
          body = AppUtils.format("\n%s", AppUtils.getEmailFooter());
          // keepFile is set only where the file itself is handed on, as the attachment here. The
          // URL branch sends the file's bytes instead.
          routeDataFile.setKeepFile(true);
          attachment = routeDataFile.getFile();
          }
        else if (fileFormat == ExportFormat.CSVURL)
          {
          // The CSV bytes go to UploadFile under routeDataFile's own name, and then its upload and
          // resume steps run. The emailed link, however, is built from the https server URL and
          // getFileName.
          UploadFile.sendDataFile(routeDataFile.getFileName(), routeDataFile.getBytes());
          UploadFile.uploadPending();
          UploadFile.resumeAll();

          var path = AppUtils.format("%s/%s", AppUtils.getServerUrl("https"), fileName);

          AppLog.logFormatted("RunHistoryVC exportRunHistory", "%s", path);

          body = AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), path)
            .concat(AppUtils.format("\n%s", AppUtils.getEmailFooter()));
          }

        // attachment stays null for the URL format, so only the link in the body is sent.
        AppUtils.sendEmail(getActivityContext(), null, subject, body, attachment);
        }
      }
    else
      {
      var alert = new AppAlertDialog(getActivityContext());

      alert.setTitle(AppUtils.localize("NoDataTitle"));
      alert.setMessage(Activity2.getSelectedString("No%sDataMessage"));
      alert.setPositiveLabel(AppUtils.localize("OK"));
      alert.show();
      }
    }

  /**
   * The work happens only when the dialog reports ready. At that point Email goes to sendEmail and
   * Share goes to shareRunHistory, each with the chosen format.
   */
  private void startExport(ExportTarget exportTarget, ExportFormat fileFormat)
    {
    progressDialog = new AppAlertDialog2(getActivityContext());
    progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
    progressDialog.setCallback(new AppAlertDialog2.ProgressCallback()
      {
      @Override
      void onReady()
        {
        if (exportTarget == ExportTarget.Email)
          {
            sendEmail(fileFormat);
          }
        else if (exportTarget == ExportTarget.Share)
          {
            shareRunHistory(fileFormat);
          }
        }
      });
    progressDialog.show();
    }

  /**
   * Uses the same collect, build and release steps as the export methods. It then opens the CSV in
   * another app as text/csv, or shows the no-data alert when no file was produced.
   */
  private void openCsvFile()
    {
    AppLog.logWithTag("RunHistoryVC openRunHistory", "csvFile");

    Set<Integer> runIDs = new HashSet<Integer>();

    for (var item : runItems)
      {
      runIDs.add(item.getRun().getRunId());
      }

    var fileName = getFileName();
    var routeDataFile = new RouteCsvFile(runIDs, fileName);

    if (progressDialog != null)
      {
      progressDialog.safeRelease();
      progressDialog = null;
      }

    if (routeDataFile.getFile() != null)
      {
      // The file is kept because it is handed to another app to open.
      routeDataFile.setKeepFile(true);

      AppUtils.openFile(getActivityContext(), routeDataFile.getFile(), "text/csv");
      }
    else
      {
      var alert = new AppAlertDialog(getActivityContext());

      alert.setTitle(AppUtils.localize("NoDataTitle"));
      alert.setMessage(Activity2.getSelectedString("No%sDataMessage"));
      alert.setPositiveLabel(AppUtils.localize("OK"));
      alert.show();
      }
    }

  /**
   * Empties the list and reloads the table. It runs after a pause and after a delete.
   */
  private void refreshList()
    {
    resetRuns();
    TableView.reloadData(getContentView());
    }

  /**
   * Follows the same steps as sendEmail but delivers through the share sheet. There is no in-app
   * sharing branch here.
   */
  private void shareRunHistory(ExportFormat fileFormat)
    {
    Set<Integer> runIDs = new HashSet<Integer>();

    for (var item : runItems)
      {
      runIDs.add(item.getRun().getRunId());
      }

    var fileName = getFileName();
    var routeDataFile = new RouteCsvFile(runIDs, fileName);

    if (progressDialog != null)
      {
      progressDialog.safeRelease();
      progressDialog = null;
      }

    if (routeDataFile.getFile() != null)
      {
      AppUtils.ShareContent share = null;
      var subject = getShareSubject();

      // For the CSV file format, the kept file is shared as text/csv with its own file name as the
      // body.
      if (fileFormat == ExportFormat.CSVFile)
        {
        share = new AppUtils.ShareContent();
        routeDataFile.setKeepFile(true);
        share.file = routeDataFile.getFile();
        share.mimeType = "text/csv";
        share.subject = subject;
        share.body = routeDataFile.getFileName();
        }
      else if (fileFormat == ExportFormat.CSVURL)
        {
        UploadFile.sendDataFile(routeDataFile.getFileName(), routeDataFile.getBytes());
        UploadFile.uploadPending();
        UploadFile.resumeAll();

        share = new AppUtils.ShareContent();

        var url = AppUtils.format("%s/%s", AppUtils.getServerUrl("https"), fileName);

        share.url = url;
        share.mimeType = "text/plain";
        share.subject = subject;
        share.body = subject;
        }

      // share stays null for any other format, and then nothing is shared.
      if (share != null)
        {
        AppUtils.share(getActivityContext(), share);
        }
      }
    else
      {
      var alert = new AppAlertDialog(getActivityContext());
      alert.setTitle(AppUtils.localize("NoDataTitle"));
      alert.setMessage(Activity2.getSelectedString("No%sDataMessage"));
      alert.setPositiveLabel(AppUtils.localize("OK"));
      alert.show();
      }
    }

  /**
   * Opens the upgrade screen for the given feature, to be dismissed with "back".
   */
  private static void showUpgrade(Feature feature, Context context)
    {
    var upgradeArgs = new UpgradeActivity.UpgradeArgs();
    upgradeArgs.setFeatureId(feature);
    upgradeArgs.setDismissalKind("back");
    upgradeArgs.launch(context);
    }

  /**
   * First loads every run's ranking into one cache, keyed by run id and age. Then every ranked
   * item gets its rank icon. Only when no item is ranked are all items selected. For example, with
   * three runs of which one is ranked, that run gets an icon and none are selected.
   */
  void updateSelection()
    {
    var ranking = new RankingCache();

    for (var item : runItems)
      {
      var cacheEntry = item.getRun();
      ranking.load(cacheEntry.getRunId(), cacheEntry.getAge());
      }

    var selectAll = true;

    for (var item : runItems)
      {
      var rank = ranking.get(item.getRun().getRunId());

      if (rank != Rank.None)
        {
        item.setIcon(RouteBadge.rankIcon(rank));
        selectAll = false;
        }
      }

    if (selectAll)
      {
      for (var item : runItems)
        {
        item.setSelected(true);
        }
      }
    }

  void resetRuns()
    {
    runItems = new ArrayList<>();
    }

  /**
   * The list is cleared after the superclass marks the pause.
   */
  @Override
  void markPaused()
    {
    super.markPaused();

    refreshList();
    }

  /**
   * Only row is used, and section is ignored. ensureText prepares the badge text before binding. A
   * recycled cell is cast to RouteSettingsDialog; otherwise a new one is made.
   */
  @Override
  TableCell getItemAt(int section, int row, TableCell reusableView)
    {
    var runItem = runItems.get(row);
    runItem.ensureText();

    RouteSettingsDialog layoutView;

    if (reusableView != null)
      {
      layoutView = (RouteSettingsDialog)reusableView;
      }
    else
      {
      layoutView = new RouteSettingsDialog(getActivityContext());
      }

    layoutView.setRouteData(runItem);
    return layoutView;
    }

  /**
   * The ids are gathered in list order so the tapped row can serve as their index. The run info
   * screen receives both the ids and that index.
   */
  @Override
  void setItemAt(int section, int row, TableCell reusableView)
    {
    var runIDs = new ArrayList<Integer>();

    for (var item : runItems)
      {
      runIDs.add(item.getRun().getRunId());
      }

    var builder = new RunInfoActivity.RunIntentBuilder();

    builder.setRunIndex(row);
    builder.setRunIds(runIDs);
    builder.launch(getActivityContext());
    }

  /**
   * Menu id 1 is Delete and id 0 is Cancel. The confirmation appears only when the run has stored
   * data; otherwise choosing Delete does nothing. Confirming with OK deletes the run and refreshes
   * the list. The method returns true in every case.
   */
  @Override
  boolean onItemLongPress(int section, int row, TableCell reusableView)
    {
    var menu = new PopupMenuHelper(getActivityContext(), reusableView);
    menu.addItem(1, AppUtils.localize("DeleteRunButton"));
    menu.addOption(0, AppUtils.localize("Cancel"));
    menu.setListener(new PopupMenuHelper.ItemSelectionListener()
      {
      @Override
      void onItemSelected(PopupMenuHelper menu, int id)
        {
        if (id == 1)
          {
          var runInfoItem = runItems.get(row);
          var runID = runInfoItem.getRun().getRunId();

          if (RunStore.hasRunData(runID))
            {
            var units = RunStore.getUnits(runID);
            var alert = new AppAlertDialog(getActivityContext());

            alert.setTitle(AppUtils.localize("AreYouSureTitle"));
            alert.setMessage(units.localizeFormat("Delete%sWarning"));
            alert.setNegativeLabel(AppUtils.localize("Cancel"));
            alert.setPositiveLabel(AppUtils.localize("OK"));
            alert.setListener(new AppAlertDialog.AlertDialogListener()
              {
              @Override
              void onPositive()
                {
                RunStore.deleteRun(runID, "runHistory");
                refreshList();
                }
              });
            alert.show();
            }
          }
        }
      });
    menu.show();
    return true;
    }

  @Override
  int getColumnCount()
    {
    return 1;
    }

  @Override
  int getItemCount()
    {
    return 1;
    }

  /**
   * Returns the number of rows, one per listed run. resetRuns must have run first, because
   * runItems starts out null.
   */
  @Override
  int getSectionCount(int section)
    {
    return runItems.size();
    }

  @Override
  int getItemViewType(int section, int row)
    {
    return 0;
    }

  /**
   * Only section 0 has a subtitle, which is the title.
   */
  @Override
  String getSubtitleAt(int section)
    {
    if (section == 0)
      {
      return getTitle();
      }

    return null;
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    // The export gate is checked once here. setHasOptionsMenu is what makes onCreateOptionsMenu
    // get called.
    exportAllowed = FeatureGate.isAvailable(Feature.Export);
    setHasOptionsMenu(true);
    }

  /**
   * Export choices appear only when the list has items. With the export feature, a Share submenu
   * holds a nested Share submenu and an Email submenu, each offering a CSV attachment or a CSV
   * URL, plus Open In. Without the feature, a single Export item opens the upgrade screen. The
   * Cancel entries have no click listener. Add is always present.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    if (runItems != null && runItems.size() > 0)
      {
      if (exportAllowed)
        {
        SubMenu shares = menu.addSubMenu(AppUtils.localize("Share"));

        shares.getItem().setIcon(AppUtils.loadIcon("icon_share.png", Colors.whiteColor));
        shares.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SubMenu shareFile = shares.addSubMenu(AppUtils.localize("Share"));

        shareFile.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        shareFile.add(AppUtils.localize("CSVFileAttachment"))
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
          {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
            {
            startExport(ExportTarget.Share, ExportFormat.CSVFile);

            return true;
            }
          });

        shareFile.add(AppUtils.localize("CSVFileURL"))
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
          {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
            {
            startExport(ExportTarget.Share, ExportFormat.CSVURL);

            return true;
            }
          });

        shareFile.add(AppUtils.localize("Cancel"));

        SubMenu emails = shares.addSubMenu(AppUtils.localize("Email"));

        emails.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        emails.add(AppUtils.localize("CSVFileAttachment"))
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
          {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
            {
            startExport(ExportTarget.Email, ExportFormat.CSVFile);

            return true;
            }
          });

        emails.add(AppUtils.localize("CSVFileURL"))
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
          {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
            {
            startExport(ExportTarget.Email, ExportFormat.CSVURL);

            return true;
            }
          });

        emails.add(AppUtils.localize("Cancel"));

        shares.add(AppUtils.localize("OpenIn"))
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
          {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
            {
            // Open In builds its own progress dialog instead of going through startExport, and
            // calls openCsvFile once the dialog is ready.
            progressDialog = new AppAlertDialog2(getActivityContext());
            progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
            progressDialog.setCallback(new AppAlertDialog2.ProgressCallback()
              {
              @Override
              void onReady()
                {
                  openCsvFile();
                }
              });
            progressDialog.show();

            return true;
            }
          });

        shares.add(AppUtils.localize("Cancel"));
        }
      else
        {
        var exportItem = menu.add(AppUtils.localize("Export"));

        exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
          {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
            {
            showUpgrade(Feature.Export, getActivityContext());
            return true;
            }
          });
        }
      }

    var addItem = menu.add(AppUtils.localize("Add"));

    addItem.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
    addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
      {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem)
        {
        // The run info screen is launched with no run ids or index set.
        var builder = new RunInfoActivity.RunIntentBuilder();
        builder.launch(getActivityContext());
        return true;
        }
      });
    }

  /**
   * Adds the item only if it has a run that has stored data. The run must also not be the one held
   * by the live run model, unless that model is in Review. For example, while the model's run is
   * in any state but Review it is left off, and once the model reaches Review the same run is
   * listed.
   */
  void addRun(RouteBadge runItem)
    {
    var displayInfo = runItem.getRun();

    if (displayInfo != null)
      {
      var runID = displayInfo.getRunId();

      if (RunStore.hasRunData(runID) && (runID != RunModel.getRunId() || RunModel.getRunState() == RunState.Review))
        {
        runItems.add(runItem);
        }
      }
    }

  String getFileName()
    {
    return null;
    }

  String getShareSubject()
    {
    return null;
    }

  String getTitle()
    {
    return null;
    }

}
