/*
 * Edits one kind of training target (heart rate, cycle cadence, step cadence, speed, pace or
 * power), either for a whole session or for one of its intervals, as chosen by the extras that
 * TargetIntent reads in onContentReady. markStarted builds an EventLog of rows: a first section
 * holds the two bound rows for the target type and a clear row, and each zone set that matches
 * gets its own section listing its zones. bindItem and the count methods read that log to draw the
 * table. onItemUpdated opens an input dialog, applies a zone, or clears the bounds. Every change
 * goes through paired getters and setters that use the interval when one is set and the session
 * otherwise, is then persisted, and the list is reloaded.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;

import java.util.ArrayList;

public final class TargetActivity extends AbstractListFragment
{
    /**
     * Interval being edited. It is null when the targets belong to the session itself, and every
     * getter and setter below checks that first.
     */
    private ActivityInterval    interval;
    /**
     * Row model rebuilt by addTargetRows. Entry ids are 0 clear, 1-2 heart rate min/max, 3-4 cycle
     * cadence, 5-6 step cadence, 7-8 speed slowest/fastest, 9-10 pace fastest/slowest, 11-12 power
     * min/max and 13 a zone. bindItem, onItemUpdated and getPosition all switch on these ids.
     */
    private EventLog            rows;
    /**
     * Loaded by id in onContentReady. It also supplies the distance unit and the activity type, so
     * it is dereferenced even when an interval is being edited.
     */
    private Activity2           session;
    /**
     * Metric this screen edits. It decides which rows and zone sets are listed and which pair of
     * getters and setters runs.
     */
    private SensorType          targetType;




    /**
     * Decides whether a zone set's metric fits the sensor type being edited; addTargetRows uses it
     * to filter zone sets.
     */
    private boolean matchesTargetType( MetricType2 valueType, SensorType sensorType )
    {
        boolean result = false;

        switch( sensorType )
        {
            case HeartRate: {
                if( valueType == MetricType2.HeartRate ) {
                    result = true;
                }

                break;
            }

            case CycleCadence: {
                if( valueType == MetricType2.CycleCadence ) {
                    result = true;
                }

                break;
            }

            case Speed: {
                // Speed and pace are not compared against one enum value; ActivityZoneSet
                // classifies the metric instead.
                if( ActivityZoneSet.isSpeedType( valueType ) ) {
                    result = true;
                }

                break;
            }

            case Pace: {
                if( ActivityZoneSet.isPaceType( valueType ) ) {
                    result = true;
                }

                break;
            }

            case Power: {
                if( valueType == MetricType2.Power ) {
                    result = true;
                }

                break;
            }

            case StepCadence: {
                if( valueType == MetricType2.StepCadence ) {
                    result = true;
                }

                break;
            }
        }

        // A sensor type with no case, such as None, leaves result false, so no zone sections
        // appear for it.
        return( result );
    }






    /**
     * Like each getter/setter pair below, this reads the same interval field that its setter
     * writes, or the session target when there is no interval. A value stored by setCadenceMaximum
     * therefore reads back unchanged from either place.
     */
    private int getCadenceMaximum()
    {
        int result;

        result = (interval != null) ? interval.getMaxHeartRate() : session.getCrankCadenceMaxTarget();
        return( result );
    }




    private int getCadenceMinimum()
    {
        int result;

        result = (interval != null) ? interval.getMinHeartRate() : session.getCrankCadenceMinTarget();
        return( result );
    }




    /**
     * Closes the screen only when it is shown modally; otherwise it stays open after a zone is
     * picked.
     */
    private void finishIfEmpty()
    {
        if( isModal() ) {
            finish();
        }
    }




    private int getHeartRateMaximum()
    {
        int result;

        result = (interval != null) ? interval.getEndIndex() : session.getHeartRateMaxTarget();
        return( result );
    }




    private int getHeartRateMinimum()
    {
        int result;

        result = (interval != null) ? interval.getStartHeartRate() : session.getHeartRateMinTarget();
        return( result );
    }




    /**
     * Fastest pace means the least time per distance, so at session level it maps to the pace
     * minimum target, and getPaceSlowest maps to the maximum.
     */
    private double getPaceFastest()
    {
        double result;

        result = (interval != null) ? interval.getCadence() : session.getPaceMinTarget();
        return( result );
    }




    private double getPaceSlowest()
    {
        double result;

        result = (interval != null) ? interval.getCadenceMax() : session.getPaceMaxTarget();
        return( result );
    }




    private int getPowerMaximum()
    {
        int result;

        result = (interval != null) ? interval.getStepCount() : session.getPowerMaxTarget();
        return( result );
    }




    private int getPowerMinimum()
    {
        int result;

        result = (interval != null) ? interval.getStartOffset() : session.getPowerMinTarget();
        return( result );
    }




    /**
     * Builds the row log from scratch each time it is called, so nothing from an earlier build
     * survives. It reads targetType and session, which onContentReady assigns, so it must not run
     * before that.
     */
    private void addTargetRows()
    {
        ArrayList<ActivityZoneSet>  workouts;

        rows = EventLog.create();
        // Opens the first section with marker id 0; getItemSubtitle returns no header for a
        // section with that id.
        rows.startKeyedMarker( 0 );

        switch( targetType )
        {
            case HeartRate: {
                rows.addEntry( 1, AppUtils.localize( "TargetMinimum" ) );
                rows.addEntry( 2, AppUtils.localize( "TargetMaximum" ) );
                break;
            }

            case CycleCadence: {
                rows.addEntry( 3, AppUtils.localize( "TargetMinimum" ) );
                rows.addEntry( 4, AppUtils.localize( "TargetMaximum" ) );
                break;
            }

            case Speed: {
                rows.addEntry( 7, AppUtils.localize( "TargetSlowest" ) );
                rows.addEntry( 8, AppUtils.localize( "TargetFastest" ) );
                break;
            }

            // Ids 10 then 9 keep the pace rows in slowest-first order, matching the speed rows
            // above.
            case Pace: {
                rows.addEntry( 10, AppUtils.localize( "TargetSlowest" ) );
                rows.addEntry( 9, AppUtils.localize( "TargetFastest" ) );
                break;
            }

            case Power: {
                rows.addEntry( 11, AppUtils.localize( "TargetMinimum" ) );
                rows.addEntry( 12, AppUtils.localize( "TargetMaximum" ) );
                break;
            }

            case StepCadence: {
                rows.addEntry( 5, AppUtils.localize( "TargetMinimum" ) );
                rows.addEntry( 6, AppUtils.localize( "TargetMaximum" ) );
                break;
            }
        }

        // The clear row closes the first section for every target type, so it is present even when
        // no case matched.
        rows.addEntry( 0, AppUtils.localize( "TargetClear" ) );
        workouts = ActivityZoneSet.getAll();

        // one section per matching workout, listing its zones
        for( int i = 0; i < workouts.size(); i ++ )
        {
            int         start;
            ActivityZoneSet     work;

            work = workouts.get( i );

            // A set is listed only if it has zones, measures the edited metric and supports the
            // session's activity type. With no matching sets, the table has the first section
            // only.
            if( (work.getZoneCount() > 0) && matchesTargetType( work.getType(), targetType ) && work.supports( session.getActivityType() ) ) {
                start = 0;

                for( int j = 0; j < work.getZoneCount(); j ++ )
                {
                    // start makes startValueMarker run once per zone set, just before its first
                    // zone. Each set therefore gets exactly one section, and its zones never join
                    // the previous section.
                    if( start == 0 ) {
                        start = 1;
                        rows.startValueMarker( work );
                    }

                    ActivityZone zone = work.getZone( j );
                    // Zones are added in index order and nothing else goes into the section, which
                    // lets bindItem and onItemUpdated treat item as the zone index.
                    rows.addEntry( 13, zone );
                }
            }
        }
    }




    /**
     * Writes only when Activity2 reports the session id as persisted; otherwise edits stay in
     * memory on the objects. Both the session and all its intervals are saved, so an interval edit
     * is stored as well.
     */
    private void applyTargetChanges()
    {
        if( Activity2.isPersistedId( session.getActivityId() ) ) {
            session.save();
            session.saveAllIntervals();
        }
    }




    /**
     * Writes the field that getCadenceMaximum reads. Like every setter here, it changes the
     * in-memory object only; applyTargetChanges is what persists.
     */
    private void setCadenceMaximum( int value )
    {
        if( interval != null ) {
            interval.setMaxHeartRate( value );
        }
        else {
            session.setCrankCadenceMaxTarget( value );
        }
    }




    private void setCadenceMinimum( int value )
    {
        if( interval != null ) {
            interval.setMinHeartRate( value );
        }
        else {
            session.setCrankCadenceMinTarget( value );
        }
    }




    private void setHeartRateMaximum( int value )
    {
        if( interval != null ) {
            interval.setEndIndex( value );
        }
        else {
            session.setHeartRateMaxTarget( value );
        }
    }




    private void setHeartRateMinimum( int value )
    {
        if( interval != null ) {
            interval.setStartHeartRate( value );
        }
        else {
            session.setHeartRateMinTarget( value );
        }
    }




    /**
     * At session level, fastest pace is stored as the pace minimum target, matching
     * getPaceFastest.
     */
    private void setPaceFastest( double value )
    {
        if( interval != null ) {
            interval.setCadence( value );
        }
        else {
            session.setPaceMinTarget( value );
        }
    }




    private void setPaceSlowest( double value )
    {
        if( interval != null ) {
            interval.setCadenceMax( value );
        }
        else {
            session.setPaceMaxTarget( value );
        }
    }




    private void setPowerMaximum( int value )
    {
        if( interval != null ) {
            interval.setStepCount( value );
        }
        else {
            session.setPowerMaxTarget( value );
        }
    }




    private void setPowerMinimum( int value )
    {
        if( interval != null ) {
            interval.setStartOffset( value );
        }
        else {
            session.setPowerMinTarget( value );
        }
    }




    /**
     * Fastest speed is the larger value, so at session level it goes to the speed maximum target.
     */
    private void setSpeedFastest( double value )
    {
        if( interval != null ) {
            interval.setPaceMax( value );
        }
        else {
            session.setSpeedMaxTarget( value );
        }
    }




    private void setSpeedSlowest( double value )
    {
        if( interval != null ) {
            interval.setPace( value );
        }
        else {
            session.setSpeedMinTarget( value );
        }
    }




    private void setStepCadenceMaximum( int value )
    {
        if( interval != null ) {
            interval.setLapDuration( value );
        }
        else {
            session.setStrideCadenceMaxTarget( value );
        }
    }




    private void setStepCadenceMinimum( int value )
    {
        if( interval != null ) {
            interval.setLapCount( value );
        }
        else {
            session.setStrideCadenceMinTarget( value );
        }
    }




    private double getSpeedFastest()
    {
        double result;

        result = (interval != null) ? interval.getPaceMax() : session.getSpeedMaxTarget();
        return( result );
    }




    private double getSpeedSlowest()
    {
        double result;

        result = (interval != null) ? interval.getPace() : session.getSpeedMinTarget();
        return( result );
    }




    private int getStepCadenceMaximum()
    {
        int result;

        result = (interval != null) ? interval.getLapDuration() : session.getStrideCadenceMaxTarget();
        return( result );
    }




    private int getStepCadenceMinimum()
    {
        int result;

        result = (interval != null) ? interval.getLapCount() : session.getStrideCadenceMinTarget();
        return( result );
    }




    /**
     * Calls super first, then rebuilds the rows and reloads the whole list, so the table never
     * draws from a missing or stale log.
     */
    @Override
    void markStarted()
    {
        super.markStarted();
        addTargetRows();
        TableView.reloadData( this.getListView() );
    }



    /**
     * Looks up the row id for the position and fills the cell: bound rows show the current target
     * as detail text, and zone rows show the zone's range with a checkmark when it matches.
     */
    @Override
    TableCell bindItem( int section, int item, TableCell cell )
    {
        int id;

        id = rows.findIdByPair( section, item );

        // Only new cells are styled here. The clear row gets the default style, and the others get
        // Value1 so there is room for detail text.
        if( cell == null ) {
            if( id == 0 ) {
                cell = new TableCell( this.getActivityContext() );
            }
            else {
                cell = new TableCell( this.getActivityContext() );
                cell.setStyle( TableCell.CellStyle.Value1 );
            }
        }

        // Every row but a zone row leads somewhere, so it shows a disclosure arrow; case 0 below
        // overrides this for the clear row.
        if( id != 13 ) {
            cell.setAccessoryType( TableCell.AccessoryType.DisclosureIndicator );
        }
        else {
            cell.setAccessoryType( TableCell.AccessoryType.None );
        }

        // Reset on every bind because the clear row centers its text, and a reused cell would
        // otherwise keep that centering.
        cell.setTextGravity( Gravity.START );

        switch( id )
        {
            // The clear row is a centered action with no detail and no arrow.
            case 0: {
                cell.setText( rows.textAt( section, item ) );
                cell.setTextGravity( Gravity.CENTER_HORIZONTAL );
                cell.setAccessoryType( TableCell.AccessoryType.None );
                break;
            }

            case 1: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatHeartRate( this.getHeartRateMinimum(), true ) );
                break;
            }

            case 2: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatHeartRate( this.getHeartRateMaximum(), true ) );
                break;
            }

            case 3: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatCadence( this.getCadenceMinimum(), true ) );
                break;
            }

            case 4: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatCadence( this.getCadenceMaximum(), true ) );
                break;
            }

            case 5: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatStepCadence( this.getStepCadenceMinimum(), true ) );
                break;
            }

            case 6: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatStepCadence( this.getStepCadenceMaximum(), true ) );
                break;
            }

            case 7: {
                cell.setText( rows.textAt( section, item ) );
                // Speeds are stored in one base form and shown in the session's distance unit.
                cell.setDetailText( AppUtils.formatSpeed( session.getDistanceUnit(), this.getSpeedSlowest(), true ) );
                break;
            }

            case 8: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatSpeed( session.getDistanceUnit(), this.getSpeedFastest(), true ) );
                break;
            }

            case 9: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatPace( session.getDistanceUnit(), this.getPaceFastest(), true ) );
                break;
            }

            case 10: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatPace( session.getDistanceUnit(), this.getPaceSlowest(), true ) );
                break;
            }

            case 11: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatPower( this.getPowerMinimum(), true ) );
                break;
            }

            case 12: {
                cell.setText( rows.textAt( section, item ) );
                cell.setDetailText( AppUtils.formatPower( this.getPowerMaximum(), true ) );
                break;
            }

            case 13: {
                ActivityZoneSet zoneStore;

                // The section's marker carries the zone set and the row carries the zone; with
                // either missing, only the text and accessory set above apply.
                zoneStore = (ActivityZoneSet) rows.markerValue( section );
                ActivityZone target = (ActivityZone) rows.valueAtPair( section, item );

                if( (zoneStore != null) && (target != null) ) {
                    double  maximum;
                    double  minimum;
                    String  name;
                    String  text;

                    // The zone's own store name is preferred; a blank one falls back to the set's
                    // name for that zone index.
                    name = target.getZoneStore().getName();

                    if( AppUtils.isBlank( name ) ) {
                        name = zoneStore.getZoneNameAt( item );
                    }

                    cell.setText( name );

                    // Bounds are read by index, relying on item equalling the zone's position in
                    // the set.
                    minimum = zoneStore.getLowerBoundAt( item );
                    maximum = zoneStore.getUpperBoundAt( item );

                    text = "";

                    switch( targetType )
                    {
                        case HeartRate: {
                            // The checkmark needs an exact match of both bounds. Int targets are
                            // widened to double for the comparison, so 150 matches a bound of
                            // 150.0 but not 149.6.
                            if( (this.getHeartRateMinimum() == minimum) && (this.getHeartRateMaximum() == maximum) ) {
                                cell.setAccessoryType( TableCell.AccessoryType.Checkmark );
                            }

                            // Bounds are rounded for display, so a lower bound of 149.6 shows as
                            // 150.
                            text = AppUtils.formatHeartRateRange( (int) Math.round( minimum ), (int) Math.round( maximum ), true );
                            break;
                        }

                        case CycleCadence: {
                            if( (this.getCadenceMinimum() == minimum) && (this.getCadenceMaximum() == maximum) ) {
                                cell.setAccessoryType( TableCell.AccessoryType.Checkmark );
                            }

                            text = AppUtils.formatCadenceRange( (int) Math.round( minimum ), (int) Math.round( maximum ), true );
                            break;
                        }

                        case Speed: {
                            if( (this.getSpeedSlowest() == minimum) && (this.getSpeedFastest() == maximum) ) {
                                cell.setAccessoryType( TableCell.AccessoryType.Checkmark );
                            }

                            text = AppUtils.formatSpeedRange( AppUtils.distanceMeasure, minimum, maximum, true );
                            break;
                        }

                        case Pace: {
                            // zone bounds are speeds; convert them to pace first
                            minimum = AppUtils.speedToPace( minimum );
                            maximum = AppUtils.speedToPace( maximum );

                            // After conversion, the upper speed bound gives the fastest pace and
                            // the lower bound the slowest, so they are compared crosswise.
                            if( (this.getPaceFastest() == maximum) && (this.getPaceSlowest() == minimum) ) {
                                cell.setAccessoryType( TableCell.AccessoryType.Checkmark );
                            }

                            text = AppUtils.formatPaceRange( AppUtils.distanceMeasure, minimum, maximum, true );
                            break;
                        }

                        case Power: {
                            if( (this.getPowerMinimum() == minimum) && (this.getPowerMaximum() == maximum) ) {
                                cell.setAccessoryType( TableCell.AccessoryType.Checkmark );
                            }

                            text = AppUtils.formatPowerRange( (int) Math.round( minimum ), (int) Math.round( maximum ), true );
                            break;
                        }

                        case StepCadence: {
                            if( (this.getStepCadenceMinimum() == minimum) && (this.getStepCadenceMaximum() == maximum) ) {
                                cell.setAccessoryType( TableCell.AccessoryType.Checkmark );
                            }

                            text = AppUtils.formatStepCadenceRange( (int) Math.round( minimum ), (int) Math.round( maximum ), true );
                            break;
                        }
                    }

                    // Zone rows get their detail text even when the target type matched no case;
                    // it is then empty.
                    cell.setDetailText( text );
                }

                break;
            }
        }

        return( cell );
    }




    /**
     * Handles a tap on a row according to its id: clear resets the pair to zero, bound rows open a
     * prefilled input dialog, and zone rows copy the zone's bounds into the target.
     */
    @Override
    void onItemUpdated( int section, int item, TableCell cell )
    {
        // final so that the anonymous dialog listeners below can capture it.
        final int   id;

        id = rows.findIdByPair( section, item );

        switch( id )
        {
            // Sets both bounds of the current target type to zero and collects their row ids so
            // only those rows are redrawn.
            case 0: {
                ArrayList<Integer>  ids;

                ids = new ArrayList<Integer>();

                switch( targetType )
                {
                    case HeartRate: {
                        ids.add( Integer.valueOf( 1 ) );
                        ids.add( Integer.valueOf( 2 ) );

                        this.setHeartRateMinimum( 0 );
                        this.setHeartRateMaximum( 0 );
                        break;
                    }

                    case CycleCadence: {
                        ids.add( Integer.valueOf( 3 ) );
                        ids.add( Integer.valueOf( 4 ) );

                        this.setCadenceMinimum( 0 );
                        this.setCadenceMaximum( 0 );
                        break;
                    }

                    case Speed: {
                        ids.add( Integer.valueOf( 7 ) );
                        ids.add( Integer.valueOf( 8 ) );

                        this.setSpeedSlowest( 0.0 );
                        this.setSpeedFastest( 0.0 );
                        break;
                    }

                    case Pace: {
                        ids.add( Integer.valueOf( 10 ) );
                        ids.add( Integer.valueOf( 9 ) );

                        this.setPaceFastest( 0.0 );
                        this.setPaceSlowest( 0.0 );
                        break;
                    }

                    case Power: {
                        ids.add( Integer.valueOf( 11 ) );
                        ids.add( Integer.valueOf( 12 ) );

                        this.setPowerMinimum( 0 );
                        this.setPowerMaximum( 0 );
                        break;
                    }

                    case StepCadence: {
                        ids.add( Integer.valueOf( 5 ) );
                        ids.add( Integer.valueOf( 6 ) );

                        this.setStepCadenceMinimum( 0 );
                        this.setStepCadenceMaximum( 0 );
                        break;
                    }
                }

                // Persists before redrawing so the reloaded rows show the stored values.
                this.applyTargetChanges();

                for( Integer thisId : ids )
                {
                    PackedPair  pair;

                    // positionById finds where a row sits; a null result is skipped, so ids not in
                    // the log cause no reload.
                    pair = rows.positionById( thisId.intValue() );

                    if( pair != null ) {
                        TableView.reloadRow( this.getListView(), pair.second(), pair.first() );
                    }
                }

                break;
            }

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            case 12: {
                int                 digits;
                DistanceInputDialog  dialog;

                // Power rows (ids 11, 12) allow four integer digits and the others three; all
                // allow no decimal places, matching the int targets.
                digits = (id == 11) || (id == 12) ? 4 : 3;
                dialog = new DistanceInputDialog( this.getActivityContext() );
                dialog.setTitle( rows.textAt( section, item ) );
                dialog.setLeftPlaces( digits );
                dialog.setRightPlaces( 0 );

                dialog.setListener( new DistanceInputDialog.ValueListener() {
                    @Override
                    void onValueSet( DistanceInputDialog dialog, boolean accepted )
                    {
                        // A cancelled dialog changes nothing and triggers no save or reload.
                        if( accepted == false ) {
                            return;
                        }

                        switch( id )
                        {
                            case 1: {
                                TargetActivity.this.setHeartRateMinimum( dialog.getIntValue() );

                                // Keeps min at or below max by raising max. With max 160, entering
                                // a min of 170 sets both to 170.
                                if( TargetActivity.this.getHeartRateMinimum() > TargetActivity.this.getHeartRateMaximum() ) {
                                    TargetActivity.this.setHeartRateMaximum( TargetActivity.this.getHeartRateMinimum() );
                                }

                                break;
                            }

                            case 2: {
                                TargetActivity.this.setHeartRateMaximum( dialog.getIntValue() );

                                // Editing max pushes min down instead: with min 120, entering a
                                // max of 100 sets both to 100.
                                if( TargetActivity.this.getHeartRateMinimum() > TargetActivity.this.getHeartRateMaximum() ) {
                                    TargetActivity.this.setHeartRateMinimum( TargetActivity.this.getHeartRateMaximum() );
                                }

                                break;
                            }

                            case 3: {
                                TargetActivity.this.setCadenceMinimum( dialog.getIntValue() );

                                if( TargetActivity.this.getCadenceMinimum() > TargetActivity.this.getCadenceMaximum() ) {
                                    TargetActivity.this.setCadenceMaximum( TargetActivity.this.getCadenceMinimum() );
                                }

                                break;
                            }

                            case 4: {
                                TargetActivity.this.setCadenceMaximum( dialog.getIntValue() );

                                if( TargetActivity.this.getCadenceMinimum() > TargetActivity.this.getCadenceMaximum() ) {
                                    TargetActivity.this.setCadenceMinimum( TargetActivity.this.getCadenceMaximum() );
                                }

                                break;
                            }

                            case 5: {
                                TargetActivity.this.setStepCadenceMinimum( dialog.getIntValue() );

                                if( TargetActivity.this.getStepCadenceMinimum() > TargetActivity.this.getStepCadenceMaximum() ) {
                                    TargetActivity.this.setStepCadenceMaximum( TargetActivity.this.getStepCadenceMinimum() );
                                }

                                break;
                            }

                            case 6: {
                                TargetActivity.this.setStepCadenceMaximum( dialog.getIntValue() );

                                if( TargetActivity.this.getStepCadenceMinimum() > TargetActivity.this.getStepCadenceMaximum() ) {
                                    TargetActivity.this.setStepCadenceMinimum( TargetActivity.this.getStepCadenceMaximum() );
                                }

                                break;
                            }

                            case 11: {
                                TargetActivity.this.setPowerMinimum( dialog.getIntValue() );

                                if( TargetActivity.this.getPowerMinimum() > TargetActivity.this.getPowerMaximum() ) {
                                    TargetActivity.this.setPowerMaximum( TargetActivity.this.getPowerMinimum() );
                                }

                                break;
                            }

                            case 12: {
                                TargetActivity.this.setPowerMaximum( dialog.getIntValue() );

                                if( TargetActivity.this.getPowerMinimum() > TargetActivity.this.getPowerMaximum() ) {
                                    TargetActivity.this.setPowerMinimum( TargetActivity.this.getPowerMaximum() );
                                }

                                break;
                            }
                        }

                        // Reloads the whole list, not just the edited row, so the partner bound
                        // and the zone checkmarks are refreshed too.
                        TargetActivity.this.applyTargetChanges();
                        TableView.reloadData( TargetActivity.this.getListView() );
                    }


                    // Prefills the dialog with the current value of the tapped row.
                    @Override
                    void onShowing( DistanceInputDialog dialog )
                    {
                        switch( id )
                        {
                            case 1: {
                                dialog.setIntValue( TargetActivity.this.getHeartRateMinimum() );
                                break;
                            }

                            case 2: {
                                dialog.setIntValue( TargetActivity.this.getHeartRateMaximum() );
                                break;
                            }

                            case 3: {
                                dialog.setIntValue( TargetActivity.this.getCadenceMinimum() );
                                break;
                            }

                            case 4: {
                                dialog.setIntValue( TargetActivity.this.getCadenceMaximum() );
                                break;
                            }

                            case 5: {
                                dialog.setIntValue( TargetActivity.this.getStepCadenceMinimum() );
                                break;
                            }

                            case 6: {
                                dialog.setIntValue( TargetActivity.this.getStepCadenceMaximum() );
                                break;
                            }

                            case 11: {
                                dialog.setIntValue( TargetActivity.this.getPowerMinimum() );
                                break;
                            }

                            case 12: {
                                dialog.setIntValue( TargetActivity.this.getPowerMaximum() );
                                break;
                            }
                        }
                    }
                } );

                dialog.show();
                break;
            }

            case 7:
            case 8: {
                DistanceInputDialog  dialog;

                dialog = new DistanceInputDialog( this.getActivityContext() );
                dialog.setTitle( rows.textAt( section, item ) );
                dialog.setLeftPlaces( 3 );
                // Speed is entered with up to three integer digits and two decimals.
                dialog.setRightPlaces( 2 );

                dialog.setListener( new DistanceInputDialog.ValueListener() {
                    @Override
                    void onValueSet( DistanceInputDialog dialog, boolean accepted )
                    {
                        double  scaleTo;

                        if( accepted == false ) {
                            return;
                        }

                        // The factor for one base unit converts entry back to stored form. If the
                        // factor were 2.0, entering 10.00 would store 5.0, and convertSpeed would
                        // show it as 10.00 again.
                        scaleTo = AppUtils.convertSpeed( TargetActivity.this.session.getDistanceUnit(), 1.0 );

                        switch( id )
                        {
                            case 7: {
                                TargetActivity.this.setSpeedSlowest( dialog.getValue2() / scaleTo );

                                // Same ordering rule as the int rows: slowest never ends above
                                // fastest.
                                if( TargetActivity.this.getSpeedSlowest() > TargetActivity.this.getSpeedFastest() ) {
                                    TargetActivity.this.setSpeedFastest( TargetActivity.this.getSpeedSlowest() );
                                }

                                break;
                            }

                            case 8: {
                                TargetActivity.this.setSpeedFastest( dialog.getValue2() / scaleTo );

                                if( TargetActivity.this.getSpeedSlowest() > TargetActivity.this.getSpeedFastest() ) {
                                    TargetActivity.this.setSpeedSlowest( TargetActivity.this.getSpeedFastest() );
                                }

                                break;
                            }
                        }

                        TargetActivity.this.applyTargetChanges();
                        TableView.reloadData( TargetActivity.this.getListView() );
                    }


                    @Override
                    void onShowing( DistanceInputDialog dialog )
                    {
                        switch( id )
                        {
                            case 7: {
                                // Shows the stored speed converted to the session's unit, which
                                // onValueSet divides back out.
                                dialog.setValue2( AppUtils.convertSpeed( TargetActivity.this.session.getDistanceUnit(), TargetActivity.this.getSpeedSlowest() ) );
                                break;
                            }

                            case 8: {
                                dialog.setValue2( AppUtils.convertSpeed( TargetActivity.this.session.getDistanceUnit(), TargetActivity.this.getSpeedFastest() ) );
                                break;
                            }
                        }
                    }
                } );

                dialog.show();
                break;
            }

            case 9:
            case 10: {
                DurationPickerDialog    dialog;

                dialog = new DurationPickerDialog( this.getActivityContext() );
                dialog.setTitle( rows.textAt( section, item ) );

                dialog.setListener( new DurationPickerDialog.DurationListener() {
                    @Override
                    void onValueSet( DurationPickerDialog dialog, boolean accepted )
                    {
                        // Only an accepted duration is applied, saved and redrawn.
                        if( accepted == true ) {
                            switch( id )
                            {
                                case 9: {
                                    double  scaleTo;
                                    double  value;

                                    value = dialog.getDuration();
                                    // Divides by the scale for one unit so the stored pace is in
                                    // base form; onShowing applies paceScale again to show it.
                                    scaleTo = AppUtils.paceScale( TargetActivity.this.session.getDistanceUnit(), 1.0 );
                                    TargetActivity.this.setPaceFastest( value / scaleTo );

                                    // Fastest pace must not exceed slowest, so a larger fastest
                                    // value raises slowest to match.
                                    if( TargetActivity.this.getPaceFastest() > TargetActivity.this.getPaceSlowest() ) {
                                        TargetActivity.this.setPaceSlowest( TargetActivity.this.getPaceFastest() );
                                    }

                                    break;
                                }

                                case 10: {
                                    double  scaleTo;
                                    double  value;

                                    value = dialog.getDuration();
                                    scaleTo = AppUtils.paceScale( TargetActivity.this.session.getDistanceUnit(), 1.0 );
                                    TargetActivity.this.setPaceSlowest( value / scaleTo );

                                    // Editing slowest below fastest pulls fastest down to it.
                                    if( TargetActivity.this.getPaceFastest() > TargetActivity.this.getPaceSlowest() ) {
                                        TargetActivity.this.setPaceFastest( TargetActivity.this.getPaceSlowest() );
                                    }

                                    break;
                                }
                            }

                            TargetActivity.this.applyTargetChanges();
                            TableView.reloadData( TargetActivity.this.getListView() );
                        }
                    }




                    @Override
                    void onShowing( DurationPickerDialog dialog )
                    {
                        switch( id )
                        {
                            case 9: {
                                // Presents the stored pace scaled to the session's distance unit.
                                dialog.setDuration( AppUtils.paceScale( TargetActivity.this.session.getDistanceUnit(), TargetActivity.this.getPaceFastest() ) );
                                break;
                            }

                            case 10: {
                                dialog.setDuration( AppUtils.paceScale( TargetActivity.this.session.getDistanceUnit(), TargetActivity.this.getPaceSlowest() ) );
                                break;
                            }
                        }
                    }
                } );

                dialog.show();
                break;
            }

            case 13: {
                ActivityZoneSet zoneStore;

                zoneStore = (ActivityZoneSet) rows.markerValue( section );

                if( zoneStore != null ) {
                    ActivityZone    target;

                    target = (ActivityZone) rows.valueAtPair( section, item );

                    if( target != null ) {
                        double  maximum;
                        double  minimum;

                        // The zone's own value is taken as the lower bound and its upper bound as
                        // the maximum.
                        minimum = zoneStore.getZoneValueOf( target );
                        maximum = zoneStore.getUpperBound( target );

                        switch( targetType )
                        {
                            case HeartRate: {
                                // Int targets take the bound cast to int, which truncates, so
                                // 149.6 becomes 149.
                                this.setHeartRateMinimum( (int) minimum );
                                this.setHeartRateMaximum( (int) maximum );
                                break;
                            }

                            case CycleCadence: {
                                this.setCadenceMinimum( (int) minimum );
                                this.setCadenceMaximum( (int) maximum );
                                break;
                            }

                            case Speed: {
                                this.setSpeedSlowest( minimum );
                                this.setSpeedFastest( maximum );
                                break;
                            }

                            case Pace: {
                                // As in bindItem, the upper speed bound becomes the fastest pace
                                // and the lower bound the slowest.
                                this.setPaceFastest( AppUtils.speedToPace( maximum ) );
                                this.setPaceSlowest( AppUtils.speedToPace( minimum ) );
                                break;
                            }

                            case Power: {
                                this.setPowerMinimum( (int) minimum );
                                this.setPowerMaximum( (int) maximum );
                                break;
                            }

                            case StepCadence: {
                                this.setStepCadenceMinimum( (int) minimum );
                                this.setStepCadenceMaximum( (int) maximum );
                                break;
                            }
                        }

                        this.applyTargetChanges();
                        TableView.reloadData( this.getListView() );
                    }

                    // Runs whenever the tapped row's section has a zone set, even if the zone
                    // itself was missing.
                    this.finishIfEmpty();
                }

                break;
            }
        }
    }




    /**
     * Total size of the row log as EventLog reports it.
     */
    @Override
    int getItemCount()
    {
        int result;

        result = rows.sizeHint();
        return( result );
    }




    /**
     * Returns the number of entries EventLog counts under the marker at the given index.
     */
    @Override
    int getItemType( int item )
    {
        int result;

        result = rows.countInMarker( item );
        return( result );
    }




    /**
     * One section per marker: the target section plus one section per listed zone set.
     */
    @Override
    int getSpanCount()
    {
        int result;

        result = rows.markerCount();
        return( result );
    }




    /**
     * Exposes the same row id that bindItem and onItemUpdated switch on.
     */
    @Override
    int getPosition( int section, int item )
    {
        int result;

        result = rows.findIdByPair( section, item );
        return( result );
    }




    /**
     * The first section (marker id 0) has no header. Zone sections are headed by their set's name,
     * and a missing set gives null.
     */
    @Override
    String getItemSubtitle( int section )
    {
        String  result;

        result = null;

        if( rows.markerIdAt( section ) != 0 ) {
            ActivityZoneSet zoneStore;

            zoneStore = (ActivityZoneSet) rows.markerValue( section );

            if( zoneStore != null ) {
                result = zoneStore.getName().getName();
            }
        }

        return( result );
    }





    /**
     * Calls super first, then reads the launch extras and picks the objects to edit; everything
     * else on the screen depends on targetType and session being set here.
     */
    @Override void onContentReady()
    {
        TargetIntent    extras;
        WorkoutStage    intervalType;

        super.onContentReady();
        this.getListView().setStyle( TableView.TableStyle.Grouped );

        extras = new TargetIntent( this.getIntent() );
        targetType = extras.getTargetType();
        // The session must exist for the id given, since every later step dereferences it.
        session = Activity2.getById( extras.getActivityId() );

        intervalType = extras.getIntervalGroup();

        // With an interval group, the index picks the interval from that group's list. Any other
        // group leaves interval null, so the session's targets are edited.
        if( intervalType != WorkoutStage.None ) {
            int             intervalIndex;

            intervalIndex = extras.getIntervalIndex();

            if( intervalType == WorkoutStage.WarmUp ) {
                interval = (ActivityInterval) session.getWarmUps().get( intervalIndex );
            }
            else if( intervalType == WorkoutStage.Workout ) {
                interval = (ActivityInterval) session.getIntervalsWorkouts().get( intervalIndex );
            }
            else if( intervalType == WorkoutStage.CoolDown ) {
                interval = (ActivityInterval) session.getCoolDowns().get( intervalIndex );
            }
        }

        this.setTitle( AppUtils.localize( "TargetTarget" ) );
    }




    /**
     * Typed access to this screen's launch extras under prefixed keys. Each put stores an enum's
     * int code, and the matching getter maps it back with fromCode or fromValue.
     */
    static final class TargetIntent extends MeterBaseActivity.ActivityIntentExtras
    {
        /**
         * Builds extras for launching TargetActivity; callers put the activity id and target type,
         * and optionally an interval group and index.
         */
        TargetIntent()
        {
            super( TargetActivity.class );
        }




        int getActivityId()
        {
            int result;

            // Defaults to 0 when no id was put.
            result = this.getIntent2().getIntExtra( this.prefixedKey( "activityID" ), 0 );
            return( result );
        }




        WorkoutStage getIntervalGroup()
        {
            WorkoutStage    result;
            int             value;

            // When absent, this falls back to None, so the session-level targets are edited.
            value = this.getIntent2().getIntExtra( this.prefixedKey( "intervalGroupID" ), WorkoutStage.None.getCode() );
            result = WorkoutStage.fromCode( value );

            return( result );
        }




        int getIntervalIndex()
        {
            int result;

            // Defaults to -1 when absent; the index is only read when a group other than None was
            // put.
            result = this.getIntent2().getIntExtra( this.prefixedKey( "intervalIndex" ), (-1) );
            return( result );
        }




        SensorType getTargetType()
        {
            SensorType  result;
            int         value;

            // When absent, this falls back to SensorType.None, which lists no bound rows and no
            // zone sets.
            value = this.getIntent2().getIntExtra( this.prefixedKey( "targetTypeID" ), SensorType.None.getValue() );
            result = SensorType.fromValue( value );

            return( result );
        }




        void putActivityId( int value )
        {
            this.getIntent2().putExtra( this.prefixedKey( "activityID" ), value );
        }




        void putIntervalGroup( WorkoutStage value )
        {
            this.getIntent2().putExtra( this.prefixedKey( "intervalGroupID" ), value.getCode() );
        }




        void putIntervalIndex( int value )
        {
            this.getIntent2().putExtra( this.prefixedKey( "intervalIndex" ), value );
        }




        void putTargetType( SensorType value )
        {
            this.getIntent2().putExtra( this.prefixedKey( "targetTypeID" ), value.getValue() );
        }




        /**
         * Wraps an incoming intent so the getters above can read what the launcher put.
         */
        TargetIntent( Intent inputIntent )
        {
            super( inputIntent );
        }
    }
}
