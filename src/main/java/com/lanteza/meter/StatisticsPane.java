/*
 * Holds the list of stat cells for the statistics page and lays them out as a row-major grid. The
 * grid's shape depends on screen orientation, screen size, the chosen text size and the pane's
 * share of the screen. computeGrid drives the layout, and cellIndex, positionOf, getStatAt,
 * getSubtitle and renderGridIcon all call it, so each sees any smaller text size it has just
 * stored. handle writes the text size and stats list, and restoreState reads them back.
 * restoreState also pads the list to twelve, so every index below twelve stays valid.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StatisticsPane extends BasePane
{
	/**
	 * Recomputed from the device check in both the constructor and restoreState; this class's
	 * handle does not encode it.
	 */
	private boolean compactMode;
	private SizeCategory textSize;
	/**
	 * Cell data in row-major order; a list index here is the same number that cellIndex produces
	 * for a grid position.
	 */
	private ArrayList<StatsItemColor> stats;

	StatisticsPane()
	{
		compactMode = MeterApplication.isSupportedDevice();
		textSize = SizeCategory.Small;
		stats = new ArrayList<>();

		// Twelve default cells match the largest fixed layouts in computeGridMetrics, 6 by 2 and 3
		// by 4.
		for (int i = 0; i < 12; ++i)
		{
			StatsItemColor item = new StatsItemColor();
			stats.add(item);
		}
	}

	@Override
	public void handle(JsonEncoder encoder)
	{
		super.handle(encoder);

		// The page type code is written under kStopwatchPaneID; restoreState in this class does
		// not read it back.
		encoder.encodeInt(PageType.Stats.getCode(), "kStopwatchPaneID");
		encoder.encodeInt(textSize.getValue(), "kTextSize");
		encoder.encodeArrayList(stats, "kStatsArray");
	}

	@Override
	public void restoreState(ObjectDecoder decoder)
	{
		super.restoreState(decoder);

		compactMode = MeterApplication.isSupportedDevice();
		// An unknown stored value maps to SizeCategory.None, which is replaced by Small just
		// below.
		textSize = SizeCategory.fromValue(decoder.getInt("kTextSize"));
		if (textSize == SizeCategory.None)
		{
			textSize = SizeCategory.Small;
		}

		stats = new ArrayList<>();
		JSONArray temp = decoder.getJsonArray("kStatsArray");
		int count = temp.length();
		for (int index = 0; index < count; ++index)
		{
			// optJSONObject gives null for entries that are not objects, so those entries are
			// dropped rather than failing the whole restore.
			JSONObject jo = temp.optJSONObject(index);
			if (jo == null)
			{
				continue;
			}

			ObjectDecoder statsDecoder = new ObjectDecoder(jo);
			StatsItemColor statsItem = new StatsItemColor();
			statsItem.loadState(statsDecoder);

			stats.add(statsItem);
		}

		// Pads back up to twelve cells when fewer were stored; a longer stored list is kept whole,
		// because remaining is then zero or negative.
		int remaining = 12 - stats.size();
		if (remaining > 0)
		{
			for (int i = 0; i < remaining; ++i)
			{
				StatsItemColor item = new StatsItemColor();
				stats.add(item);
			}
		}
	}

	@Override
	View createView(Context context, ObservingFragment holder, FragmentManager fm)
	{
		RunStatsGrid grid = new RunStatsGrid(context);
		grid.setModel(this);

		// Every stored stat gets a row, including ones outside the grid that computeGrid currently
		// shows, and each is passed its list index.
		int count = getStatCount();
		for (int i = 0; i < count; ++i)
		{
			StatsItemColor stat = getStat(i);
			grid.assignRow(stat.getStatsItemId(), stat.getTextColor(), i);
		}

		return grid;
	}

	@Override
	String getTitle()
	{
		return AppUtils.localize("SettingsStatistics");
	}

	@Override
	String getSubtitle()
	{
		GridMetrics metrics = computeGrid();
		int rows = metrics.getRows();
		int columns = metrics.getTextSize();

		String result = "";

		// Walks only the visible cells in row-major order, so titles are joined left to right and
		// then top to bottom.
		for (int row = 0; row < rows; ++row)
		{
			for (int col = 0; col < columns; ++col)
			{
				StatsItemColor stat = getStatAt(row, col);
				if (stat.getStatsItemId() != MetricType4.None)
				{
					result = AppUtils.join(result, ", ", AppUtils.getMetricTitle(stat.getStatsItemId()));
				}
			}
		}

		// Null rather than an empty string when every visible cell is MetricType4.None.
		return result.length() <= 0 ? null : result;
	}

	@Override
	StopwatchSettingsPaneActivity.PaneArgs getAnimation()
	{
		return new StopwatchSettingsPaneStatsActivity.StatsPaneArgs();
	}

	@Override
	JSONObject toJson()
	{
		JSONObject result = new JSONObject();
		// The key and value are fixed strings, so the checked JSONException is ignored.
		try { result.put("paneID", "stats"); } catch (JSONException ex) {}
		return result;
	}

	@Override
	boolean isAvailable()
	{
		return true;
	}

	// Grid management.

	static GridMetrics computeGridMetrics(SizeCategory category)
	{
		// Picks a base grid from the screen shape and the size category. For example, a 1080 by
		// 1920 portrait screen with Small gives 6 rows and 2 columns. An 800 by 480 landscape
		// screen with Large falls to the last else and gives 2 rows and 3 columns.
		Point size = AppUtils.getScreenSize();
		int width = size.x;
		int height = size.y;

		// These defaults of 4 rows in one column stay when no branch below changes them, as in
		// tall portrait with a category that is neither Small nor Large.
		int rows = 4;
		int columns = 1;

		// The test is strict, so a square screen counts as landscape.
		if (height > width) // Portrait
		{
			if (height > 480)
			{
				if (category == SizeCategory.Small)
				{
					rows = 6;
					columns = 2;
				}
				else if (category == SizeCategory.Large)
				{
					rows = 3;
				}
			}
			else
			{
				if (category == SizeCategory.Small)
				{
					columns = 2;
				}
				else if (category == SizeCategory.Large)
				{
					rows = 2;
				}
				else
				{
					rows = 3;
				}
			}
		}
		else // Landscape
		{
			if (width <= 480)
			{
				if (category == SizeCategory.Small)
				{
					rows = 3;
					columns = 3;
				}
				else
				{
					rows = 2;
					columns = 2;
				}
			}
			else
			{
				if (category == SizeCategory.Small)
				{
					rows = 3;
					columns = 4;
				}
				else
				{
					rows = 2;
					columns = 3;
				}
			}
		}

		return new GridMetrics(rows, columns, category);
	}

	/**
	 * Draws a small map of the grid in which the cell for list index id is filled with that stat's
	 * color and the other cells are gray. In dark theme it sits on a rounded black backing. Sizes
	 * are in dp: a 3 row by 2 column grid is 2*8+2+6 = 24 dp wide and 3*5+2*2+6 = 25 dp tall
	 * before conversion to pixels.
	 */
	Drawable renderGridIcon(int id)
	{
		final float squareWidthDp = 8f;
		final float spacingWidthDp = 2f;
		final float squareHeightDp = 5f;
		final float spacingHeightDp = 2f;
		final float padding = 3f;

		float squareWidth = AppUtils.dpToPx(squareWidthDp);
		float spacingWidth = AppUtils.dpToPx(spacingWidthDp);
		float squareHeight = AppUtils.dpToPx(squareHeightDp);
		float spacingHeight = AppUtils.dpToPx(spacingHeightDp);
		float pad = AppUtils.dpToPx(padding);

		GridMetrics metrics = computeGrid();
		int rows = metrics.getRows();
		int columns = metrics.getTextSize();

		GridPosition position = positionOf(id);
		int row = position.getRow();
		int column = position.getColumn();

		Drawable result = null;

		StatsItemColor stat = getStatAt(row, column);
		// An id whose cell falls outside the current grid gets a null stat from getStatAt, so the
		// method returns a null drawable.
		if (stat != null)
		{
			float totalWidth = columns * squareWidth + (columns - 1) * spacingWidth + (pad * 2);
			float totalHeight = rows * squareHeight + (rows - 1) * spacingHeight + (pad * 2);

			// The casts truncate fractional pixel sizes.
			Bitmap bitmap = Bitmap.createBitmap((int)totalWidth, (int)totalHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			boolean isDarkTheme = StopwatchSettings.isBlackBackground();
			if (isDarkTheme)
			{
				float radius = AppUtils.dpToPx(3f);

				Paint bkgFill = new Paint();
				bkgFill.setStyle(Paint.Style.FILL);
				bkgFill.setColor(Colors.blackColor);
				canvas.drawRoundRect(new RectF(0, 0, totalWidth, totalHeight), radius, radius, bkgFill);
			}

			Paint activeFill = new Paint();
			activeFill.setStyle(Paint.Style.FILL);
			// The active color is looked up with SensorSource.Phone and the current theme flag.
			activeFill.setColor(StatsItemColor.colorResIdFor(stat.getTextColor(), isDarkTheme, SensorSource.Phone));

			Paint inactiveFill = new Paint();
			inactiveFill.setStyle(Paint.Style.FILL);
			inactiveFill.setColor(Colors.gray80p);

			for (int r = 0; r < rows; ++r)
			{
				for (int c = 0; c < columns; ++c)
				{
					float left = c * (squareWidth + spacingWidth) + pad;
					float top = r * (squareHeight + spacingHeight) + pad;
					float right = left + squareWidth;
					float bottom = top + squareHeight;

					if (r == row && c == column)
					{
						canvas.drawRect(left, top, right, bottom, activeFill);
					}
					else
					{
						canvas.drawRect(left, top, right, bottom, inactiveFill);
					}
				}
			}

			result = AppUtils.toDrawable(bitmap);
		}

		return result;
	}

	/**
	 * Maps a grid position to a list index in row-major order, or to -1 when it lies outside the
	 * current grid; with 2 columns, row 1 column 1 gives 3.
	 */
	int cellIndex(int row, int column)
	{
		GridMetrics metrics = computeGrid();
		int rows = metrics.getRows();
		int cols = metrics.getTextSize();

		if (row < 0 || row >= rows || column < 0 || column >= cols)
		{
			return -1;
		}

		return row * cols + column;
	}

	/**
	 * Compares by reference, so an equal but distinct object is not found and -1 is returned.
	 */
	int indexOfStat(StatsItemColor stats)
	{
		int index = -1;

		int count = getStatCount();
		for (int i = 0; i < count; ++i)
		{
			if (getStat(i) == stats)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * The inverse of cellIndex, without bounds checks: with 2 columns, id 5 gives row 2, column 1.
	 * The column count comes from computeGridMetrics, which never sets fewer than one column.
	 */
	GridPosition positionOf(int id)
	{
		GridMetrics metrics = computeGrid();
		int cols = metrics.getTextSize();
		return new GridPosition(id / cols, id % cols);
	}

	void setTextSize(final SizeCategory textSize)
	{
		this.textSize = textSize;
	}

	StatsItemColor getStat(int id)
	{
		// Ids out of range give null instead of throwing.
		if (id < 0 || id >= stats.size())
		{
			return null;
		}
		return stats.get(id);
	}

	StatsItemColor getStatAt(int row, int column)
	{
		int index = cellIndex(row, column);
		return index >= 0 ? stats.get(index) : null;
	}

	int getStatCount()
	{
		return this.stats.size();
	}

	/**
	 * Scales the base grid's row count by available, the ratio of getPaneSize to getWidth. It then
	 * searches from the current text size downward for the first size whose base rows fit.
	 * Example: Small in tall portrait has 6 rows; with available 0.5, maxItems is
	 * floor(6*0.5*1.05) = 3 and 3/6 = 0.5 fits, so Small is kept and 3 rows by 2 columns are
	 * returned.
	 */
	GridMetrics computeGrid()
	{
		double available = (double)getPaneSize() / getWidth();

		GridMetrics metrics = computeGridMetrics(textSize);
		// The 1.05 factor lets a share just under a whole row round up: 6 rows at 0.48 gives
		// floor(3.024) = 3 instead of 2.
		int maxItems = (int)Math.floor(metrics.getRows() * available * 1.05);
		int rows = 1;
		if (maxItems <= 0)
		{
			maxItems = 1;
		}

		int columns = metrics.getTextSize();
		// The local copy keeps the size held on entry, so the returned category and columns do not
		// follow a smaller size that the loop stores in the field; the next call starts from that
		// stored size.
		SizeCategory textSize = this.textSize;

		int size = textSize.getValue();
		// Steps the size value down by one until fromValue yields None, and stores the first size
		// whose base row count brings maxItems within available.
		while (SizeCategory.fromValue(size) != SizeCategory.None)
		{
			double numRows = (double)maxItems / computeGridMetrics(SizeCategory.fromValue(size)).getRows();
			if (numRows <= available)
			{
				// Save calculated text size.
				this.textSize = SizeCategory.fromValue(size);
				break;
			}
			--size;
		}

		if (textSize == SizeCategory.None)
		{
			textSize = SizeCategory.Small;
		}
		else
		{
			rows = maxItems;
		}

		// Rows is maxItems, except when the size on entry was None, in which case a single row is
		// returned.
		return new GridMetrics(rows, columns, textSize);
	}

	SizeCategory getTextSize()
	{
		return textSize;
	}

	/**
	 * Holds rows, columns and size category, none of which can change; getTextSize and getColumns
	 * both return the column count.
	 */
	static final class GridMetrics
	{
		private final int rows;
		private final int columns;
		private final SizeCategory textSize;

		GridMetrics(int rows, int columns, final SizeCategory textSize)
		{
			this.rows = rows;
			this.columns = columns;
			this.textSize = textSize;
		}

		int getTextSize()
		{
			return columns;
		}

		int getRows()
		{
			return rows;
		}

		int getColumns()
		{
			return columns;
		}
	}

	static final class GridPosition
	{
		private final int row;
		private final int column;

		GridPosition(int row, int column)
		{
			this.row = row;
			this.column = column;
		}

		int getColumn()
		{
			return column;
		}

		int getRow()
		{
			return row;
		}
	}
}
