/*
 * Edits one map pane of a stopwatch page: its tracking mode, map type and pane size.
 * onBeforeCreate reads the page and pane indices from the launching intent, looks up the pane in
 * the shared ItemRegistry, and registers three keyed rows. onContentReady builds the choice lists
 * for the two pickers. bindItem shows each row's current value as detail text. onItemUpdated opens
 * a picker or number dialog whose callback writes the new value into the pane object held by the
 * registry, announces the change through ItemRegistry and reloads the table.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class StopwatchSettingsPaneMapActivity extends AbstractListFragment
{
    private MapPane paneSettings;
    private EventLog rowModel;
    private SortedItemList mapTypeOptions;
    private SortedItemList trackOptions;

    /**
     * Reloads every row whenever the screen is marked started, so values changed while it was not
     * showing are read from the pane again.
     */
    @Override void markStarted ( )
    {
        super.markStarted ( );
        TableView.reloadData ( getListView ( ) );
    }

    /**
     * Rows are identified by their key in rowModel, not by position, and the key picks which pane
     * value becomes the detail text. This relies on paneSettings and rowModel from onBeforeCreate
     * and on the option lists from onContentReady.
     */
    @Override TableCell bindItem ( int sectionIndex, int sectionRow, TableCell cellInstance )
    {
        final int kid = rowModel.findIdByPair ( sectionIndex, sectionRow );
        TableCell cell = cellInstance;

        // Only a freshly made cell gets its style, selection and disclosure accessory; a reused
        // cell keeps them, and only its texts are rewritten below.
        if ( cell == null )
        {
            cell = new TableCell ( getActivityContext ( ) );
            cell.setStyle ( TableCell.CellStyle.Value1 );
            cell.setSelectionStyle ( TableCell.SelectionStyle.Blue );
            cell.setAccessoryType ( TableCell.AccessoryType.DisclosureIndicator );
        }

        cell.setText ( rowModel.textAt ( sectionIndex, sectionRow ) );

        switch ( kid )
        {
        case TrackModeKey:
            // The stored enum is turned into its integer and looked up in the same list the picker
            // shows, so the label matches the dialog's wording.
            cell.setDetailText ( trackOptions.getTextByKey ( paneSettings.getTrackMode ( ).getValue ( ) ) );
            break;

        case MapTypeKey:
            cell.setDetailText ( mapTypeOptions.getTextByKey ( paneSettings.getMapType ( ).getValue ( ) ) );
            break;

        case PaneSizeKey:
            // The size is shown as a plain integer, so a size of 4 gives "4".
            cell.setDetailText ( AppUtils.format ( "%d", paneSettings.getPaneSize ( ) ) );
            break;
        }

        return cell;
    }

    /**
     * Runs when a row is chosen; each branch only opens a dialog, and the actual change happens in
     * that dialog's callback.
     */
    @Override void onItemUpdated ( int sectionIndex, int sectionRow, TableCell cell )
    {
        final int kid = rowModel.findIdByPair ( sectionIndex, sectionRow );

        switch ( kid )
        {
        case TrackModeKey:
            {
                final ChoiceDialog2 dialog = new ChoiceDialog2 ( getActivityContext ( ) );
                dialog.setTitle ( AppUtils.localize ( "SettingsTrack" ) );
                dialog.addItems ( trackOptions );
                // getSelectedChoice lets the dialog mark the current mode, and onChoiceSelected
                // converts the picked integer back with TrackingMode2.fromValue.
                dialog.setListener ( new ChoiceDialog2.ChoiceDialogListener ( )
                    {
                        @Override void onChoiceSelected ( int choiceValue )
                        {
                            paneSettings.setTrackMode ( TrackingMode2.fromValue ( choiceValue ) );
                            // After the pane is changed, the registry is set to its own current
                            // instance with the flag true and listeners are told. Only then is the
                            // table reloaded, so the new label is read back from the pane.
                            ItemRegistry.setInstance ( ItemRegistry.getInstance ( ), true );
                            ItemRegistry.notifyDidChange ( );
                            TableView.reloadData ( getListView ( ) );
                        }

                        @Override Integer getSelectedChoice ( )
                        {
                            return paneSettings.getTrackMode ( ).getValue ( );
                        }
                    });

                dialog.show ( );
                break;
            }

        case MapTypeKey:
            {
                final ChoiceDialog2 dialog = new ChoiceDialog2 ( getActivityContext ( ) );
                dialog.setTitle ( AppUtils.localize ( "SAEType" ) );
                dialog.addItems ( mapTypeOptions );
                dialog.setListener ( new ChoiceDialog2.ChoiceDialogListener ( )
                    {
                        @Override void onChoiceSelected ( int choiceValue )
                        {
                            // Here the write is bracketed by notifyWillChange before it and
                            // notifyDidChange after it.
                            ItemRegistry.notifyWillChange ( );
                            paneSettings.setMapType ( MapType.fromValue ( choiceValue ) );
                            ItemRegistry.setInstance ( ItemRegistry.getInstance ( ), true );
                            ItemRegistry.notifyDidChange ( );
                            TableView.reloadData ( getListView ( ) );
                        }

                        @Override Integer getSelectedChoice ( )
                        {
                            return paneSettings.getMapType ( ).getValue ( );
                        }
                    });

                dialog.show ( );
                break;
            }

        case PaneSizeKey:
            {
                final DistanceInputDialog dialog = new DistanceInputDialog ( getActivityContext ( ) );
                dialog.setTitle ( AppUtils.localize ( "PaneSize" ) );
                // Two places before the point and none after, so the dialog takes a whole number.
                dialog.setLeftPlaces ( 2 );
                dialog.setRightPlaces ( 0 );
                dialog.setListener ( new DistanceInputDialog.ValueListener ( )
                    {
                        @Override void onShowing ( DistanceInputDialog dialog )
                        {
                            // Preloads the dialog with the pane's current size each time it is
                            // shown.
                            dialog.setIntValue ( paneSettings.getPaneSize ( ) );
                        }

                        // Cancel and an unchanged value both leave the pane alone. With a current
                        // size of 3, entering 3 returns early, entering 0 shows the alert and
                        // keeps 3, and entering 5 stores 5.
                        @Override void onValueSet ( DistanceInputDialog dialog, boolean accepted )
                        {
                            if ( ! accepted )
                                return;
                            final int value = dialog.getIntValue ( );
                            if ( value == paneSettings.getPaneSize ( ) )
                                return;
                            // Zero or negative sizes are refused with an alert and never written
                            // to the pane.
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
                                paneSettings.setPaneSize ( value );
                                ItemRegistry.setInstance ( ItemRegistry.getInstance ( ), true );
                                ItemRegistry.notifyDidChange ( );
                                // Only the size row shows this value, so just that row is reloaded
                                // rather than the whole table.
                                TableView.reloadRow ( getListView ( ), sectionIndex, sectionRow );
                            }
                        }
                    });

                dialog.show ( );
                break;
            }
        }
    }

    /**
     * Returns how many rows rowModel holds in the given section.
     */
    @Override int getItemType ( int section )
    {
        return rowModel.countInMarker ( section );
    }

    @Override int getSpanCount ( )
    {
        // The section count comes from rowModel's markers; onBeforeCreate adds its entries without
        // starting one.
        return rowModel.markerCount ( );
    }

    @Override void onContentReady ( )
    {
        super.onContentReady ( );
        getListView ( ).setStyle ( TableView.TableStyle.Grouped );

        // Heading is added only when FeatureGate reports MapHeading available, so the list has two
        // or three entries.
        trackOptions = SortedItemList.create ( );
        trackOptions.addText ( TrackingMode2.TrackRoute.getValue ( ), AppUtils.localize ( "Route" ) );
        trackOptions.addText ( TrackingMode2.TrackLocation.getValue ( ), AppUtils.localize ( "Location" ) );
        if ( FeatureGate.isAvailable ( Feature.MapHeading ) )
            trackOptions.addText ( TrackingMode2.TrackHeading.getValue ( ), AppUtils.localize ( "Heading" ) );

        mapTypeOptions = SortedItemList.create ( );
        mapTypeOptions.addText ( MapType.Standard.getValue ( ), AppUtils.localize ( "MapTypeStandard" ) );
        mapTypeOptions.addText ( MapType.Satellite.getValue ( ), AppUtils.localize ( "MapTypeSatellite" ) );
        mapTypeOptions.addText ( MapType.Hybrid.getValue ( ), AppUtils.localize ( "MapTypeHybrid" ) );
        // Terrain is offered only when the map vendor is Google, giving three or four map types.
        if ( MapView.getVendor() == MapProvider.Google )
            mapTypeOptions.addText ( MapType.Terrain.getValue ( ), AppUtils.localize ( "MapTypeTerrain" ) );

        setTitle ( AppUtils.localize ( "TabMap" ) );
    }

    @Override void onBeforeCreate ( )
    {
        super.onBeforeCreate ( );

        // The intent must name an existing page and a pane in it that is a MapPane; otherwise the
        // cast throws ClassCastException.
        final StopwatchSettingsPaneActivity.PaneArgs callArgs = new MapPaneArgs ( getIntent ( ) );
        final StopwatchPage page = ItemRegistry.getInstance ( ).getPages ( ).get ( callArgs.getPageIndex ( ) );
        paneSettings = ( MapPane ) page.getPanes ( ).get ( callArgs.getPaneIndex ( ) );

        // Rows are registered in display order under the keys that bindItem and onItemUpdated
        // switch on.
        rowModel = EventLog.create ( );
        rowModel.addEntry ( TrackModeKey, AppUtils.localize ( "SettingsTrack" ) );
        rowModel.addEntry ( MapTypeKey, AppUtils.localize ( "SAEType" ) );
        rowModel.addEntry ( PaneSizeKey, AppUtils.localize ( "PaneSize" ) );
    }

    /**
     * Returns a fixed 1, and getPosition a fixed 0, independent of the keyed rows in rowModel.
     */
    @Override int getItemCount ( )
    {
        return 1;
    }

    @Override int getPosition ( int section, int row )
    {
        return 0;
    }

    // Row ids registered in the table model
    private final static int TrackModeKey = 0;
    private final static int MapTypeKey = 1;
    private final static int PaneSizeKey = 2;

    /**
     * Launch arguments for this screen: the no-argument form names this activity as the target,
     * and the Intent form reads back the values that getPageIndex and getPaneIndex return.
     */
    static final class MapPaneArgs extends StopwatchSettingsPaneActivity.PaneArgs
    {
        MapPaneArgs ( )
        {
            super ( StopwatchSettingsPaneMapActivity.class );
        }

        MapPaneArgs ( Intent intent )
        {
            super ( intent );
        }
    }
}
