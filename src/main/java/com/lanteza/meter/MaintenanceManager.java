/*
 * Keeps a list of maintenance tasks. When checkDueTasks finds due ones, it shows a progress dialog
 * on an activity, and the dialog's ready callback runs the first of them. initialize must run
 * before checkDueTasks and shutdown, since both read the fields it creates, and dueTasks exists
 * only after checkDueTasks. The dialog sits in a static holder so shutdown can release it.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Due tasks run one at a time, in order; a task is expected to drive what follows through
 * continueMaintenance.
 */
final class MaintenanceManager
{
    // ============================================================================

    private static ArrayList<MaintenanceTask> maintenanceTasks;
    private static ArrayList<MaintenanceTask> dueTasks;
    private static DelayedRunner lookups;
    private static DialogHolder dialogHolder;

    // ============================================================================

    static void continueMaintenance()
    {
        runFirstDueTask();
    }

    static void initialize()
    {
        AppLog.logMessage("Maintenance init");

        maintenanceTasks = new ArrayList<MaintenanceTask>();
        lookups = new DelayedRunner();
        dialogHolder = new DialogHolder();
    }

    static void shutdown()
    {
        maintenanceTasks = null;
        dueTasks = null;
        lookups = null;
        // The dialog is released only if checkDueTasks has created one.
        if (dialogHolder.dialog != null)
        {
            dialogHolder.dialog.safeRelease();
            dialogHolder.dialog = null;
        }
        dialogHolder = null;
    }

    static void checkDueTasks()
    {
        // The due list is rebuilt on every check, replacing any tasks still queued from an earlier
        // check.
        dueTasks = new ArrayList<MaintenanceTask>();
        for (MaintenanceTask task : maintenanceTasks)
        {
            if (task.isDue())
            {
                dueTasks.add(task);
            }
        }
        if (dueTasks.size() > 0)
        {
            // The dialog is built later, on an activity handed over by
            // MeterBaseActivity.queueActivityRun; when no task is due, nothing is queued or shown.
            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction()
            {
                @Override
                void run(final MeterBaseActivity activity)
                {
                    MaintenanceManager.dialogHolder.dialog = new AppAlertDialog2(activity);
                    MaintenanceManager.dialogHolder.dialog.setTitle(AppUtils.localize("MaintenanceTitle"));
                    // The count is taken when the dialog is built, for example 3 for three due
                    // tasks, and is not updated as tasks finish.
                    MaintenanceManager.dialogHolder.dialog.setMessage(AppUtils.format(AppUtils.localize("MaintenanceMessageFmt"), MaintenanceManager.dueTasks.size()));
                    MaintenanceManager.dialogHolder.dialog.setCallback(new AppAlertDialog2.ProgressCallback()
                    {
                        @Override
                        void onReady()
                        {
                            MaintenanceManager.continueMaintenance();
                        }
                        // ---------
                    });
                    MaintenanceManager.dialogHolder.dialog.show();
                }
            });
        }
    }

    /**
     * Returns once the due list is empty; it is only reached after checkDueTasks found tasks.
     */
    private static void runFirstDueTask()
    {
        MaintenanceTask task;

        if (dueTasks.isEmpty())
        {
            return;
        }
        // Removing the task before running it means a task that calls continueMaintenance from
        // inside run gets the next task, not itself.
        task = dueTasks.remove(0);
        task.run();
    }

    private static final class DialogHolder
    {
        private AppAlertDialog2 dialog;
    }

    static abstract class MaintenanceTask
    {
        abstract boolean isDue();
        abstract void run();
    }

    // ============================================================================

}
