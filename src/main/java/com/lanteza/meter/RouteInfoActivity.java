/*
 * Shows one route's details as a grouped table of settings, history, summary, dashboard,
 * leaderboard and official-workout rows, and exports the route's runs as CSV. onContentReady reads
 * the route id and feature flags from the intent. markStarted then calls loadRows, which rebuilds
 * the rows EventLog and the rankings list that bindItem, onItemUpdated and canMoveItem read back
 * by section and position. Tapping a row opens another screen through an argument builder, and a
 * long press on a run or path row offers deletion followed by a reload. The share, email and open
 * menu actions go through a progress dialog held in progressDialog, whose ready callback builds a
 * RouteCsvFile from loadRunIds and releases the dialog.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class RouteInfoActivity extends AbstractListFragment {
	// Rows
	private static final int ROW_HISTORY = 0;
	/**
	 * Together with ROW_HISTORY these are the row type codes stored in rows and switched on in
	 * bindItem, onItemUpdated and canMoveItem, so each value must stay distinct.
	 */
	private static final int ROW_ROUTE_SETTINGS = 1;
	private static final int ROW_SUMMARY = 2;
	private static final int ROW_DASHBOARD = 3;
	private static final int ROW_LEADERBOARD = 4;
	private static final int ROW_OFFICIAL = 5;
	private static final int ROW_OFFICIAL_PATH = 6;
	private static final int ROW_NO_OFFICIAL = 7;

	/**
	 * Replaced by a new EventLog on each loadRows call; each row holds its type code plus either a
	 * localized label String or a RouteBadge, and bindItem casts the row object according to the
	 * type.
	 */
	private EventLog rows;
	/**
	 * Created by prepareRouteData or the Open In item; the export method run from its callback
	 * releases it and sets it back to null.
	 */
	private AppAlertDialog2 progressDialog;
    private int routeId;
    /**
     * Set in loadRows only when the official id is a valid run that is not path-only; bound into
     * the ROW_OFFICIAL cell.
     */
    private RouteBadge officialRanking;
    /**
     * Same order as the leaderboard rows, so a tapped leaderboard row can be located in it to page
     * through the neighbouring runs.
     */
    private ArrayList<RouteBadge> rankings;
    /**
     * Both flags are taken from FeatureGate.isAvailable in onContentReady and are read by menu
     * building and by the dashboard row.
     */
    private boolean dashboardsHidden;
    private boolean canExport;

    /**
     * Builds every row from the database each time, reading routeId, so it depends on
     * onContentReady having run first; when the route is not found the log stays empty.
     */
    private void loadRows() {
		rows = EventLog.create();
		Route route = Route.getById(routeId);
		if (route != null) {
			// The activity's isSpeedBased value is passed to both the record and the filter
			// queries so the rankings match the route's activity type.
			Activity2 activity = Route.getActivityForRoute(routeId);
			// The official id can be a run or a path-only entry; a leaderboard badge is built only
			// for a run, while a path is drawn from RunPath in bindItem.
			int officialId = Route.resolveOfficialRunId(routeId);
			// Stays false when the official id is invalid; the Official section uses this to
			// choose between a run row and a path row.
			boolean officialIsPath = false;
			if (RunStore.isValidRunId(officialId)) {
				officialIsPath = RunStore.isPathOnly(officialId);
				if (!officialIsPath) {
					officialRanking = new RouteBadge(ViewMode.Best, officialId);
					officialRanking.setIcon(RouteBadge.cachedIcon(RankLevel.Official));
				}
			}
			
			// Get the leaderboard filtered runs
	        RunColumnIndexes ranks = null;
	        // Routes without records get an empty RunColumnIndexes, so the best, median and worst
	        // indexes below are whatever that empty object reports.
	        if (route.hasRecords()) {
	        	ranks = Route.getRecords(routeId, activity.isSpeedBased(), false);
	        } else {
	        	ranks = new RunColumnIndexes();
	        }
			// Competitor id 0 is passed to find the latest run; the filter query uses this id, and
			// so does the icon choice below.
			int currentId = RunStore.getLatestRunForCompetitor(routeId, 0);
			ArrayList<Integer> runs = Route.getFilteredRunIds(routeId, activity.isSpeedBased(), 
					ranks.getCadenceIndex(), ranks.getPowerIndex(), ranks.getDistanceIndex(), currentId, 
					route.showsCompetitors());
			rankings = new ArrayList<>();
			if (runs != null) {
				for (int runId : runs) {
					RouteBadge rank = new RouteBadge(ViewMode.Best, runId);
					// Icons are checked in order Current, Best, Median, Worst and the first match
					// wins, so a run that is both the current and the best run, e.g. id 12 in both
					// places, gets the Current icon; otherwise the icon comes from the run's
					// competitor label when there is one.
					if (rank.getRun().getTemperature() == 0) {
						if (runId == currentId) {
							rank.setIcon(RouteBadge.cachedIcon(RankLevel.Current));
						} else if (runId == ranks.getCadenceIndex()) {
							rank.setIcon(RouteBadge.cachedIcon(RankLevel.Best));
						} else if (runId == ranks.getPowerIndex()) {
							rank.setIcon(RouteBadge.cachedIcon(RankLevel.Median));
						} else if (runId == ranks.getDistanceIndex()) {
							rank.setIcon(RouteBadge.cachedIcon(RankLevel.Worst));
						}
					} else {
						Competitor competitor = rank.getCompetitor();
			    		if (competitor != null) {
			    			rank.setIcon(competitor.getLabelDrawable());
			    		}
					}
					rankings.add(rank);
				}
			}
			// Settings, history, summary and dashboard rows appear only for ids that
			// Route.isRealRouteId accepts; the dashboard row also needs platform support.
			if (Route.isRealRouteId(routeId)) {
				rows.addSection();
				rows.addRow(ROW_ROUTE_SETTINGS, AppUtils.localize("RoutesRouteSettings"));
				rows.addRow(ROW_HISTORY, AppUtils.localize("History"));
				rows.addRow(ROW_SUMMARY, AppUtils.localize("Summary"));
				
				// Dashboard
				if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards)) {
					rows.addRow(ROW_DASHBOARD, AppUtils.localize("Dashboard"));
				}
			}
			
			// Leaderboard			
			if (route.hasRecords() || route.showsCompetitors()) {
				// The Leaderboard header is added only when at least one ranking exists, so an
				// empty list adds no empty section.
				if (rankings.size() > 0) {
					rows.addHeaderSection(AppUtils.localize("Leaderboard"));
					for (int i = 0; i < rankings.size(); i++) {
						rows.addRow(ROW_LEADERBOARD, rankings.get(i));
					}
				}
			}
			// Official
			if (route.hasOfficialWorkout()) {
				// The Official section appears when the route has runs or any run path exists; its
				// header text switches to the path wording whenever paths exist, even if the
				// official entry is a run.
				int count = Route.countRuns(routeId, 0, false);
				if (count > 0 || RunPath.getCount() > 0) {
					rows.addHeaderSection(AppUtils.localize(RunPath.getCount() > 0 ? "RouteOfficialWorkoutPath" : "RouteOfficialWorkout"));
			 		// An invalid official id still gives a tappable ROW_NO_OFFICIAL row, so the
			 		// user can choose an official run or path from it.
			 		if (RunStore.isValidRunId(officialId)) {
						if (officialIsPath) {
							rows.addRowType(ROW_OFFICIAL_PATH);
						} else {
							rows.addRowType(ROW_OFFICIAL);
						}
					} else {
						rows.addRow(ROW_NO_OFFICIAL, AppUtils.localize("StatsItemNone"));
					}
				}
			}
		}
	}

    @Override
	void markStarted() {
		super.markStarted();
		loadRows();
		TableView.reloadData(getListView());
    }

    @Override
	TableCell bindItem(int section, int position, TableCell cell) {
		int type = rows.getRowType(section, position);
		// Cells are created only when none is supplied, so the class chosen here must match the
		// casts in the binding switch below: RouteSettingsDialog for run rows and ContainerCell
		// for history.
		if (cell == null) {
			switch (type) {
        		case ROW_OFFICIAL: {
        			cell = new RouteSettingsDialog(getActivityContext());
         			cell.setAccessoryType(TableCell.AccessoryType.DetailDisclosureButton);
        			break;
        		}
				case ROW_HISTORY: {
        			cell = new ContainerCell(getActivityContext());
         			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        			break;
        		}
        		
		    	case ROW_OFFICIAL_PATH: {
	        		cell = new TableCell(getActivityContext());
	        		cell.setStyle(TableCell.CellStyle.Subtitle);
         			cell.setAccessoryType(TableCell.AccessoryType.DetailDisclosureButton);
                	break;
		    	}
		    	case ROW_NO_OFFICIAL: {
	        		cell = new TableCell(getActivityContext());
	        		cell.setStyle(TableCell.CellStyle.Value1);
         			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
		    		break;
		    	}
			    	case ROW_LEADERBOARD: {
			    		cell = new RouteSettingsDialog(getActivityContext());
	         			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			    		break;
			    	}
		    	default: {
	        		cell = new TableCell(getActivityContext());
	        		cell.setStyle(TableCell.CellStyle.Value1);
         			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
		    		break;
		    	}
			}
			cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
		}
		// A recycled cell may carry text, detail text and color from another row type, so these
		// are reset before binding.
		cell.setText(null);
		cell.applyTextColorForState();
		cell.setDetailText(null);
		switch (type) {
			case ROW_ROUTE_SETTINGS: {
				cell.setText((String) rows.getRowObject(section, position));
				Route route = Route.getById(routeId);
				if (route != null) {
					cell.setDetailText(route.getName());
				}
				break;
			}
			case ROW_SUMMARY: {
				cell.setText((String) rows.getRowObject(section, position));
				break;
			}
			case ROW_DASHBOARD: {
				cell.setText((String) rows.getRowObject(section, position));
				// The dashboard label gets applyTextColor only when the Dashboards feature is not
				// available.
				if (!dashboardsHidden) {
					cell.applyTextColor();
				}
				break;
			}
	    	case ROW_HISTORY: {
	    		cell.setText((String) rows.getRowObject(section, position));
				((ContainerCell) cell).setTotalCellCount(Route.countRuns(routeId, 0, false));
	    		break;
	    	}
	    	case ROW_OFFICIAL_PATH: {
	    		// The official path is looked up again here rather than stored, so it reflects the
	    		// official id at bind time.
	    		RunPath path = RunPath.getById(Route.resolveOfficialRunId(routeId));
	    		cell.setText(path.getName());
	    		cell.setDetailText(path.getFormattedDetails());
	    		cell.setImage(RouteBadge.cachedIcon(RankLevel.Official));
	    		break;
	    	}
	    	case ROW_NO_OFFICIAL: {
	    		cell.setText((String) rows.getRowObject(section, position));
	    		cell.applyBoldTextFont();
	    		cell.setImage(RouteBadge.cachedIcon(RankLevel.Official));
	    		break;
	    	}
	    	case ROW_OFFICIAL: {
	    		RouteBadge rank = officialRanking;
	    		if (rank != null) {
	    			((RouteSettingsDialog) cell).setRouteData(rank);
	    		}
	    		break;
	    	}
	    	case ROW_LEADERBOARD: {
	    		RouteBadge rank = (RouteBadge) rows.getRowObject(section, position);
	    		if (rank != null) {
	    			((RouteSettingsDialog) cell).setRouteData(rank);
	    		}
	    		break;
	    	}
	    }
		return cell;
    }

	@Override
	void onItemUpdated(int section, int position, TableCell cell) {
    	// Each branch launches a modal screen and returns; row types with no case, and the
    	// dashboard row when dashboardsHidden is set, do nothing.
    	int type = rows.getRowType(section, position);
    	switch (type) {
			case ROW_DASHBOARD: {
				if (dashboardsHidden) {
					return;
				}
				// The dashboard row only ever opens the upgrade screen for Dashboards.
				showUpgrade(Feature.Dashboards, getActivityContext());
				return;
			}
    		case ROW_HISTORY: {
	    		RunHistoryRouteActivity.RouteArgs builder = new RunHistoryRouteActivity.RouteArgs();
	    		builder.setRouteID(routeId);
	    		builder.setModal(true);
	    		builder.launch(getActivityContext());
	    		return;
    		}
    		case ROW_ROUTE_SETTINGS: {
	        	RouteSettingsActivity.RouteSettingsArgs builder = new RouteSettingsActivity.RouteSettingsArgs();
	        	builder.setRouteId(routeId);
	        	// A run id of -1 and both set flags false open route settings without binding it
	        	// to a run or changing the selected route.
	        	builder.setRunId(-1);
	        	builder.setSetSelectedRoute(false);
	        	builder.setSetRouteForRun(false);
	        	builder.setModal(true);
	        	builder.launch(getActivityContext());
        		return;
        	}
    		case ROW_SUMMARY: {
        		RunSummariesRoutesActivity.RoutesArgs builder = new RunSummariesRoutesActivity.RoutesArgs();
        		builder.setRouteID(routeId);
        		builder.setModal(true);
        		builder.launch(getActivityContext());
        		return;
        	}
    		case ROW_LEADERBOARD: {
    			// The run id is read from the tapped cell, then looked up in the leaderboard
    			// order; e.g. with rankings [12, 7, 30] and a tap on run 7, index 1 is found and
    			// the viewer gets all three ids starting at 7.
    			int runId = ((RouteSettingsDialog) cell).getRouteData().getRun().getRunId();
    			ArrayList<Integer> runIds = new ArrayList<>();
        		for (RouteBadge rank : rankings) {
        			runIds.add(rank.getRun().getRunId());
        		}
    		   	int index = AppUtils.indexOf(runId, runIds);
		    	if (index >= 0) {
			    	RunInfoActivity.RunIntentBuilder builder = new RunInfoActivity.RunIntentBuilder();
			    	builder.setRunIndex(index);
					builder.setRunIds(runIds);
				   	builder.setModal(true);
			    	builder.launch(getActivityContext());
    			} else {
    				runIds = new ArrayList<>();
    				runIds.add(runId);
			    	RunInfoActivity.RunIntentBuilder builder = new RunInfoActivity.RunIntentBuilder();
			    	builder.setRunIndex(0);
					builder.setRunIds(runIds);
				   	builder.setModal(true);
			    	builder.launch(getActivityContext());
    			}
    			return;
    		}
    		case ROW_OFFICIAL:
    		case ROW_OFFICIAL_PATH:
        	case ROW_NO_OFFICIAL: {
	        	// The picker depends on what exists: with both runs and paths a combined
	        	// run-or-path picker opens, with only runs a run picker, with only paths the path
	        	// list in select mode, and with neither nothing is launched.
	        	int count = Route.countRuns(routeId, 0, false);
	    	    int pathCount = RunPath.getCount();
	        	int runId = Route.resolveOfficialRunId(routeId);
	        	if (count > 0 && pathCount > 0) {
	               	SelectRunPathActivity.RunPathArgs builder = new SelectRunPathActivity.RunPathArgs();
	               	// The no-official row opens the combined picker with nothing preselected; the
	               	// other rows preselect the current official entry as a path or a run.
	               	if (type != ROW_NO_OFFICIAL) {
	    	        	if (RunStore.isPathOnly(runId)) {
	    		           	builder.setSelectedPathID(runId);
	    	        	} else {
	    		           	builder.setSelectedRunID(runId);
	    	        	}
	               	}
		           	builder.setSelectRunsFromRouteID(routeId);
		           	builder.setOfficialForRouteID(routeId);
		           	builder.setModal(true);
					builder.launch(getActivityContext());
	        	} else if (count > 0) {
	               	SelectRunActivity.RunSelectArgs builder = new SelectRunActivity.RunSelectArgs();
	               	builder.setSelectedRunID(Route.resolveOfficialRunId(routeId));
	               	if (type != ROW_NO_OFFICIAL && !RunStore.isPathOnly(runId)) {
	    	        	builder.setSelectedRunID(runId);
	               	}
			       	builder.setSelectRunsFromRouteID(routeId);
			       	builder.setOfficialForRouteID(routeId);
		           	builder.setModal(true);
					builder.launch(getActivityContext());
	        	} else if (pathCount > 0) {
	            	PathsActivity.PathsIntentArgs builder = new PathsActivity.PathsIntentArgs();
	            	builder.setSelectPath(true);
	            	// A path is preselected only when the current official id is path-only; the
	            	// list is told which route's official entry it sets.
	            	if (type != ROW_NO_OFFICIAL && RunStore.isPathOnly(runId)) {
	            		builder.setSelectedPathID(runId);
	            	}
	            	builder.setOfficialForRouteID(routeId);
		           	builder.setModal(true);
	            	builder.launch(getActivityContext());
				}
	        	return;
        	}
        }
    }
    
    @Override
	boolean canMoveItem(int section, int position, TableCell cell) {
		int type = rows.getRowType(section, position);
  		int runId = -1;
  		String message = null;
		switch (type) {
			case ROW_LEADERBOARD:
			case ROW_OFFICIAL: {
				runId = ((RouteSettingsDialog) cell).getRouteData().getRun().getRunId();
				// The warning text comes from the run's units, which fill in the %s of the
				// localized Delete%sWarning format.
				message = RunStore.getUnits(runId).formatString("Delete%sWarning");
			    break;
			}
			case ROW_OFFICIAL_PATH: {
				// An official path is deleted through its resolved official id, the same way a run
				// is.
				runId = Route.resolveOfficialRunId(routeId);
   				message = AppUtils.localize("DeletePathWarning");
				break;
			}
		}
		boolean valid = RunStore.isValidRunId(runId);
		if (valid) {
	  		PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);
	       	sheet.addItem(0, AppUtils.localize("Delete"));
	    	sheet.addOption(1, AppUtils.localize("Cancel"));
	       	final String finalMessage = message;
	       	final int finalRunId = runId;
	       	// Deletion takes two steps: the sheet's Delete item (index 0) opens a confirmation
	       	// dialog, and only its positive button deletes the run and rebuilds the rows.
	       	sheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
	       		@Override
	       		void onItemSelected(PopupMenuHelper sheet, int whichButton) {
	       			if (whichButton == 0) {
	       				AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
	       				dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
	       				dialog.setMessageText(finalMessage);
	       				dialog.setNegativeLabel(AppUtils.localize("Cancel"));
	       				dialog.setPositiveLabel(AppUtils.localize("OK"));
	       				dialog.setListener(new AppAlertDialog.AlertDialogListener() {
	       					@Override
	       					void onPositive() {
	       						RunStore.deleteRun(finalRunId, "routeInfo");
	       						loadRows();
	       						TableView.reloadData(getListView());
	       					}						
	       				}	);
	       				dialog.show();
	       			}
	       		}
	       	}	);
	    	sheet.show();
	       	// True is returned as soon as the sheet is shown, before the user chooses; deletion
	       	// happens later in the dialog callback.
	       	return true;
	    } else {
	    	return false;
	    } 
    }

    @Override
	int getItemCount() {
		return rows.getRowTypeCount();
	}
	
    @Override
	int getItemType(int section) {
		return rows.getRowCount(section);
	}

    @Override
	int getSpanCount() {
    	return rows.getSectionCount();
	}

    @Override
	int getPosition(int section, int position) {
		return rows.getRowType(section, position);
	}
    @Override
	String getItemSubtitle(int section) {
		return (String) rows.getSectionHeader(section);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With export available, a Share submenu holds Share and Email submenus, each offering a
		// CSV attachment or a CSV link, plus an Open In item; without it a single Export item
		// opens the upgrade screen.
		if (canExport) {
			SubMenu shareMenu = menu.addSubMenu(AppUtils.localize("Share"));
			shareMenu.getItem().setIcon(AppUtils.loadIcon("icon_share.png", Colors.whiteColor));
			shareMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				SubMenu sharePar3 = shareMenu.addSubMenu(AppUtils.localize("Share"));
				sharePar3.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					sharePar3.add(AppUtils.localize("CSVFileAttachment")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							prepareRouteData(ExportTarget.Share, ExportFormat.CSVFile);
							return true;
						}						
					}	);
					sharePar3.add(AppUtils.localize("CSVFileURL")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							prepareRouteData(ExportTarget.Share, ExportFormat.CSVURL);
							return true;
						}						
					}	);
					// The Cancel entries here and below have no click listener attached.
					sharePar3.add(AppUtils.localize("Cancel"));
				
				SubMenu emailPar3 = shareMenu.addSubMenu(AppUtils.localize("Email"));
				emailPar3.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					emailPar3.add(AppUtils.localize("CSVFileAttachment")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							prepareRouteData(ExportTarget.Email, ExportFormat.CSVFile);
							return true;
						}						
					}	);
					emailPar3.add(AppUtils.localize("CSVFileURL")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							prepareRouteData(ExportTarget.Email, ExportFormat.CSVURL);
							return true;
						}						
					}	);
					emailPar3.add(AppUtils.localize("Cancel"));
				
				shareMenu.add(AppUtils.localize("OpenIn")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Open In uses the same progress-dialog pattern as prepareRouteData, but
						// its callback opens the CSV locally instead of sending it.
						progressDialog = new AppAlertDialog2(getActivityContext());
					    progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
					    progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
					    	@Override
					        void onReady() {
								openRouteData();
							}					
					    });
					    progressDialog.show();
						return true;
					}						
				});
				shareMenu.add(AppUtils.localize("Cancel"));
		} else {
			MenuItem item = menu.add(AppUtils.localize("Export"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showUpgrade(Feature.Export, getActivityContext());
					return true;
				}						
			} );
		}
  		return true;
    }
        
    @Override
	void onContentReady() {
		super.onContentReady();
		getListView().setStyle(TableView.TableStyle.Grouped);
    	// The route id must be read here, before markStarted calls loadRows, because every query
    	// in this class keys on it.
    	RouteInfoIntent intent = new RouteInfoIntent(getIntent());
    	routeId = intent.getRouteId();
    	setTitle(AppUtils.localize("RoutesRouteRoute"));
 		// Feature availability is checked once here, so the menu and dashboard row reflect the
 		// gate at content setup.
 		canExport = FeatureGate.isAvailable(Feature.Export);
 		dashboardsHidden = FeatureGate.isAvailable(Feature.Dashboards);
    }

	/**
	 * Reads and writes the route id extra under a prefixed key, both when launching this screen
	 * and when reading its intent.
	 */
	static final class RouteInfoIntent extends MeterBaseActivity.ActivityIntentExtras {
    	RouteInfoIntent() {
			super(RouteInfoActivity.class);
		}
		
		RouteInfoIntent(Intent intent) {
			super(intent);
		}

		int getRouteId() {
	        // A missing extra yields -2, which then reaches Route.getById and the other route
	        // lookups.
	        return getIntent2().getIntExtra(prefixedKey("routeID"), -2);
		}

		void setRouteId(int value) {
	        getIntent2().putExtra(prefixedKey("routeID"), value);
		}
   }

	private String csvFileName() {
		// Builds the export file name from the route id; e.g. route 5 gives Route-5.csv.
		return AppUtils.format("Route-%d.%s", routeId, "csv");
	}

	/**
	 * Runs from the progress dialog's callback, so it first releases and clears the dialog before
	 * building the file and composing the email.
	 */
	private void emailRouteData(ExportFormat fileFormat) {
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}

		String subject = null;
		String body = null;
		File csvFile = null;

		boolean ok = false;
		if (fileFormat == ExportFormat.CSVFile) {
			AppLog.logWithTag("RouteInfoActivity emailRouteData", "csvFileAttachment");

			// A null file from RouteCsvFile leaves ok false, which shows the no-route-data alert
			// instead of an email.
			RouteCsvFile route = new RouteCsvFile(loadRunIds(), csvFileName());
			if (route.getFile() != null) {
				csvFile = route.getFile();
				subject = csvSubject();
				body = AppUtils.format("\n%s", AppUtils.getEmailFooter());
				ok = true;
			}
		} else if (fileFormat == ExportFormat.CSVURL) {
			AppLog.logWithTag("RouteInfoActivity emailRouteData", "csvFileURL");

			RouteCsvFile route = new RouteCsvFile(loadRunIds(), csvFileName());
			if (route.getFile() != null) {
				// The file is queued, the upload started and flushed before the link is built, so
				// the email carries the route's CSV URL rather than an attachment; csvFile stays
				// null in this branch.
				UploadFile.enqueue(route.getFileName(),	route.getFilePath());
				UploadFile.start();
				UploadFile.flush();

				subject = csvSubject();
				String fileUrl = Route.buildUrl(routeId, "csv");
				AppLog.logFormatted("RouteInfoActivity emailRouteData", "%s", fileUrl);

				String msg = AppUtils.localize("EmailCSVFileURLFmt");
				// The localized format takes the URL as its argument, and the shared email footer
				// is appended after a newline.
				body = AppUtils.format(msg, fileUrl)
						.concat(AppUtils.format("\n%s", AppUtils.getEmailFooter()));
				ok = true;
			}
		}

		if (ok) {
			// With AppUtils.simulateEmail set, subject and body are only displayed in an alert.
			if (AppUtils.simulateEmail) {
				// Show the message in a dialog instead of sending it
				AppAlertDialog alert = new AppAlertDialog(getActivityContext());
				alert.setTitle(subject);
				alert.setMessageText(body);
				alert.setPositiveLabel(AppUtils.localize("OK"));
				alert.show();
			} else {
				AppUtils.sendEmail(getActivityContext(), null, subject, body, csvFile);
			}
		} else {
			AppAlertDialog alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(AppUtils.localize("NoRouteDataTitle"));
			alert.setMessageText(AppUtils.localize("NoRouteDataMessage"));
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.show();
		}
	}

	private String csvSubject() {
		// The subject joins app name, localized route header and route name with single spaces;
		// the same text is used for sharing.
		return AppUtils.format("%s %s %s", AppUtils.getAppName(),
				AppUtils.localize("CSVHeaderRoute"),
				Route.getRouteName(routeId));
	}

	/**
	 * Stores a new progress dialog and routes its ready callback to email or share; targets other
	 * than Email and Share do nothing and the dialog stays in progressDialog.
	 */
	private void prepareRouteData(final ExportTarget target, final ExportFormat fileFormat) {
		progressDialog = new AppAlertDialog2(getActivityContext());
		progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
		progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
			@Override
			void onReady() {
				if (target == ExportTarget.Email) {
					emailRouteData(fileFormat);
				} else if (target == ExportTarget.Share) {
					shareRouteData(fileFormat);
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * Static so it can be called from both the menu listener and onItemUpdated with any context;
	 * it opens a modal upgrade screen for the given feature.
	 */
	private static void showUpgrade(Feature feature, Context context) {
		UpgradeActivity.UpgradeArgs builder = new UpgradeActivity.UpgradeArgs();
		builder.setFeatureId(feature);
		builder.setDismissalKind("back");
		builder.setModal(true);
		builder.launch(context);
	}
	/**
	 * Unlike the email and share paths, this builds the CSV before releasing the progress dialog.
	 */
	private void openRouteData() {
		AppLog.logWithTag("RouteInfoActivity openRouteData", "csvFile");
		RouteCsvFile route = new RouteCsvFile(loadRunIds(), csvFileName());

		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}

		if (route.getFile() != null) {
			// setKeepFile(true) is called only here, where the file is passed to AppUtils.openFile
			// with a text/csv type.
			route.setKeepFile(true);
			AppUtils.openFile(getActivityContext(), route.getFile(), "text/csv");
		} else {
			AppAlertDialog alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(AppUtils.localize("NoRouteDataTitle"));
			alert.setMessageText(AppUtils.localize("NoRouteDataMessage"));
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.show();
		}
	}

	/**
	 * Mirrors emailRouteData: a null file leaves shareContent null, and that alone triggers the
	 * no-route-data alert.
	 */
	private void shareRouteData(ExportFormat fileFormat) {
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}

		AppUtils.ShareContent shareContent = null;
		if (fileFormat == ExportFormat.CSVFile) {
			AppLog.logWithTag("RouteInfoActivity shareRouteData", "csvFileAttachment");

			RouteCsvFile route = new RouteCsvFile(loadRunIds(), csvFileName());
			if (route.getFile() != null) {
				// The attachment variant shares the file itself as text/csv titled with the file
				// name.
				shareContent = new AppUtils.ShareContent();
				shareContent.file = route.getFile();
				shareContent.mimeType = "text/csv";
				shareContent.subject = csvSubject();
				shareContent.title = route.getFileName();
			}
		} else if (fileFormat == ExportFormat.CSVURL) {
			AppLog.logWithTag("RouteInfoActivity shareRouteData", "csvFileURL");

			RouteCsvFile route = new RouteCsvFile(loadRunIds(), csvFileName());

			if (route.getFile() != null) {
				UploadFile.enqueue(route.getFileName(), route.getFilePath());
				UploadFile.start();
				UploadFile.flush();

				// The link variant uploads the file first, then shares only the URL as text/plain,
				// using the subject text as both title and subject.
				shareContent = new AppUtils.ShareContent();
				shareContent.url = Route.buildUrl(routeId, "csv");
				shareContent.mimeType = "text/plain";
				shareContent.title = shareContent.subject = csvSubject();
			}
		}

		if (shareContent != null) {
			AppUtils.share(getActivityContext(), shareContent);
		} else {
			AppAlertDialog alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(AppUtils.localize("NoRouteDataTitle"));
			alert.setMessageText(AppUtils.localize("NoRouteDataMessage"));
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.show();
		}
	}

	/**
	 * Collects the ids of own, non-path, non-imported runs on this route. The run held in RunModel
	 * is left out unless its state is Review, so a run in progress is not exported.
	 */
	private Set<Integer> loadRunIds() {
		Set<Integer> runIds = new HashSet<>();
		// The RunModel run id starts as the candidate to exclude and is replaced with -1 when that
		// run is in Review state; the isValidRunId test below then picks the query.
		int exclude_runId = RunModel.getRunId();
		if (RunStore.isValidRunId(exclude_runId) && (RunModel.getRunState() == RunState.Review)) {
			exclude_runId = -1;
		}
		SqlStatement statement;
		// Both queries keep only competitor 0, non-path and non-imported runs of this route; the
		// first one also leaves out the excluded run.
		if (RunStore.isValidRunId(exclude_runId)) {
			statement = new SqlStatement("SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0 AND routeID=? AND runID<>?");
			statement.bindInt(routeId);
			statement.bindInt(exclude_runId);
		} else {
			statement = new SqlStatement("SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0 AND routeID=?");
			statement.bindInt(routeId);
		}
		// Each step adds one runID; the HashSet drops duplicates, and an empty set is handed to
		// RouteCsvFile as is.
		while (statement.step()) {
			runIds.add(statement.getInt());
		}
		statement.close();

		return runIds;
	}
}
