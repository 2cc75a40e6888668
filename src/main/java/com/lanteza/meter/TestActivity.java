/*
 * Shows a bare screen titled "Test" that, when FriendsManager returns any runs, displays the first
 * run in an ActivityRowView2 stretched to full width. TestIntent launches it.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class TestActivity extends MeterBaseActivity
{
    @Override View createContentView()
    {
        LinearLayout    layout;

        layout = new LinearLayout( this.getActivityContext() );
        layout.setOrientation( LinearLayout.VERTICAL );

        ArrayList<ServerRun>    runs;

        runs = FriendsManager.getRuns();

        // With no runs, the screen shows an empty vertical layout.
        if( AppUtils.isNotEmpty( runs ) ) {
            LinearLayout.LayoutParams   layoutParams;
            ActivityRowView2            row;
            ServerRun                   run;

            run = runs.get( 0 );
            layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

            row = new ActivityRowView2( this.getActivityContext() );
            row.bind( run, true );
            layout.addView( row, layoutParams );
        }

        return( layout );
    }

    @Override void onContentReady()
    {
        super.onContentReady();
        this.setTitle( "Test" );
    }




    /**
     * Launch extras for this screen; it defines no keys of its own.
     */
    static final class TestIntent extends MeterBaseActivity.ActivityIntentExtras
    {
        TestIntent()
        {
            super( TestActivity.class );
        }
    }
}
