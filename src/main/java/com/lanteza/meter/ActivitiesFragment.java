/*
 * Shows plans and activities in a sectioned table and lets the user open, pick or assign one.
 * onCreate fixes the mode from the arguments: a plain list whose rows open editors, choosing the
 * current activity (with enabled plans listed first), assigning an activity to one run, or handing
 * the choice back to the caller as a result. buildList fills listAdapter, which every table
 * callback reads, so each change is followed by a rebuild and a table reload. selectedActivityId
 * drives the checkmarks, and findSelectedPosition maps it back to a row on resume and stop. The
 * Add menu and onActivityResult chain editor screens by request code.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public final class ActivitiesFragment extends GridSelectionFragment {
   /**
    * Request codes for editor launches from row taps and the long-press menu; onActivityResult
    * acts only on codes 0, 1 and 2, so results under these two reach just the superclass call.
    */
   private static final int EDIT_ACTIVITY_CODE = 3;
   private static final int EDIT_PLAN_CODE = 4;

   /**
    * doneIcon marks plan rows with partial progress and plannedIcon marks plans that have done
    * activities; both are loaded once in onCreate.
    */
   private Drawable plannedIcon;
   private Drawable doneIcon;
   /**
    * onCreate sets at most one of selectionMode, delegateMode and a valid runIdFilter; when none
    * is set the fragment is the plain list that isActivityList tests for.
    */
   private boolean selectionMode;
   /**
    * -1 (no run) unless the arguments carry a run id that RunStore.isValidRunId accepts.
    */
   private int runIdFilter;
   /**
    * Id of the checked activity, 0 when nothing is selected: the globally selected activity in
    * selection mode, the passed-in id in delegate mode, or the run's activity for a run filter. An
    * id returned by the copy or new editor replaces it.
    */
   private int selectedActivityId;
   /**
    * Grouped only in selection mode with at least one enabled plan, otherwise Plain; applied to
    * the table in onCreateView.
    */
   private TableView.TableStyle listStyle;
   /**
    * Hides the Add submenu; it is also forced on when the Activities feature is unavailable.
    */
   private boolean addDisabled;
   private boolean delegateMode;

   /**
    * Sectioned model behind the table. Entries tagged 0 are PlanStore rows and entries tagged 1
    * are Activity2 rows, and findIdByPair returns that tag so each callback knows which cast to
    * use.
    */
   private EventLog listAdapter;

   /**
    * True only in the plain list mode, where taps open editors instead of selecting.
    */
   private boolean isActivityList() {
      return !this.selectionMode && !RunStore.isValidRunId(this.runIdFilter) && !this.delegateMode;
   }

   /**
    * Edit appears in the long-press menu only outside the plain list, where a tap does not already
    * open the editor.
    */
   private boolean canEdit() {
      return !this.isActivityList();
   }

   /**
    * Plain list rows get a disclosure arrow (the same test as isActivityList); in the other modes
    * only the row matching selectedActivityId gets a checkmark.
    */
   private TableCell.AccessoryType accessoryForActivity(Activity2 activity) {
      if (!this.selectionMode && !RunStore.isValidRunId(this.runIdFilter) && !this.delegateMode) {
         return TableCell.AccessoryType.DisclosureIndicator;
      } else if (activity.getActivityId() == this.selectedActivityId) {
         return TableCell.AccessoryType.Checkmark;
      } else {
         return TableCell.AccessoryType.None;
      }
   }

   /**
    * In selection mode a plan row is checked when the plan's current activity is the selected one,
    * and a plan with no current activity is never checked. Outside selection mode plan rows show a
    * disclosure arrow.
    */
   private TableCell.AccessoryType accessoryForRun(PlanStore plan) {
      if (this.selectionMode) {
         Activity2 activity = plan.getCurrentActivity();
         return activity != null ? (activity.getActivityId() == this.selectedActivityId ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None) : TableCell.AccessoryType.None;
      } else {
         return TableCell.AccessoryType.DisclosureIndicator;
      }
   }

   /**
    * Replaces listAdapter with a fresh model, so callers must reload the table afterwards. Plans
    * appear only in selection mode, and only enabled ones. The activity section always exists but
    * gets a header only when a plans section comes before it. With no plans it is an unlabeled
    * section at index 0 that is still tagged 1, so rows are told apart by tag, not by section
    * index. Example: two enabled plans give section 0 "Plans" with 2 rows and section 1
    * "Activities".
    */
   private void buildList() {
      this.listAdapter = EventLog.create();
      boolean selection = this.selectionMode;
      boolean hasPlans = false;
      if(selection && PlanStore.isPlanAvailable()) {
         Iterator plans = PlanStore.getPlans().iterator();
         while (plans.hasNext()) {
            PlanStore plan = (PlanStore) plans.next();
            if(plan.isEnabled()) {
               // The "Plans" header is added once, before the first enabled plan
               if (!hasPlans) {
                  this.listAdapter.startKeyedValueMarker(0, AppUtils.localize("Plans"));
               }
               this.listAdapter.addEntry(0, plan);
               hasPlans = true;
            }
         }
      }

      ArrayList activities = Activity2.listActivities(true);
      if (hasPlans) {
         this.listAdapter.startKeyedValueMarker(1, AppUtils.localize("Activities"));
      } else {
         this.listAdapter.startKeyedMarker(1);
      }

      Iterator activityIterator = activities.iterator();
      while(activityIterator.hasNext()) {
         Activity2 activity = (Activity2)activityIterator.next();
         // Unavailable activities are skipped, so the activity section can be empty.
         if (activity.isAvailable()) {
            this.listAdapter.addEntry(1, activity);
         }
      }

   }

   /**
    * Scans rows in order and returns the first, as (section, row), whose activity id equals
    * selectedActivityId, or null if none does. Plan rows match through their current activity and
    * only in selection mode. Activity rows match in every mode except the plain list, so the plain
    * list always yields null. Because plans come first, a plan whose current activity is the
    * selected one wins over the activity's own row.
    */
   private PackedPair findSelectedPosition() {
      int sectionCount = this.listAdapter.markerCount();

      for(int section = 0; section < sectionCount; ++section) {
         int rowCount = this.listAdapter.countInMarker(section);

         for(int row = 0; row < rowCount; ++row) {
            int type = this.listAdapter.findIdByPair(section, row);
            if (type == 0) {
               PlanStore plan = (PlanStore)this.listAdapter.valueAtPair(section, row);
               if (plan != null && this.selectionMode) {
                  Activity2 activity = plan.getCurrentActivity();
                  if (activity != null && activity.getActivityId() == this.selectedActivityId) {
                     return new PackedPair(section, row);
                  }
               }
            } else {
               Activity2 activity = (Activity2)this.listAdapter.valueAtPair(section, row);
               if (activity != null && (this.selectionMode || RunStore.isValidRunId(this.runIdFilter) || this.delegateMode)) {
                  int activityId = activity.getActivityId();
                  if (activityId == this.selectedActivityId) {
                     return new PackedPair(section, row);
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Applies a choice in the non-list modes. All checkmarks are cleared first so that only the
    * chosen row ends up checked; then the choice is applied and the screen closes if it is modal.
    */
   private void onItemSelected(final int section, final int row) {
      final int type = listAdapter.findIdByPair(section, row);
      for (TableCell cell : getContentView().getCells()) {
         cell.setAccessoryType(TableCell.AccessoryType.None);
      }

      if (type == 0) {
         PlanStore plan = (PlanStore) listAdapter.valueAtPair(section, row);
         if (plan != null) {
            Activity2 currentActivity = plan.getCurrentActivity();
            if (currentActivity != null) {
               if (RunModel.getRunState() == RunState.Review) {
                  RunModel.modelReset();
               }

               currentActivity.reselect();
            }
         }

         // The plan branch checks the row and finishes even when the plan lookup returned null;
         // the activity branch does both only for a non-null activity.
         TableCell cell = TableView.cellAt(getContentView(), section, row);
         if (cell != null) {
            cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
         }

         finishIfNeeded();
      } else {
         Activity2 activity = (Activity2) listAdapter.valueAtPair(section, row);
         if (activity != null) {
            // A run filter is tested before selection and delegation, but onCreate never sets more
            // than one of them.
            if (RunStore.isValidRunId(runIdFilter)) {
               RunStore.updateActivityId(activity.getActivityId(), runIdFilter);
            } else if (selectionMode) {
               Activity2.selectActivity(activity.getActivityId());
               RunState runState = RunModel.getRunState();
               // Only a run that is Running or Stopped gets the new activity's settings; the
               // RunUpdate names the fields that writeFieldUpdates writes for the current run id.
               if (runState == RunState.Running || runState == RunState.Stopped) {
                  RunUpdate runUpdate = RunUpdate.fromProperties(
                          RunField.ActivityID,
                          RunField.StopDetection,
                          RunField.UseIndoors,
                          RunField.UseSteps,
                          RunField.UseStepDistance,
                          RunField.StepLength,
                          RunField.BitsEnd
                  );
                  RunStore runStore = new RunStore();
                  runStore.setActivityId(activity.getActivityId());
                  runStore.setStopDetection(activity.isStopDetectionEnabled());
                  runStore.setUseIndoors(activity.getUseIndoors());
                  runStore.setUseSteps(activity.isUseStepsEnabled());
                  runStore.setUseStepDistance(activity.isUseStepDistanceEnabled());
                  runStore.setStrideLength(StepCounter.getConfiguredAverageSpeed());
                  runStore.writeFieldUpdates(RunModel.getRunId(), runUpdate);
               }
            } else if (delegateMode) {
               // The chosen id goes back as a RESULT_OK intent. The Add menu's copy item launches
               // this screen in delegate mode and reads the id in onActivityResult under request
               // code 0.
               ActivitiesActivity.ActivityAssignmentExtras extras = new ActivitiesActivity.ActivityAssignmentExtras();
               extras.setAssignActivityID(activity.getActivityId());
               Activity currentActivity = getActivity();
               if (currentActivity != null) {
                  currentActivity.setResult(Activity.RESULT_OK, extras.getIntent3());
               }
            }

            TableCell cell = TableView.cellAt(getContentView(), section, row);
            if (cell != null) {
               cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
            }

            finishIfNeeded();
         }
      }
   }

   private void reloadList() {
      this.buildList();
      TableView.reloadData(this.getContentView());
   }

   /**
    * Closes the host activity only when the screen is modal; otherwise the fragment stays open
    * after a choice.
    */
   private void finishIfNeeded() {
      if (this.isModal()) {
         Activity activity = this.getActivity();
         if (activity != null) {
            activity.finish();
         }
      }

   }

   @Override
   public void onPause() {
      Trace.trace("ActivitiesFragment.onPause");
      super.onPause();
   }

   @Override
   public void onResume() {
      Trace.trace("ActivitiesFragment.onResume");
      super.onResume();
   }

   @Override
   public void onStart() {
      Trace.trace("ActivitiesFragment.onStart");
      super.onStart();
   }

   @Override
   public void onStop() {
      Trace.trace("ActivitiesFragment.onStop");
      super.onStop();
   }

   /**
    * On resume the stored selection is applied again through onItemSelected, which repeats its
    * store writes and result and may finish a modal screen; when no row matches, the base hook
    * runs instead.
    */
   @Override
   void onResumeHook() {
      PackedPair selected = findSelectedPosition();
      if (selected != null) {
         // PackedPair is read as (second, first) here, the reverse of how it is built in
         // findSelectedPosition.
         onItemSelected(selected.second(), selected.first());
      } else {
         super.onResumeHook();
      }
   }

   /**
    * Same as onResumeHook, run when the fragment stops.
    */
   @Override
   void onStopHook() {
      PackedPair selected = findSelectedPosition();
      if (selected != null) {
         onItemSelected(selected.second(), selected.first());
      } else {
         super.onStopHook();
      }
   }

   @Override
   void markResumed() {
      super.markResumed();
      PackedPair selected = findSelectedPosition();
      if (selected != null) {
         getContentView().selectRow(selected.second(), selected.first(), true);
      }
   }

   @Override
   void markPaused() {
      super.markPaused();
      reloadList();
   }

   @Override
   TableCell getItemAt(int section, int row, TableCell reusedCell) {
      int type = listAdapter.findIdByPair(section, row);
      TableCell cell = reusedCell;
      if (reusedCell == null) {
         cell = new TableCell(getActivityContext());
         cell.setStyle(TableCell.CellStyle.Subtitle);
      }

      String label;
      if (type == 0) {
         PlanStore plan = (PlanStore) listAdapter.valueAtPair(section, row);
         if (plan != null) {
            label = plan.getName().getValue();
            if (AppUtils.showIds) {
               label = label.concat(AppUtils.format(" (%d)", plan.getPlanId()));
            }

            cell.setText(label);
            cell.setDetailText(plan.getDescription().getValue());
            cell.setAccessoryType(accessoryForRun(plan));
            // Partial progress is tested first, so a plan with both shows doneIcon; any other plan
            // clears the image so a reused cell drops an old icon.
            if (plan.hasPartialProgress()) {
               cell.setImage(doneIcon);
            } else if (plan.hasDoneActivities()) {
               cell.setImage(plannedIcon);
            } else {
               cell.setImage(null);
            }
         }
      } else {
         Activity2 activity = (Activity2) listAdapter.valueAtPair(section, row);
         if (activity != null) {
            label = activity.getNameOrDefault();
            if (AppUtils.showIds) {
               label = label.concat(AppUtils.format(" (%d)", activity.getActivityId()));
            }

            cell.setText(label);
            // Notes take precedence; fall back to the workout summary, or nothing
            String detail = activity.getNotes().getValue();
            // Empty strings become null, so the cell gets no detail text.
            if (detail == null || detail.length() <= 0) {
               detail = activity.getWorkoutSummary();
               if (detail == null || detail.length() <= 0) {
                  detail = null;
               }
            }

            cell.setDetailText(detail);
            cell.setAccessoryType(accessoryForActivity(activity));
            // Activity rows always clear the image, because the cell may earlier have shown a plan
            // row.
            cell.setImage(null);
         }
      }

      return cell;
   }

   @Override
   void setItemAt(int section, int row, TableCell cell) {
      final int type = listAdapter.findIdByPair(section, row);
      if(isActivityList()) {
         if (type == 0) {
            PlanStore plan = (PlanStore) listAdapter.valueAtPair(section, row);
            if (plan != null) {
               PlanActivity.PlanExtras planExtras = new PlanActivity.PlanExtras();
               planExtras.setPlanId(plan.getPlanId());
               planExtras.setModal(true);
               planExtras.launchFromFragment(this, EDIT_PLAN_CODE);
            }
         } else {
            Activity2 activity = (Activity2) listAdapter.valueAtPair(section, row);
            if (activity != null) {
               ActivityActivity.ActivityLaunchExtras activityLaunchExtras = new ActivityActivity.ActivityLaunchExtras();
               activityLaunchExtras.setEditActivityId(activity.getActivityId());
               activityLaunchExtras.setModal(true);
               activityLaunchExtras.launchFromFragment(this, EDIT_ACTIVITY_CODE);
            }

         }
      } else {
         onItemSelected(section, row);
      }
   }

   @Override
   boolean onItemLongPress(int section, int row, TableCell cell) {
      final int type = listAdapter.findIdByPair(section, row);
      PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
      if (canEdit()) {
         menu.addItem(0, AppUtils.localize("Edit"));
      }

      menu.addItem(1, AppUtils.localize("DeleteRunButton"));
      menu.addOption(2, AppUtils.localize("Cancel"));
      menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
         @Override
         public void onItemSelected(PopupMenuHelper popup, int which) {
            if (which == 0) {
               if (type == 0) {
                  PlanStore plan = (PlanStore) listAdapter.valueAtPair(section, row);
                  if (plan != null) {
                     PlanActivity.PlanExtras planExtras = new PlanActivity.PlanExtras();
                     planExtras.setPlanId(plan.getPlanId());
                     planExtras.setModal(true);
                     planExtras.launchFromFragment(ActivitiesFragment.this, EDIT_PLAN_CODE);
                  }
               } else {
                  Activity2 activity = (Activity2) listAdapter.valueAtPair(section, row);
                  if (activity != null) {
                     ActivityActivity.ActivityLaunchExtras activityLaunchExtras = new ActivityActivity.ActivityLaunchExtras();
                     activityLaunchExtras.setEditActivityId(activity.getActivityId());
                     activityLaunchExtras.setModal(true);
                     activityLaunchExtras.launchFromFragment(ActivitiesFragment.this, EDIT_ACTIVITY_CODE);
                  }
               }
            } else if (which == 1) {
               // Deleting a plan disables it and saves it rather than removing it; buildList skips
               // disabled plans, so the row disappears after the rebuild.
               if (type == 0) {
                  PlanStore plan = (PlanStore) listAdapter.valueAtPair(section, row);
                  if (plan != null) {
                     plan.setEnabled(false);
                     plan.savePlanToDatabase();
                     buildList();
                     TableView.reloadData(getContentView());
                  }
               } else {
                  Activity2 activity = (Activity2) listAdapter.valueAtPair(section, row);
                  if (activity != null) {
                     // An activity that canDelete refuses shows a warning instead. Otherwise
                     // removeIfAllowed runs only while listActivities returns at least one
                     // activity, and the list is then rebuilt.
                     if (!activity.canDelete()) {
                        AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                        dialog.setTitle(AppUtils.localize("SelectActivityDeleteWarningTitle"));
                        dialog.setMessage(AppUtils.localize("SelectActivityDeleteWarningMessage"));
                        dialog.setPositiveLabel(AppUtils.localize("OK"));
                        dialog.show();
                     } else if (Activity2.listActivities(true).size() > 0) {
                        activity.removeIfAllowed();
                        buildList();
                        TableView.reloadData(getContentView());
                     }
                  }
               }
            }
         }
      });
      menu.show();
      return true;
   }

   @Override
   int getItemCount() {
      return 10;
   }

   @Override
   int getItemViewType(int section, int row) {
      // All rows share one view type, so getItemAt may receive a cell last used for either kind of
      // row.
      return 0;
   }

   @Override
   int getSectionCount(int section) {
      // Number of rows in the given section, not the number of sections.
      return listAdapter.countInMarker(section);
   }

   @Override
   int getColumnCount() {
      // Number of sections in listAdapter.
      return listAdapter.markerCount();
   }

   @Override
   String getSubtitleAt(int section) {
      // Header text that buildList stored with the section.
      return (String)listAdapter.markerValue(section);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == -1) {
         if (requestCode != 0) {
            if (requestCode == 1 || requestCode == 2) {
               if (!this.isActivityList()) {
                  ActivityActivity.ActivityResultExtras result = new ActivityActivity.ActivityResultExtras(data);
                  this.selectedActivityId = result.getActivityId();
               }
            }
         } else {
            ActivitiesActivity.ActivityAssignmentExtras assignment = new ActivitiesActivity.ActivityAssignmentExtras(data);
            ActivityActivity.ActivityLaunchExtras launchExtras = new ActivityActivity.ActivityLaunchExtras();
            launchExtras.setCopyActivityId(assignment.getAssignActivityID());
            launchExtras.setModal(true);
            launchExtras.launchFromFragment(this, 1);
         }
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Trace.trace("ActivitiesFragment.onCreate");
      super.onCreate(savedInstanceState);
      PreferencesHelper args = new PreferencesHelper(this.getArguments());
      this.addDisabled = args.isAddDisabled();
      this.selectionMode = false;
      this.runIdFilter = -1;
      this.delegateMode = false;
      this.selectedActivityId = 0;
      this.listStyle = TableView.TableStyle.Plain;
      if (args.isSelection()) {
         // The table is grouped only when at least one enabled plan exists, the same condition
         // under which buildList adds the Plans section.
         if (PlanStore.isPlanAvailable()) {
            Iterator plans = PlanStore.getPlans().iterator();

            while(plans.hasNext()) {
               boolean enabled = ((PlanStore)plans.next()).isEnabled();
               if (enabled) {
                  this.listStyle = TableView.TableStyle.Grouped;
                  break;
               }
            }
         }

         this.selectionMode = true;
         Activity2 selected = Activity2.getSelected();
         int activityId;
         if (selected != null) {
            activityId = selected.getActivityId();
         } else {
            activityId = 0;
         }

         this.selectedActivityId = activityId;
      } else if (args.isDelegate()) {
         this.selectionMode = false;
         this.runIdFilter = -1;
         this.delegateMode = true;
         this.selectedActivityId = args.getRetrieveActivityId();
      } else if (RunStore.isValidRunId(args.getRunId())) {
         this.runIdFilter = args.getRunId();
         this.selectedActivityId = RunStore.getActivity(this.runIdFilter).getActivityId();
      }

      this.plannedIcon = AppUtils.loadIcon("plan_pane_plan_started.png");
      this.doneIcon = AppUtils.loadIcon("plan_pane_plan_done.png");
      if (!FeatureGate.isAvailable(Feature.Activities)) {
         this.addDisabled = true;
      }

      this.setHasOptionsMenu(true);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      if (!this.addDisabled) {
         SubMenu addMenu = menu.addSubMenu(AppUtils.localize("Add"));
         addMenu.setIcon(AppUtils.loadIcon("icon_add.png", -1));
         // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM.
         addMenu.getItem().setShowAsAction(1);
         MenuItem item = addMenu.add(AppUtils.localize("SAECopyActivity"));
         item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem clicked) {
                                               ActivitiesActivity.ActivitiesIntentBuilder builder = new ActivitiesActivity.ActivitiesIntentBuilder();
                                               builder.setAddDisabled(true);
                                               builder.setDelegate(true);
                                               builder.setModal(true);
                                               builder.launchFromFragment(ActivitiesFragment.this, 0);
                                               return true;
                                            }
                                         }
         );
         item = addMenu.add(AppUtils.localize("SAENewActivity"));
         item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem clicked) {
                                               ChoiceDialog2 picker = new ChoiceDialog2(ActivitiesFragment.this.getActivityContext());
                                               picker.setTitle(AppUtils.localize("SAEType"));
                                               ArrayList types = ActivityTypeInfo.getAll();
                                               int index = 0;

                                               for(int count = types.size(); index < count; ++index) {
                                                  ActivityTypeInfo typeInfo = (ActivityTypeInfo)types.get(index);
                                                  // Each item is keyed by its type's id, which
                                                  // ActivityType.fromId turns back into the type when
                                                  // it is chosen.
                                                  picker.addItem(typeInfo.getType().getId(), typeInfo.localizeFormat("ActivityTypeNameFor%s"));
                                               }

                                               picker.clearItems();
                                               picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                                                                   @Override
                                                                   public void onChoiceSelected(int choice) {
                                                                      ActivityActivity.ActivityLaunchExtras extras = new ActivityActivity.ActivityLaunchExtras();
                                                                      extras.setAddActivityType(ActivityType.fromId(choice));
                                                                      extras.setModal(true);
                                                                      extras.launchFromFragment(ActivitiesFragment.this, 2);
                                                                   }

                                                                   @Override
                                                                   public Integer getSelectedChoice() {
                                                                      return null;
                                                                   }
                                                                }
                                               );
                                               picker.show();
                                               return true;
                                            }
                                         }
         );
         // Cancel has no listener, so choosing it launches nothing.
         addMenu.add(AppUtils.localize("Cancel"));
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = super.onCreateView(inflater, container, savedInstanceState);
      // The style picked in onCreate is applied only after the base view exists, which is why this
      // follows super.onCreateView.
      getContentView().setStyle(listStyle);
      return v;
   }

   @Override
   public void onDestroy() {
      Trace.trace("ActivitiesFragment.onDestroy");
      super.onDestroy();
   }

   /**
    * Typed accessors over the fragment argument bundle, with each key passed through key(). Unset
    * values read as false, as 0 for retrieveActivityID, and as -1 for runID, the value onCreate
    * uses for no run filter.
    */
   static final class PreferencesHelper extends ObservingFragment.DialogArgs {
      PreferencesHelper(Bundle bundle) {
         super(bundle);
      }

      PreferencesHelper() {
      }

      void setAddDisabled(boolean value) {
         this.bundle.putBoolean(this.key("addDisabled"), value);
      }

      void setSelection(boolean value) {
         this.bundle.putBoolean(this.key("selection"), value);
      }

      void setDelegate(boolean value) {
         this.bundle.putBoolean(this.key("delegate"), value);
      }

      void setAssignActivityId(int value) {
         this.bundle.putInt(this.key("assignActivityID"), value);
      }

      void setRetrieveActivityId(int value) {
         this.bundle.putInt(this.key("retrieveActivityID"), value);
      }

      void setRunId(int value) {
         this.bundle.putInt(this.key("runID"), value);
      }

      boolean isAddDisabled() {
         return this.bundle.getBoolean(this.key("addDisabled"));
      }

      boolean isSelection() {
         return this.bundle.getBoolean(this.key("selection"));
      }

      boolean isDelegate() {
         return this.bundle.getBoolean(this.key("delegate"));
      }

      int getRetrieveActivityId() {
         return this.bundle.getInt(this.key("retrieveActivityID"), 0);
      }

      int getRunId() {
         return this.bundle.getInt(this.key("runID"), -1);
      }
   }
}
