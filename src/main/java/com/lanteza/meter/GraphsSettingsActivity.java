package com.lanteza.meter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * Settings screen for the list of graphs.
 */
public final class GraphsSettingsActivity extends AbstractListFragment {
	/**
	 * Row layout for the list: section 0 holds one type-0 row per graph and then the type-1 reset
	 * row; section 1 holds the type-3 smoothing toggle.
	 */
	private EventLog settingsModel;

	/**
	 * Creates a swatch.
	 * @param selectedIndex The selected index
	 * @return The swatch
	 */
	private Drawable createSwatch(int selectedIndex) {
		boolean isSmallView = AppUtils.isSmallScreen();
		// Sizes are density-independent units converted to pixels; small screens use shorter bars.
		float rectWidth = AppUtils.dpToPx(16.0f);
		float rectHeight = AppUtils.dpToPx(isSmallView ? 7.0f : 12.0f);
		float gap = AppUtils.dpToPx(3.0f);
		float innerPadding = AppUtils.dpToPx(6.0f);
		int count = GraphsManager.getGraphs().size();
		int bitmapWidth = (int) (rectWidth + (innerPadding * 2.0f));
		// Height holds count bars, count - 1 gaps and padding on both sides. For 3 graphs at 12, 3
		// and 6 units: 36 + 6 + 12 = 54 units.
		int bitmapHeight = (int) ((rectHeight * count) + (gap * (count - 1)) + (innerPadding * 2.0f));
		// A zero-graph list still gives a positive height here, since only the negative gap term
		// shrinks and padding remains.
		Bitmap drawable = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawable);
		Paint drawTool1 = new Paint();
		drawTool1.setStyle(Paint.Style.FILL);
		drawTool1.setColor(Colors.blackColor);
		Paint drawTool2 = new Paint();
		drawTool2.setStyle(Paint.Style.FILL);
		drawTool2.setColor(Colors.gray80p);
		// Draws one bar per graph, black at selectedIndex and gray elsewhere, so the swatch shows
		// which slot this row occupies.
		for (int i = 0; i < count; i++) {
			float rectTop = (i * (rectHeight + gap)) + innerPadding;
			float rectRight = innerPadding + rectWidth;
			float rectBottom = rectTop + rectHeight;
			if (i == selectedIndex) {
				canvas.drawRect(innerPadding, rectTop, rectRight, rectBottom, drawTool1);
			}
			else {
				canvas.drawRect(innerPadding, rectTop, rectRight, rectBottom, drawTool2);
			}
		}
		return new BitmapDrawable(MeterApplication.getContext().getResources(), drawable);
	}

	/**
	 * Moves a graph to another index and saves the list.
	 * @param row            Current index of the graph
	 * @param newPlayerIndex New index of the graph
	 */
	private void moveGraph(int row, int newPlayerIndex) {
		// Edits the shared list in place; removing first shifts later items down, so
		// newPlayerIndex is an index in the shortened list.
		List<GraphSettings> graphs = GraphsManager.getGraphs();
		GraphSettings model = graphs.get(row);
		graphs.remove(row);
		graphs.add(newPlayerIndex, model);
		GraphsManager.save();
	}

	/**
	 * Rebuilds the row layout of the table.
	 */
	private void reloadSettings() {
		settingsModel = EventLog.create();
		settingsModel.startMarker();
		int i = 0;
		int size = GraphsManager.getGraphs().size();
		// Adds exactly one type-0 row per graph; bindItem uses the row position as the graph
		// index, so the two must stay matched.
		while (i < size) {
			settingsModel.addKey(0);
			i++;
		}
		settingsModel.addKey(1);
		settingsModel.startMarker();
		settingsModel.addKey(3);
	}

	/**
	 * Marks the active instance as "started" and applies any pending content updates.
	 */
	@Override
	void markStarted() {
		super.markStarted();
		reloadSettings();
		TableView.reloadData(getListView());
	}

	/**
	 * Binds the target row to the provided value.
	 * @param row  The index of the section
	 * @param position  The index of the row
	 * @param cell Cell to bind
	 * @return The corresponding item
	 */
	@Override
	TableCell bindItem(int row, int position, TableCell cell) {
		TableCell cell6;
		int findIdByPair = settingsModel.findIdByPair(row, position);
		// Builds a cell only when no recycled one is given; the style depends on the row type.
		if (cell == null) {
			switch (findIdByPair) {
				case 0:
					cell6 = new TableCell(getActivityContext());
					cell6.setStyle(TableCell.CellStyle.Value1);
					cell6.setSelectionStyle(TableCell.SelectionStyle.None);
					cell6.setAccessoryType(TableCell.AccessoryType.None);
					break;
				// Type 2 is handled here and in the bind switch, but reloadSettings never adds
				// that key, so no row of type 2 appears.
				case 2:
				case 3:
					cell6 = new TableCell(getActivityContext());
					cell6.setSelectionStyle(TableCell.SelectionStyle.None);
					cell6.setAccessoryType(TableCell.AccessoryType.None);
					break;
				default:
					cell6 = new TableCell(getActivityContext());
					cell6.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell6.setAccessoryType(TableCell.AccessoryType.None);
					break;
			}
		}
		else
			cell6 = cell;
		// Clears any image left on a recycled cell; only graph rows set a new one.
		cell6.setImage(null);
		switch (findIdByPair) {
			case 0:
				// position indexes the graph list directly, which holds because graph rows come
				// first in section 0.
				cell6.setDetailText(GraphView2.graphTitle(GraphsManager.getGraphs().get(position).axisMode));
				cell6.setImage(createSwatch(position));
				break;
			case 1:
				cell6.setText(AppUtils.localize("ResetButtonRunViewLabel"));
				cell6.setTextGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case 2:
				cell6.setText(AppUtils.localize("SettingsGraphsLimitEnabled"));
				// Updates the in-memory flag, then the settings row with key 1, then notifies the
				// model so views redraw with the new limit.
				cell6.createAccessory(GraphsManager.limitEnabled, new ToggleCheckBox.CheckedChangeListener() {
					/**
					 * Notifies the observer when the toggle changes.
					 * @param active The toggle that changed
					 * @param tag    The new checked state
					 * @return true to accept the change
					 */
					@Override
					boolean onCheckedChange(ToggleCheckBox active, boolean tag) {
						GraphsManager.limitEnabled = tag;
						SqlStatement stmt3 = new SqlStatement("UPDATE settings SET graphsLimitEnabled=? WHERE key=1");
						stmt3.bindBoolean(tag);
						stmt3.step();
						stmt3.close();
						RunModel.notifyModelUpdated();
						return true;
					}
				});
				break;
			case 3:
				cell6.setText(AppUtils.localize("SAESmoothElevationGraph"));
				// Saves to the same settings row but sends no model notification, unlike the limit
				// toggle.
				cell6.createAccessory(GraphsManager.smoothElevation, new ToggleCheckBox.CheckedChangeListener() {
					/**
					 * Notifies the observer when the toggle changes.
					 * @param active The toggle that changed
					 * @param tag    The new checked state
					 * @return true to accept the change
					 */
					@Override
					boolean onCheckedChange(ToggleCheckBox active, boolean tag) {
						GraphsManager.smoothElevation = tag;
						SqlStatement stmt6 = new SqlStatement("UPDATE settings SET smoothElevationGraph=? WHERE key=1");
						stmt6.bindBoolean(tag);
						stmt6.step();
						stmt6.close();
						return true;
					}
				});
				break;
		}
		return cell6;
	}

	/**
	 * Handles a tap on the specified row.
	 * @param row  The index of the section
	 * @param position  The index of the row
	 * @param cell The tapped cell
	 */
	@Override
	void onItemUpdated(int row, int position, TableCell cell) {
		if (settingsModel.findIdByPair(row, position) == 1) {
			AppAlertDialog alertDialog2 = new AppAlertDialog(getActivityContext());
			alertDialog2.setTitle(AppUtils.localize("AreYouSureTitle"));
			alertDialog2.setNegativeLabel(AppUtils.localize("No"));
			alertDialog2.setPositiveLabel(AppUtils.localize("Yes"));
			alertDialog2.setListener(new AppAlertDialog.AlertDialogListener() {
				/**
				 * Handles the positive action.
				 */
				@Override
				void onPositive() {
					// Restores the default graph list, then rebuilds the row layout before
					// reloading the table so counts match.
					GraphsManager.createDefaults();
					reloadSettings();
					TableView.reloadData(getListView());
				}
			});
			alertDialog2.show();
		}
	}

	/**
	 * Shows the move/delete menu for a graph row.
	 * @param row         The index of the section
	 * @param position         The index of the row
	 * @param cell        The cell the menu is anchored to
	 * @return true if the menu was shown; otherwise false
	 */
	@Override
	boolean canMoveItem(int row, int position, TableCell cell) {
		int type2 = settingsModel.findIdByPair(row, position);
		if (type2 != 0) return false;
		int graphCount = GraphsManager.getGraphs().size();
		// Shows no menu for one or zero graphs, so the last graph can be neither moved nor
		// deleted.
		if (graphCount <= 1) {
			return false;
		}
		PopupMenuHelper popupMenu1 = new PopupMenuHelper(getActivityContext(), cell);
		// Move Up and Move Down appear only where a neighbour exists, so moveGraph never gets an
		// index past either end.
		if (position > 0) popupMenu1.addItem(0, AppUtils.localize("MoveUp"));
		if (position < (graphCount - 1)) popupMenu1.addItem(1, AppUtils.localize("MoveDown"));
		popupMenu1.addItem(2, AppUtils.localize("Delete"));
		popupMenu1.addOption(3, AppUtils.localize("Cancel"));
		popupMenu1.setListener(new PopupMenuHelper.ItemSelectionListener() {
			/**
			 * Handles the item selected.
			 * @param helper5 Menu helper
			 * @param column2 Id of the selected option
			 */
			@Override
			void onItemSelected(PopupMenuHelper helper5, int column2) {
				if (column2 == 0) {
					moveGraph(position, position - 1);
					reloadSettings();
					// A move changes only two rows, so just those are refreshed; deleting changes
					// the row count and needs a full reload.
					TableView.reloadRow(getListView(), row, position);
					TableView.reloadRow(getListView(), row, position - 1);
				}
				else if (column2 == 2) {
					// Deleting is direct and unconfirmed; the menu above guarantees at least one
					// graph remains.
					GraphsManager.getGraphs().remove(position);
					GraphsManager.save();
					reloadSettings();
					TableView.reloadData(getListView());
				}
				else if (column2 == 1) {
					moveGraph(position, position + 1);
					reloadSettings();
					TableView.reloadRow(getListView(), row, position);
					TableView.reloadRow(getListView(), row, position + 1);
				}
			}
		});
		popupMenu1.show();
		return true;
	}

	/**
	 * Gets the total item count.
	 * @return The total number of available items
	 */
	@Override
	int getItemCount() {
		return settingsModel.sizeHint();
	}

	/**
	 * Gets the number of items.
	 * @param row  The index of the section
	 * @return The number of rows in the section
	 */
	@Override
	int getItemType(int row) {
		return settingsModel.countInMarker(row);
	}

	/**
	 * Gets the span count.
	 * @return The span count
	 */
	@Override
	int getSpanCount() {
		return settingsModel.markerCount();
	}

	/**
	 * Gets the row type.
	 * @param row  The index of the section
	 * @param position  The index of the row
	 * @return The row type
	 */
	@Override
	int getPosition(int row, int position) {
		return settingsModel.findIdByPair(row, position);
	}

	/**
	 * Adds the elements to the action bar.
	 * @param menu Options menu
	 * @return Always true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(AppUtils.localize("Add"));
		menuItem.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem clickedItem) {
				final ChoiceDialog2 dialog1 = new ChoiceDialog2(getActivityContext());
				dialog1.setTitle(AppUtils.localize("Graph"));
				dialog1.addItems(GraphView2.metricOptions());
				dialog1.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					/**
					 * Handles the selection of a choice option.
					 * @param item Data item
					 */
					@Override
					void onChoiceSelected(int item) {
						final MetricType v1 = MetricType.fromValue(item);
						// Adding a graph takes two steps, a metric type and then a metric kind;
						// None at either step cancels.
						if (v1 != MetricType.None) {
							ChoiceDialog2 dialog4 = new ChoiceDialog2(getActivityContext());
							dialog4.setTitle(AppUtils.localize("Graph"));
							dialog4.addItems(GraphView2.statOptionsFor(v1));
							dialog4.setListener(new ChoiceDialog2.ChoiceDialogListener() {
								/**
								 * Handles the selection of a choice option.
								 * @param id4 Code of the selected metric kind
								 */
								@Override
								void onChoiceSelected(int id4) {
									MetricKind statType2 = MetricKind.fromCode(id4);
									if (statType2 != MetricKind.None) {
										GraphSettings model = new GraphSettings();
										model.axisMode = GraphView2.graphKindFor(v1, statType2);
										// New graphs go to the top of the list, then the layout is
										// rebuilt and the table reloaded.
										GraphsManager.getGraphs().add(0, model);
										GraphsManager.save();
										reloadSettings();
										TableView.reloadData(getListView());
									}
								}

								/**
								 * Retrieves the selected choice identifier.
								 * @return Identifier of the selected item
								 */
								@Override
								Integer getSelectedChoice() {
									return null;
								}
							});
							dialog4.show();
						}
					}

					/**
					 * Retrieves the selected choice identifier.
					 * @return Identifier of the selected item
					 */
					@Override
					Integer getSelectedChoice() {
						return null;
					}
				});
				dialog1.show();
				return true;
			}
		});
		return true;
	}

	/**
	 * Handles initialization required once the activity has been shown.
	 */
	@Override
	void onContentReady() {
		super.onContentReady();
		getListView().setStyle(TableView.TableStyle.Grouped);
		GraphsSettingsRoute route = new GraphsSettingsRoute(getIntent());
		String title = route.getTitle();
		// A blank or missing route title falls back to the default graphs title.
		setTitle(AppUtils.isBlank(title) ? AppUtils.localize("TabGraphs") : title);
	}

	/**
	 * Route that launches this activity, with an optional title.
	 */
	final static class GraphsSettingsRoute extends MeterBaseActivity.ActivityIntentExtras {
		String getTitle() {
			// The key is prefixed through prefixedKey, so setTitle and getTitle must both use this
			// same name.
			return getIntent2().getStringExtra(prefixedKey("title"));
		}
		void setTitle(String title) {
			getIntent2().putExtra(prefixedKey("title"), title);
		}

		GraphsSettingsRoute(Intent _intent) {
			super(_intent);
		}

		GraphsSettingsRoute() {
			super(GraphsSettingsActivity.class);
		}
	}
}
