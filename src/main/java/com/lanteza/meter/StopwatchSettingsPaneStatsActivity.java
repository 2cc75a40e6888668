/*
 * Edits a statistics pane of a stopwatch page: which statistic each grid cell shows, the text size
 * and the pane size. onBeforeCreate finds the pane from the page and pane indices in the launching
 * intent and keeps both indices. buildRows runs from markStarted and after a text-size change. It
 * lays out an optional section with one row per grid cell, then a layout section with two rows.
 * Choosing a cell row opens a separate screen for that statistic, while the other two rows edit
 * the pane in place and announce the change through ItemRegistry.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class StopwatchSettingsPaneStatsActivity extends AbstractListFragment
{
    private EventLog rowModel;
    private SortedItemList textSizeOptions;
    private StatisticsPane statsSettings;
    private int pageIndex;
    private int paneIndex;

    /**
     * Maps a linear row index to a grid row and column and returns the stat stored there; the
     * result may be null, and bindItem checks for that.
     */
    private StatsItemColor getStatValue ( int rowIndex )
    {
        final StatisticsPane.GridPosition pos = statsSettings.positionOf ( rowIndex );
        return statsSettings.getStatAt ( pos.getRow ( ), pos.getColumn ( ) );
    }

    /**
     * Replaces rowModel entirely, because the number of cell rows comes from the grid computed
     * from the pane's current settings.
     */
    private void buildRows ( )
    {
        rowModel = EventLog.create ( );

        final StatisticsPane.GridMetrics metrics = statsSettings.computeGrid ( );
        // The cell count is the grid's row count times its getTextSize value, so 3 and 2 give 6
        // rows. With 0, the statistics section is left out and the layout section becomes section
        // 0.
        final int numStats = metrics.getRows ( ) * metrics.getTextSize ( );

        if ( numStats > 0 )
        {
            rowModel.startValueMarker ( AppUtils.localize ( "SettingsStatistics" ) );
            for ( int k = 0; k < numStats; k ++ )
                rowModel.addKey ( 0 );
        }

        rowModel.startValueMarker ( AppUtils.localize ( "SAESummaryLayout" ) );
        rowModel.addEntry ( TextSizeKey, AppUtils.localize ( "SettingsTextSize" ) );
        rowModel.addEntry ( PaneSizeKey, AppUtils.localize ( "PaneSize" ) );
    }

    /**
     * rowModel is first created here, not in onBeforeCreate. Rows are rebuilt and reloaded each
     * time the screen is marked started, picking up pane changes made elsewhere.
     */
    @Override void markStarted ( )
    {
        super.markStarted ( );
        buildRows ( );
        TableView.reloadData ( getListView ( ) );
    }

    @Override TableCell bindItem ( int sectionIndex, int sectionRow, TableCell cellInstance )
    {
        final int kid = rowModel.findIdByPair ( sectionIndex, sectionRow );
        TableCell cell = cellInstance;

        if ( cell == null )
        {
            cell = new TableCell ( getActivityContext ( ) );
            cell.setStyle ( TableCell.CellStyle.Value1 );
            cell.setSelectionStyle ( TableCell.SelectionStyle.Blue );
            cell.setAccessoryType ( TableCell.AccessoryType.DisclosureIndicator );
        }

        // Clears any icon left on a reused cell; only a stat row with a stat sets one again.
        cell.setImage ( null );
        cell.setText ( rowModel.textAt ( sectionIndex, sectionRow ) );

        switch ( kid )
        {
        case StatKey:
            {
                // Stat rows exist only in the first section, so sectionRow equals the stat's
                // linear index in the grid.
                final StatsItemColor stat = getStatValue ( sectionRow );
                if ( stat != null )
                {
                    cell.setDetailText ( AppUtils.getMetricTitle ( stat.getStatsItemId ( ) ) );
                    cell.setImage ( statsSettings.renderGridIcon ( sectionRow ) );
                }
                break;
            }

        case TextSizeKey:
            cell.setDetailText ( textSizeOptions.getTextByKey ( statsSettings.getTextSize ( ).getValue ( ) ) );
            break;

        case PaneSizeKey:
            cell.setDetailText ( AppUtils.format ( "%d", statsSettings.getPaneSize ( ) ) );
            break;
        }

        return cell;
    }

    /**
     * Stat rows open another screen; text size and pane size are edited in dialogs whose callbacks
     * write to statsSettings.
     */
    @Override void onItemUpdated ( int sectionIndex, int sectionRow, TableCell cell )
    {
        final int kid = rowModel.findIdByPair ( sectionIndex, sectionRow );

        switch ( kid )
        {
        case TextSizeKey:
            {
                final ChoiceDialog2 dialog = new ChoiceDialog2 ( getActivityContext ( ) );
                dialog.setTitle ( AppUtils.localize ( "SettingsTextSize" ) );
                dialog.addItems ( textSizeOptions );
                dialog.setListener ( new ChoiceDialog2.ChoiceDialogListener ( )
                    {
                        @Override void onChoiceSelected ( int choiceValue )
                        {
                            statsSettings.setTextSize ( SizeCategory.fromValue ( choiceValue ) );
                            ItemRegistry.setInstance ( ItemRegistry.getInstance ( ), true );
                            ItemRegistry.notifyDidChange ( );
                            // buildRows runs again before the full reload, so the cell rows follow
                            // the grid computed with the new text size.
                            buildRows ( );
                            TableView.reloadData ( getListView ( ) );
                        }

                        @Override Integer getSelectedChoice ( )
                        {
                            return statsSettings.getTextSize ( ).getValue ( );
                        }
                    });

                dialog.show ( );
                break;
            }

        case PaneSizeKey:
            {
                final DistanceInputDialog dialog = new DistanceInputDialog ( getActivityContext ( ) );
                dialog.setTitle ( AppUtils.localize ( "PaneSize" ) );
                dialog.setLeftPlaces ( 2 );
                dialog.setRightPlaces ( 0 );
                dialog.setListener ( new DistanceInputDialog.ValueListener ( )
                    {
                        @Override void onShowing ( DistanceInputDialog dialog )
                        {
                            dialog.setIntValue ( statsSettings.getPaneSize ( ) );
                        }

                        @Override void onValueSet ( DistanceInputDialog dialog, boolean accepted )
                        {
                            // Cancel and an unchanged size do nothing, and zero or below only
                            // raises the alert, so a size of 3 stays 3 after entering 0.
                            if ( ! accepted )
                                return;
                            final int value = dialog.getIntValue ( );
                            if ( value == statsSettings.getPaneSize ( ) )
                                return;
                            if ( value <= 0 )
                            {
                                final AppAlertDialog alert = new AppAlertDialog ( getActivityContext ( ) );
                                alert.setTitle ( AppUtils.localize ( "PaneSize" ) );
                                alert.setMessage ( AppUtils.localize ( "StopwatchPaneSizeZeroMessage" ) );
                                alert.setPositiveLabel ( AppUtils.localize ( "OK" ) );
                                alert.show ( );
                            }
                            else
                            {
                                ItemRegistry.notifyWillChange ( );
                                statsSettings.setPaneSize ( value );
                                ItemRegistry.setInstance ( ItemRegistry.getInstance ( ), true );
                                ItemRegistry.notifyDidChange ( );
                                // Rows are not rebuilt after a size change; only this row is
                                // reloaded.
                                TableView.reloadRow ( getListView ( ), sectionIndex, sectionRow );
                            }
                        }
                    });

                dialog.show ( );
                break;
            }

        case StatKey:
            {
                // Passes the saved page and pane indices, plus the row as stat index, so the next
                // screen can find the same pane and cell.
                final StopwatchSettingsPaneStatsStatActivity.StatLaunchArgs launchArgs = new StopwatchSettingsPaneStatsStatActivity.StatLaunchArgs ( );
                launchArgs.setPageIndex ( pageIndex );
                launchArgs.setPaneIndex ( paneIndex );
                launchArgs.setStatIndex ( sectionRow );
                launchArgs.launch ( getActivityContext ( ) );
                break;
            }
        }
    }

    /**
     * Delegates to rowModel, which exists only after markStarted has run buildRows.
     */
    @Override int getItemCount ( )
    {
        return rowModel.sizeHint ( );
    }

    @Override int getItemType ( int section )
    {
        return rowModel.countInMarker ( section );
    }

    @Override int getSpanCount ( )
    {
        return rowModel.markerCount ( );
    }

    @Override int getPosition ( int section, int row )
    {
        // Returns the row's key, so stat rows give 0, text size 1 and pane size 2.
        return rowModel.findIdByPair ( section, row );
    }

    @Override String getItemSubtitle ( int section )
    {
        // Section values are the strings given to startValueMarker in buildRows, so the cast
        // holds.
        return ( String ) rowModel.markerValue ( section );
    }

    @Override void onContentReady ( )
    {
        super.onContentReady ( );
        getListView ( ).setStyle ( TableView.TableStyle.Grouped );

        // The keys are the SizeCategory integers that bindItem and the picker look up.
        textSizeOptions = SortedItemList.create ( );
        textSizeOptions.addText ( SizeCategory.Small.getValue ( ), AppUtils.localize ( "SettingsTextSmall" ) );
        textSizeOptions.addText ( SizeCategory.Medium.getValue ( ), AppUtils.localize ( "SettingsTextMedium" ) );
        textSizeOptions.addText ( SizeCategory.Large.getValue ( ), AppUtils.localize ( "SettingsTextLarge" ) );

        setTitle ( AppUtils.localize ( "SettingsStatistics" ) );
    }

    @Override void onBeforeCreate ( )
    {
        super.onBeforeCreate ( );

        // The indices are kept in fields because stat rows pass them on when launching the next
        // screen. The pane at paneIndex must be a StatisticsPane, or the cast throws
        // ClassCastException.
        final StopwatchSettingsPaneActivity.PaneArgs callArgs = new StatsPaneArgs ( getIntent ( ) );
        final ItemRegistry reg = ItemRegistry.getInstance ( );

        pageIndex = callArgs.getPageIndex ( );
        final StopwatchPage page = reg.getPages ( ).get ( pageIndex );

        paneIndex = callArgs.getPaneIndex ( );
        statsSettings = ( StatisticsPane ) page.getPanes ( ).get ( paneIndex );
    }

    // Row ids registered in the table model
    private static final int StatKey = 0;
    private static final int TextSizeKey = 1;
    private static final int PaneSizeKey = 2;

    /**
     * Launch arguments targeting this screen; the Intent form reads the page and pane indices back
     * on arrival.
     */
    static final class StatsPaneArgs extends StopwatchSettingsPaneActivity.PaneArgs
    {
        StatsPaneArgs ( )
        {
            super ( StopwatchSettingsPaneStatsActivity.class );
        }

        StatsPaneArgs ( Intent intent )
        {
            super ( intent );
        }
    }
}
