/*
 * Map overlay renderer with static factories for named map icons and path rows. Best, current,
 * median and worst icons are created selected; competitor icons instead carry an index. Paths
 * built by currentPath and officialPath are added as lines through addPath. The instance keeps a
 * visibility flag that isVisible reports.
 */
package com.lanteza.meter;

final class MapStyles extends OverlayRenderer {
	/**
	 * Both sizes are 2dp, converted once when the class loads and passed as the fifth ItemRow
	 * argument.
	 */
	private static final float bestIconSize = AppUtils.dpToPx(2.0f);
	private static final float medianIconSize = AppUtils.dpToPx(2.0f);
	private final boolean flag;
	private final DistanceUnit2 units;
	private final boolean visible;

	MapStyles(boolean flag, DistanceUnit2 units, boolean visible) {
		this.flag = flag;
		this.units = units;
		this.visible = visible;
	}

	static TileIcon bestIcon(FloatVector2 position) {
		TileIcon result = new TileIcon("icon_best", position, true, false);

		result.setSelected(true);
		return result;
	}

	static TileIcon currentIcon(FloatVector2 position) {
		TileIcon result = new TileIcon("icon_current", position, true, false);

		result.setSelected(true);
		return result;
	}

	/**
	 * Not marked selected, unlike the other icons; the index is passed to setIconIndex instead.
	 */
	static TileIcon competitorIcon(int index, FloatVector2 position) {
		TileIcon result = new TileIcon("icon_competitor", position, true, false);

		result.setIconIndex(index);
		return result;
	}

	static TileIcon medianIcon(FloatVector2 position) {
		TileIcon result = new TileIcon("icon_median", position, true, false);

		result.setSelected(true);
		return result;
	}

	static TileIcon worstIcon(FloatVector2 position) {
		TileIcon result = new TileIcon("icon_worst", position, true, false);

		result.setSelected(true);
		return result;
	}

	/**
	 * Differs from officialPath only in id, colour (Colors.pureBlue versus Colors.magentaHalf),
	 * the boolean argument (false versus true) and the size constant.
	 */
	static ItemRow currentPath(ValueSource runData, String color) {
		return new ItemRow(
				"path_current",
				runData,
				Colors.pureBlue,
				false, bestIconSize,
				color
		);
	}

	static ItemRow officialPath(ValueSource runData, String color) {
		return new ItemRow(
				"path_official",
				runData,
				Colors.magentaHalf,
				true,
				medianIconSize,
				color
		);
	}

	void addPath(ItemRow path) {
		// Always passes true as the second addLine argument.
		addLine(path, true);
	}

	boolean isVisible() {
		return visible;
	}
}
