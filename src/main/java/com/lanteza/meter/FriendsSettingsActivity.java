/*
 * Shows and drives a grouped settings table for friend features: the signed-in account, sign-out,
 * live-sharing and comment toggles, invitations, statistics presets, and a weather toggle. Each
 * refresh builds a new EventLog row model in buildSettingsRows. bindItem, onItemUpdated and the
 * count and title overrides all read that model, turning a section and row pair into a numeric id
 * with findIdByPair and switching on it. Taps open dialogs or launch other screens, and the three
 * statistics editors report back through onActivityResult under the same ids. onContentReady sets
 * the weather gate and subscribes one observer to two notifications that both trigger a refresh;
 * onDestroy unsubscribes it and resets any pending FriendsRequest.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;

import java.util.ArrayList;

public final class FriendsSettingsActivity extends AbstractListFragment {	
    /**
     * One observer object subscribed under two notification keys in onContentReady; it is kept so
     * onDestroy can hand it to unsubscribeAll.
     */
    private ValueSink notificationObserver;
	/**
	 * Set when the user picks a sign-out choice. The next SignOutNotification shows the
	 * confirmation alert only while this is true and then clears it, so a sign-out that starts
	 * elsewhere just refreshes the table.
	 */
	private boolean signingOut;
    /**
     * The current row model. Each refresh replaces it, onDestroy sets it to null, and every table
     * callback dereferences it, so those callbacks rely on markStarted having built it first.
     */
    private EventLog settingsTable;
    /**
     * The latest revoke-invitations request. A new confirmation resets the previous one before
     * replacing it, and onDestroy resets it too.
     */
    private FriendsRequest friendsRequest;
    /**
     * Read once in onContentReady from the feature gate. While false, the weather toggle is drawn
     * unchecked and a tap on it opens the upgrade screen instead of changing the setting.
     */
    private boolean weatherEnabled;
    
    /**
     * Metrics offered by the Summary statistics editor (id 8). The array is passed through
     * MetricType4.validOf before AppUtils.toArrayList wraps the result, and a new list is built on
     * every call.
     */
    private ArrayList<MetricType4> summaryStatItems() {
    	MetricType4[] items = {
            MetricType4.Comments,
            MetricType4.RunTime,
            MetricType4.Distance, 
    		MetricType4.Calories, 
    		MetricType4.Ascent, 
    		MetricType4.AverageSpeedPace,
            MetricType4.AverageHeartRate,
            MetricType4.AverageCycleCadence,
    		MetricType4.Steps,
    		MetricType4.AverageStepCadence, 
    		MetricType4.AveragePower,
     		MetricType4.Temperature,
    		MetricType4.Humidity,
    		MetricType4.PowerOutput

    	};
    	return AppUtils.toArrayList(MetricType4.validOf(items)); 
    }

    /**
     * The candidate list for both the Workout (id 9) and Detail (id 10) editors, so editing this
     * array changes what both of them offer.
     */
    private ArrayList<MetricType4> workoutStatItems() {
    	
    	MetricType4[] items = {
    		MetricType4.RunTime,
    		MetricType4.Distance,
    		MetricType4.RemainingDistance,
    		MetricType4.SpeedPace,
    		MetricType4.AverageSpeedPace,
    		MetricType4.FromAnyBMWTime,
    		MetricType4.FromAnyBMWDistance,
    		MetricType4.Calories,
    		MetricType4.Elevation,

    		MetricType4.StoppedTime,
    		MetricType4.Ascent,
    		MetricType4.Descent,
    		MetricType4.RemainingTime,
    		MetricType4.FastestSpeedPace,
    		MetricType4.TrailingSplitAverageSpeedPace,
    		MetricType4.Grade,
    		MetricType4.Speed,
    		MetricType4.Pace,
    		MetricType4.AverageSpeed,
    		MetricType4.AveragePace,
    		MetricType4.FastestSpeed,
    		MetricType4.FastestPace,
    		MetricType4.TrailingSplitAverageSpeed,
    		MetricType4.TrailingSplitAveragePace,
    		MetricType4.Direction,
    		MetricType4.TotalTime,
    		MetricType4.ArrivalTime,

    		MetricType4.HeartRate,
    		MetricType4.AverageHeartRate,
    		MetricType4.MaximumHeartRate,

    		MetricType4.CycleCadence,
    		MetricType4.AverageCycleCadence,
    		MetricType4.MaximumCycleCadence,

    		// Workout splits
    		MetricType4.CurrentSplitRunTime,
    		MetricType4.CurrentSplitStoppedTime,
    		MetricType4.CurrentSplitDistance,
    		MetricType4.CurrentSplitAverageSpeed,
    		MetricType4.CurrentSplitAveragePace,
    		MetricType4.CurrentSplitAverageSpeedPace,
    		MetricType4.CurrentSplitFastestSpeed,
    		MetricType4.CurrentSplitFastestPace,
    		MetricType4.CurrentSplitFastestSpeedPace,
    		MetricType4.CurrentSplitAscent,
    		MetricType4.CurrentSplitDescent,
    		MetricType4.CurrentSplitCalories,

    		// Workout split heart rate & cadence
    		MetricType4.CurrentSplitAverageHeartRate,
    		MetricType4.CurrentSplitMaximumHeartRate,
    		MetricType4.CurrentSplitAverageCycleCadence,
    		MetricType4.CurrentSplitMaximumCycleCadence,

    		// Current interval metrics
    		MetricType4.CurrentIntervalRunTime,
    		MetricType4.CurrentIntervalStoppedTime,
    		MetricType4.CurrentIntervalDistance,
    		MetricType4.CurrentIntervalAverageSpeed,
    		MetricType4.CurrentIntervalAveragePace,
    		MetricType4.CurrentIntervalAverageSpeedPace,
    		MetricType4.CurrentIntervalFastestSpeed,
    		MetricType4.CurrentIntervalFastestPace,
    		MetricType4.CurrentIntervalFastestSpeedPace,
    		MetricType4.CurrentIntervalAscent,
    		MetricType4.CurrentIntervalDescent,
    		MetricType4.CurrentIntervalCalories,
    		MetricType4.CurrentIntervalAverageHeartRate,
    		MetricType4.CurrentIntervalMaximumHeartRate,
    		MetricType4.CurrentIntervalAverageCycleCadence,
    		MetricType4.CurrentIntervalMaximumCycleCadence,
    		MetricType4.CurrentIntervalName,
    		MetricType4.CurrentIntervalNumber,
    		MetricType4.CurrentIntervalRepetition,

    		// Current split still remaining
    		MetricType4.CurrentSplitRemainingDistance,
    		MetricType4.CurrentSplitRemainingTime,
    		MetricType4.CurrentIntervalRemainingDistance,
    		MetricType4.CurrentIntervalRemainingTime,

    		// Previous split
    		MetricType4.PreviousSplitRunTime,
    		MetricType4.PreviousSplitStoppedTime,
    		MetricType4.PreviousSplitDistance,
    		MetricType4.PreviousSplitAverageSpeed,
    		MetricType4.PreviousSplitAveragePace,
    		MetricType4.PreviousSplitAverageSpeedPace,
    		MetricType4.PreviousSplitFastestSpeed,
    		MetricType4.PreviousSplitFastestPace,
    		MetricType4.PreviousSplitFastestSpeedPace,
    		MetricType4.PreviousSplitAscent,
    		MetricType4.PreviousSplitDescent,
    		MetricType4.PreviousSplitCalories,

    		// Previous split heart rate & cadence
    		MetricType4.PreviousSplitAverageHeartRate,
    		MetricType4.PreviousSplitMaximumHeartRate,
    		MetricType4.PreviousSplitAverageCycleCadence,
    		MetricType4.PreviousSplitMaximumCycleCadence,

    		// Previous interval
    		MetricType4.PreviousIntervalRunTime,
    		MetricType4.PreviousIntervalStoppedTime,
    		MetricType4.PreviousIntervalDistance,
    		MetricType4.PreviousIntervalAverageSpeed,
    		MetricType4.PreviousIntervalAveragePace,
    		MetricType4.PreviousIntervalAverageSpeedPace,
    		MetricType4.PreviousIntervalFastestSpeed,
    		MetricType4.PreviousIntervalFastestPace,
    		MetricType4.PreviousIntervalFastestSpeedPace,
    		MetricType4.PreviousIntervalAscent,
    		MetricType4.PreviousIntervalDescent,
    		MetricType4.PreviousIntervalCalories,
    		MetricType4.PreviousIntervalAverageHeartRate,
    		MetricType4.PreviousIntervalMaximumHeartRate,
    		MetricType4.PreviousIntervalAverageCycleCadence,
    		MetricType4.PreviousIntervalMaximumCycleCadence,
    		MetricType4.PreviousIntervalName,
    		MetricType4.PreviousIntervalNumber,

    		// Trailing split
    		MetricType4.TrailingSplitRunTime,
    		MetricType4.TrailingSplitStoppedTime,
    		MetricType4.TrailingSplitDistance,
    		MetricType4.TrailingSplitFastestSpeed,
    		MetricType4.TrailingSplitFastestPace,
    		MetricType4.TrailingSplitFastestSpeedPace,
    		MetricType4.TrailingSplitAscent,
    		MetricType4.TrailingSplitDescent,
    		MetricType4.TrailingSplitCalories,

    		// Trailing split heart rate & cadence
    		MetricType4.TrailingSplitAverageHeartRate,
    		MetricType4.TrailingSplitMaximumHeartRate,
    		MetricType4.TrailingSplitAverageCycleCadence,
    		MetricType4.TrailingSplitMaximumCycleCadence,	

    		// Device Odometers
    		MetricType4.OdometerAll,
    		MetricType4.OdometerThisYear,
    		MetricType4.OdometerThisMonth,
    		MetricType4.OdometerThisWeek,
    		MetricType4.OdometerToday,

    		MetricType4.ActivityOdometerAll,
    		MetricType4.ActivityOdometerThisYear,
    		MetricType4.ActivityOdometerThisMonth,
    		MetricType4.ActivityOdometerThisWeek,
    		MetricType4.ActivityOdometerToday,
    		MetricType4.RouteOdometerAll,
    		MetricType4.RouteOdometerThisYear,
    		MetricType4.RouteOdometerThisMonth,
    		MetricType4.RouteOdometerThisWeek,
    		MetricType4.RouteOdometerToday,

    		MetricType4.OdometerLastYear,
    		MetricType4.OdometerLastMonth,
    		MetricType4.OdometerLastWeek,
    		MetricType4.OdometerYesterday,

    		MetricType4.ActivityOdometerLastYear,
    		MetricType4.ActivityOdometerLastMonth,
    		MetricType4.ActivityOdometerLastWeek,
    		MetricType4.ActivityOdometerYesterday,
    		MetricType4.RouteOdometerLastYear,
    		MetricType4.RouteOdometerLastMonth,
    		MetricType4.RouteOdometerLastWeek,
    		MetricType4.RouteOdometerYesterday,

    		MetricType4.Bike,
    		MetricType4.Shoes,

    		// Power
    		MetricType4.Power,
    		MetricType4.AveragePower,
    		MetricType4.MaximumPower,
    		// Current split power
    		MetricType4.CurrentSplitAveragePower,
    		MetricType4.CurrentSplitMaximumPower,
    		// Current interval power
    		MetricType4.CurrentIntervalAveragePower,
    		MetricType4.CurrentIntervalMaximumPower,
    		// Previous split power
    		MetricType4.PreviousSplitAveragePower,
    		MetricType4.PreviousSplitMaximumPower,
    		// Previous interval power
    		MetricType4.PreviousIntervalAveragePower,
    		MetricType4.PreviousIntervalMaximumPower,
    		// Trailing split power
    		MetricType4.TrailingSplitAveragePower,
    		MetricType4.TrailingSplitMaximumPower,

    		// Advanced power
    		MetricType4.AdjustedPower,
    		MetricType4.PowerVariability,
    		MetricType4.PowerIntensity,
    		MetricType4.PowerScore,
    		// Peak power
    		MetricType4.PeakPower20Sec,
    		MetricType4.PeakPower1Min,
    		MetricType4.PeakPower5Min,
    		MetricType4.PeakPower10Min,
    		MetricType4.PeakPower20Min,
    		MetricType4.PeakPower1Hr,
    		// Maximum Avg power
    		MetricType4.AveragePower3Sec,
    		MetricType4.AveragePower20Sec,
    		MetricType4.AveragePower1Min,
    		MetricType4.AveragePower5Min,
    		MetricType4.AveragePower10Min,
    		MetricType4.AveragePower20Min,
    		MetricType4.AveragePower1Hr,

    		// Current split advanced power
    		MetricType4.CurrentSplitAdjustedPower,
    		MetricType4.CurrentSplitPowerVariability,
    		MetricType4.CurrentSplitPowerIntensity,
    		MetricType4.CurrentSplitPowerScore,

    		// Previous split advanced power
    		MetricType4.PreviousSplitAdjustedPower,
    		MetricType4.PreviousSplitPowerVariability,
    		MetricType4.PreviousSplitPowerIntensity,
    		MetricType4.PreviousSplitPowerScore,

    		// Trailing split advanced power
    		MetricType4.TrailingSplitAdjustedPower,
    		MetricType4.TrailingSplitPowerVariability,
    		MetricType4.TrailingSplitPowerIntensity,
    		MetricType4.TrailingSplitPowerScore,

    		// Current interval advanced power
    		MetricType4.CurrentIntervalAdjustedPower,
    		MetricType4.CurrentIntervalPowerVariability,
    		MetricType4.CurrentIntervalPowerIntensity,
    		MetricType4.CurrentIntervalPowerScore,

    		// Previous interval advanced power
    		MetricType4.PreviousIntervalAdjustedPower,
    		MetricType4.PreviousIntervalPowerVariability,
    		MetricType4.PreviousIntervalPowerIntensity,
    		MetricType4.PreviousIntervalPowerScore,			

    		// Steps
    		MetricType4.Steps,
    		MetricType4.StepCadence,
    		MetricType4.AverageStepCadence,
    		MetricType4.MaximumStepCadence,
    		// Current split steps
    		MetricType4.CurrentSplitSteps,
    		MetricType4.CurrentSplitAverageStepCadence,
    		MetricType4.CurrentSplitMaximumStepCadence,
    		// Previous split steps
    		MetricType4.PreviousSplitSteps,
    		MetricType4.PreviousSplitAverageStepCadence,
    		MetricType4.PreviousSplitMaximumStepCadence,
    		// Trailing split steps
    		MetricType4.TrailingSplitSteps,
    		MetricType4.TrailingSplitAverageStepCadence,
    		MetricType4.TrailingSplitMaximumStepCadence,
    		// Current interval steps
    		MetricType4.CurrentIntervalSteps,
    		MetricType4.CurrentIntervalAverageStepCadence,
    		MetricType4.CurrentIntervalMaximumStepCadence,
    		// Previous interval steps
    		MetricType4.PreviousIntervalSteps,
    		MetricType4.PreviousIntervalAverageStepCadence,
    		MetricType4.PreviousIntervalMaximumStepCadence,

    		// Balance
    		MetricType4.PowerBalance,
    		MetricType4.AveragePowerBalance,
    		// Current split power
    		MetricType4.CurrentSplitAveragePowerBalance,
    		// Previous split power
    		MetricType4.PreviousSplitAveragePowerBalance,
    		// Trailing split power
    		MetricType4.TrailingSplitAveragePowerBalance,
    		// Current interval power
    		MetricType4.CurrentIntervalAveragePowerBalance,
    		// Previous interval power
    		MetricType4.PreviousIntervalAveragePowerBalance,

    		// Power output
    		MetricType4.PowerOutput,
    		MetricType4.CurrentSplitPowerOutput,
    		MetricType4.PreviousSplitPowerOutput,
    		MetricType4.TrailingSplitPowerOutput,
    		MetricType4.CurrentIntervalPowerOutput,
    		MetricType4.PreviousIntervalPowerOutput,

            MetricType4.BatteryLevel,
            };		
    	return AppUtils.toArrayList(MetricType4.validOf(items)); 
    }
    
    /**
     * The rebuild must come before the reload so the list view reads counts and titles from the
     * new model.
     */
    private void refreshSettings() {
        buildSettingsRows();
        TableView.reloadData(getListView());    	
    }
    
    /**
     * Rebuilds the whole row model from scratch on every refresh. The numeric ids passed to
     * addKey/addEntry (0 to 12) are the same ids that bindItem and onItemUpdated switch on. Ids
     * 8, 9 and 10 are also reused as request codes in onActivityResult, so an id must not be
     * renumbered in one place only.
     */
    private void buildSettingsRows() {
        // A new EventLog replaces the old one instead of appending to it, so rows from an earlier
        // state, such as the signed-in rows after a sign-out, disappear.
        settingsTable = EventLog.create();

        // Sign-in state is read once so that both signed-in blocks below agree within a single
        // build.
        boolean isSignedIn = FriendsManager.isFriendsReady();
     	
    	if (isSignedIn) {
            settingsTable.startMarker();
            // Id 0 is used when both name and email are non-empty, and bindItem shows them as
            // title and detail. Id 1 is used when only the email is set. With an empty email
            // neither row is added, and the section holds only the sign-out row.
            if (AppUtils.isNotEmpty(FriendsManager.getCurrentName()) && AppUtils.isNotEmpty(FriendsManager.getCurrentEmail())) {
                settingsTable.addKey(0);
            }
            else if (AppUtils.isNotEmpty(FriendsManager.getCurrentEmail()))
                settingsTable.addKey(1);
            settingsTable.addEntry(2, AppUtils.localize("SignOut"));
        }
        settingsTable.startMarker();        	
        settingsTable.addEntry(3, AppUtils.localize("ShareLiveWorkouts"));
        
        settingsTable.startValueMarker(AppUtils.localize("FriendsCurrentWorkoutComments"));
        settingsTable.addEntry(4, AppUtils.localize("FriendsCommentsAnnounce"));
    	
    	// Rows for accepting and revoking invitations
    	if (isSignedIn) {
    		// Counts the current friend's runs for which isInCurrentGroup is true. For example, 3
    		// runs with one in the group gives 1, and the stop-sharing row (id 6) is added. A null
    		// profile or an empty run list leaves 0, and that row is left out.
    		int revocable = 0;

    		settingsTable.startMarker();
    		settingsTable.addEntry(5, AppUtils.localize("AcceptInvitation"));

    		FriendProfile profile = FriendsManager.getCurrentFriend();
    		if (profile != null) {
    			ArrayList<ServerRun> allPosts = profile.getRuns();
    			if (AppUtils.isNotEmpty(allPosts)) {
    				for (ServerRun run : allPosts) {
    					if (run.isInCurrentGroup())
    						++revocable;
    				}
    			}
    		}
    		if (revocable > 0) {
    			settingsTable.addEntry(6, AppUtils.localize("StopSharingAllWorkouts"));
    		}
    		// The revoke row (id 7) is added whenever the user is signed in, whatever the count
    		// above.
    		settingsTable.addEntry(7, AppUtils.localize("RevokeInvitations"));
    	}	

    	// Statistics presets and resetting them
    	settingsTable.startValueMarker(AppUtils.localize("SettingsStatistics"));
    	settingsTable.addEntry(8, AppUtils.localize("Summary"));
    	settingsTable.addEntry(9, AppUtils.localize("Workout"));
    	settingsTable.addEntry(10, AppUtils.localize("Detail"));
    	// Id 11 resets all three presets at once; bindItem centres its text.
    	settingsTable.addEntry(11, AppUtils.localize("ResetButtonRunViewLabel"));

    	// Options for include weather
    	settingsTable.startMarker();
    	// The weather row gets a section of its own. Only sections opened with startValueMarker
    	// carry a value here, which getItemTitle returns as the section header.
    	settingsTable.addEntry(12, AppUtils.localize("Weather"));
    }
    
	@Override
	void markStarted() {
		// Rebuilding on every start means the rows match the current sign-in state and runs when
		// the user comes back from a screen this one launched.
		super.markStarted();
		refreshSettings();
	}

	@Override
	TableCell bindItem(int indexPath, int row, TableCell cell) {
		// The id is resolved before the cell is built because both the construction style and the
		// per-row setup below depend on it.
		int cellIdentifier = settingsTable.findIdByPair(indexPath, row);
		// Only a new cell gets its construction style here. A reused cell keeps what it had, which
		// is why the second switch sets selection and accessory again for ids 0 and 1.
		if (cell == null) {
			switch (cellIdentifier) {
				// Return a preselected group table view cell with details disclosure
			case 0:
				cell = new TableCell(getActivityContext());
				cell.setStyle(TableCell.CellStyle.Subtitle);
				cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
				cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;

				// Return a preselected group table view cell with disclosure
			case 1:
				
			case 2:
				cell = new TableCell(getActivityContext());
				cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
				cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;				

			// Ids 12, 3 and 4 hold a toggle accessory, so they get no selection highlight and no
			// disclosure arrow.
			case 12:
			case 3:
			case 4:
				cell = new TableCell(getActivityContext());
				cell.setSelectionStyle(TableCell.SelectionStyle.None);
				cell.setAccessoryType(TableCell.AccessoryType.None);
				break;
			
			default:
				cell = new TableCell(getActivityContext());
				cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
				cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;				
			}
		}

		// Text comes from the model first; ids 0 and 1 overwrite it below with the account name or
		// email.
		cell.setText(settingsTable.textAt(indexPath, row));

		switch (cellIdentifier) {
		case 1:
		case 0:
			cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			if (cellIdentifier == 0) {
				cell.setText(FriendsManager.getCurrentName());
				cell.setDetailText(FriendsManager.getCurrentEmail());	
			}
			else {
				cell.setText(FriendsManager.getCurrentEmail());		
			}
			// The icon is set only when GoogleSignInHelper reports a signed-in state.
			if (GoogleSignInHelper.isGoogleSignedIn())
				cell.setImage(AppUtils.loadIcon("google_icon.png"));
			break;
			
		case 12:
			// The greyed text colour is applied only while the weather feature is unavailable.
			if (!weatherEnabled)
				cell.applyTextColor();
			// The stored weather setting is shown only when the feature is available; otherwise
			// the toggle is always drawn off.
			boolean checked = weatherEnabled ? FriendsManager.isWeatherEnabled() : false;
			cell.createAccessory(checked, new ToggleCheckBox.CheckedChangeListener() {
                @Override
                boolean onCheckedChange(ToggleCheckBox toggle, boolean checked) {
                	
                	// When the feature is unavailable, the toggle is set back to off and a modal
                	// upgrade screen for the Weather feature opens. Both branches return true.
                	if (weatherEnabled)
                		FriendsManager.setWeatherEnabled(checked);
                	else {
                		toggle.setOn(false);

                		UpgradeActivity.UpgradeArgs args = new UpgradeActivity.UpgradeArgs();
                		args.setFeatureId(Feature.Weather);                		
                		args.setDismissalKind("back");
                		args.setModal(true);
                		args.launch(getActivityContext());
                	}
                	return true;
                }			
			});			
			break;
			
		case 3:
			// The live-sharing toggle writes its new state straight to FriendsManager.
			cell.createAccessory(FriendsManager.isShareLiveWorkouts(), new ToggleCheckBox.CheckedChangeListener() {
                @Override
                boolean onCheckedChange(ToggleCheckBox toggle, boolean checked) {
                    FriendsManager.setShareLiveWorkouts(checked);
                    return true;
                }			
			});
			break;

		case 4:
			cell.createAccessory(FriendsManager.isSpeakComments(), new ToggleCheckBox.CheckedChangeListener() {						
                    @Override
                    boolean onCheckedChange(ToggleCheckBox toggle, boolean checked) {
                        // After saving the spoken-comments flag, refreshFriendsRequest is called
                        // so the change is passed on right away.
                        FriendsManager.setSpeakComments(checked);
                        FriendsManager.refreshFriendsRequest();
                        return true;
                    }
            });
			break;
		
		// Only the reset row is centred.
		case 11:
			cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
			break;
		}
		return cell;
	}

	@Override
	void onItemUpdated(int indexPath, int row, TableCell cell) {
		// The id is resolved from the current row model. This is the same lookup bindItem uses,
		// so a tap always matches the row that was drawn.
		final int cellIdentifier = settingsTable.findIdByPair(indexPath,  row);
		switch (cellIdentifier) {
		case 0:
		case 1: {
			// Both account rows open the same modal user settings screen.
			MeterBaseActivity.ActivityIntentExtras intent = new UserSettingsActivity.UserSettingsIntent();
			intent.setModal(true);
			intent.launch(getActivityContext());
			break;
		}

		case 2: {
			// Choice value 1 (local sign-out) calls startFriendsSession with true and value 0
			// (sign out everywhere) calls it with false. Value 2 (Cancel) matches neither branch
			// and does nothing.
			final ChoiceDialog dialog = new ChoiceDialog(getActivityContext());
			dialog.addItem(1, AppUtils.localize("SignOutLocal"));
			dialog.addItem(0, AppUtils.localize("SignOutAll"));
			dialog.addItemWithValue(2, AppUtils.localize("Cancel"));
			
			dialog.setListener(new ChoiceDialog.ChoiceListener() {
				@Override
				void onItemSelected(int choice) {
					if (choice == 0) {
						// The flag is set before the session call so the SignOutNotification
						// handler knows to show the alert. The reload below still draws the old
						// model; the rebuild happens when that notification arrives.
						signingOut = true;
						SignInManager.startFriendsSession(false, FriendsSettingsActivity.this);
						TableView.reloadData(getListView());
					} else if (choice == 1) {
						signingOut = true;
						SignInManager.startFriendsSession(true, FriendsSettingsActivity.this);
						TableView.reloadData(getListView());
					}
				}
			});
			
			dialog.show();
			break;
		}
	
		case 6: {
			final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
			// The dialog title reuses the row's localized text. On OK it calls
			// requestSummary(true).
			dialog.setTitle(settingsTable.textAt(indexPath, row));
			dialog.setMessage(AppUtils.localize("AreYouSureSentence"));
			dialog.setNegativeLabel(AppUtils.localize("Cancel"));
			dialog.setPositiveLabel(AppUtils.localize("OK"));
			dialog.setListener(new AppAlertDialog.AlertDialogListener() {
				@Override
				void onPositive() {
					FriendsManager.requestSummary(true);
				}
			});
			dialog.show();
			break;
		}
		
		case 8: {
			StatsItemListActivity.StatsItemArgs args = new StatsItemListActivity.StatsItemArgs();
			args.setTitle("Summary");
			args.setStatsItems(FriendsManager.getSummaryStats());
			args.setChooseStatsItems(summaryStatItems());
			args.setDefaultStatsItems(FriendsManager.defaultSummaryStats());
			args.setModal(true);
			// The row id doubles as the request code, so the result comes back to the case 8
			// branch of onActivityResult. The editor gets the current list, the candidate list and
			// the defaults.
			args.launchForResult(this, cellIdentifier);
			break;
		}
		
		case 9: {
			StatsItemListActivity.StatsItemArgs args = new StatsItemListActivity.StatsItemArgs();
			args.setTitle("Workout");
			args.setStatsItems(FriendsManager.getWorkoutStats());
			args.setChooseStatsItems(workoutStatItems());
			args.setDefaultStatsItems(FriendsManager.defaultWorkoutStats());
			args.setModal(true);
			args.launchForResult(this, cellIdentifier);
			break;
		}

		case 10: {
			StatsItemListActivity.StatsItemArgs args = new StatsItemListActivity.StatsItemArgs();
			args.setTitle("Detail");
			args.setStatsItems(FriendsManager.getDetailStatsItems());
			// Detail offers the same candidates as Workout but edits its own list and defaults.
			args.setChooseStatsItems(workoutStatItems());
			args.setDefaultStatsItems(FriendsManager.defaultDetailStats());
			args.setModal(true);
			args.launchForResult(this, cellIdentifier);
			break;
		}
		
		case 11: {
			final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
			dialog.setTitle(settingsTable.textAt(indexPath, row));
			dialog.setMessage(AppUtils.localize("AreYouSureSentence"));
			dialog.setNegativeLabel(AppUtils.localize("Cancel"));
			dialog.setPositiveLabel(AppUtils.localize("OK"));
			dialog.setListener(new AppAlertDialog.AlertDialogListener() {
				@Override
				void onPositive() {
		        	// Each live list is overwritten with its default, and one save persists all
		        	// three. No table refresh is needed because no row text changes.
		        	MetricType4.copyInto(FriendsManager.defaultSummaryStats(), FriendsManager.getSummaryStats());
		        	MetricType4.copyInto(FriendsManager.defaultWorkoutStats(), FriendsManager.getWorkoutStats());
		        	MetricType4.copyInto(FriendsManager.defaultDetailStats(), FriendsManager.getDetailStatsItems());
		        	FriendsManager.saveStatItems();
				}
			});
			dialog.show();
			break;
		}

		case 5:
			// Id 5 asks for an invitation code. isValid accepts any text, so the code is only
			// checked by handleInviteLink.
			final TextEditDialog dialog = new TextEditDialog(getActivityContext(), InputType.Text);
			dialog.setTitle(AppUtils.localize("UpgradeEnterCode"));
			dialog.setListener(new TextEditDialog.TextEditListener() {
				@Override
				boolean isValid(String text) {
					return true;
				}

				@Override
				void saveText(String newValue, boolean accepted) {
					// Only an accepted entry is processed. If handleInviteLink leaves a pending
					// invite, acceptance is queued through queueActivityRun and runs with
					// whichever MeterBaseActivity executes it.
					if (accepted) {
		                FriendInvitation.handleInviteLink(newValue);
		                if (FriendInvitation.hasPendingInvite()) {
		                	 MeterBaseActivity.ActivityRunAction runner = new MeterBaseActivity.ActivityRunAction() {
		                		 @Override
		                		 void run(MeterBaseActivity activity) {
		                			 FriendInvitation invite = new FriendInvitation();
		                			 invite.acceptInvitation(activity);
		                		 }
		                	 };
		                	 MeterBaseActivity.queueActivityRun(runner);
		                }
					}
				}

				@Override
				String getText() {
					return null;
				}
			});
			dialog.show();
			break;

		case 7: {
			final AppAlertDialog alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(settingsTable.textAt(indexPath,  row));
			alert.setMessage(AppUtils.localize("AreYouSureSentence"));
			alert.setNegativeLabel(AppUtils.localize("Cancel"));
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.setListener(new AppAlertDialog.AlertDialogListener() {
				@Override
				void onPositive() {
					// The earlier request is reset before being replaced, so this screen holds at
					// most one revoke request.
					if (friendsRequest != null)
						friendsRequest.reset();
					friendsRequest = new FriendsRequest();
					friendsRequest.setListener(new FriendsRequest.FriendsListener() {
	                    @Override
	                    void onResponse(FriendsRequest gigyaApi, FriendsRequest.FriendsResponse result) {
	                        // The listener reports every result through logError with this tag.
	                        // It does not refresh the table.
	                        result.logError("FriendsRevokeInvitations friendsApiFailed");
	                    }
	                });
					// Errors are reported by the request itself, and getInvitation(true) starts
					// the call.
					friendsRequest.setReportErrors(true);
					friendsRequest.getInvitation(true);
				}
			});
			alert.show();
			break;
		}
			
		default:
			// default for any empty cells
			break;
		}
	}
	
	@Override
	int getItemCount() {
		// Row count, section count, per-section count and id lookup all come from the same model,
		// so they stay in step after each rebuild.
		return settingsTable.sizeHint();
	}

	@Override
	int getItemType(int section) {
		return settingsTable.countInMarker(section);
	}
	
    @Override
    int getSpanCount() { return settingsTable.markerCount(); }

    @Override
    int getPosition(int indexPath, int row) { return settingsTable.findIdByPair(indexPath,  row); }
		
	@Override
	String getItemTitle(int section) {
		// The cast holds for sections opened with startValueMarker, because the values passed
		// there are localized strings.
		return (String) settingsTable.markerValue(section);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled editor, leaves every list
        // untouched.
        if (resultCode == RESULT_OK) {
        	StatsItemListActivity.StatsItemResult inputs = new StatsItemListActivity.StatsItemResult(data);
        	ArrayList<MetricType4> statsItems = inputs.getStatsItems();
        	
        	boolean changed = false;
        	ArrayList<MetricType4> canonicalList = null;
        	
        	// The request code is the row id that launched the editor, so 8, 9 and 10 pick the
        	// Summary, Workout and Detail lists. Any other code leaves changed false.
        	switch (requestCode) {
            case 10:
            	canonicalList = FriendsManager.getDetailStatsItems();
            	// The edited list is copied into FriendsManager's list only when sameMetrics
            	// reports a difference. For example, returning [RunTime, Distance] for a list that
            	// already holds [RunTime, Distance] gives changed false and no save.
            	changed = !MetricType4.sameMetrics(statsItems, canonicalList);
            	if (changed)
       	    		MetricType4.copyInto(statsItems, canonicalList);
            	break;
            	
            case 8:
            	canonicalList = FriendsManager.getSummaryStats();
            	changed = !MetricType4.sameMetrics(statsItems, canonicalList);
            	if (changed)
       	    		MetricType4.copyInto(statsItems, canonicalList);
            	break;
            	
            case 9:
            	canonicalList = FriendsManager.getWorkoutStats();
            	changed = !MetricType4.sameMetrics(statsItems, canonicalList);
            	if (changed)
       	    		MetricType4.copyInto(statsItems, canonicalList);
            	break;
        	}
        	if (changed) {
        		// One save covers whichever list changed.
        		FriendsManager.saveStatItems();
        	}
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribed before being nulled so no notification reaches a destroyed screen through
        // this observer.
        if (notificationObserver != null) {
            NotificationCenter.unsubscribeAll(notificationObserver);
            notificationObserver = null;
        }
        settingsTable = null;
        // The pending revoke request is reset and dropped along with the screen.
        if (friendsRequest != null) {
            friendsRequest.reset();
            friendsRequest = null;
        }
        super.onDestroy();
    }
    
    @Override
    void onContentReady() {
    	super.onContentReady();
    	
    	getListView().setStyle(TableView.TableStyle.Grouped);
    	setTitle(AppUtils.localize("SettingsFriendsSettings"));
    	// The gate is read here, before any weather row is bound, because bindItem and its toggle
    	// listener both read this field.
    	weatherEnabled = FeatureGate.isAvailable(Feature.Weather);
    	
		// One observer handles both keys by comparing the key. The friends-list notification just
		// refreshes, and the sign-out notification may show the alert first and then refreshes.
		// Any other key is ignored.
		NotificationCenter.subscribe("FriendsListFriendsNotification", notificationObserver = new ValueSink() {
            @Override
            public void put(String key, Object value) {
            	if (key.equals("FriendsListFriendsNotification"))
            		refreshSettings();
            	else if (key.equals("SignOutNotification")) {
                	if (signingOut) {
                		AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                		alert.setTitle(AppUtils.localize("SignOut"));
                		alert.setMessage(AppUtils.localize("SignOutMessage"));
                		alert.setPositiveLabel(AppUtils.localize("OK"));
                		alert.show();
                		signingOut = false;
                	}
                	refreshSettings();
                }
            }
        });
    	// The same observer is registered a second time for sign-out, which is why onDestroy
    	// unsubscribes it with unsubscribeAll.
    	NotificationCenter.subscribe("SignOutNotification", notificationObserver);        
    }

    /**
     * Launch extras bound to this activity class, used by other screens to open it.
     */
    static final class ActivityRoute extends MeterBaseActivity.ActivityIntentExtras {
        ActivityRoute() {
            super(FriendsSettingsActivity.class);
        }
    }    
}
