/*
 * Creates the marker icons and path rows drawn over a chart, and adds paths to the base overlay
 * with a start-at-marker flag. The flag comes from comparing the path given to setPath with a
 * frame derived from the incoming path's bounds. setPath must therefore come first for the
 * comparison to happen; until then every added path starts at a marker.
 */
package com.lanteza.meter;

final class ChartPaths extends OverlayRenderer {

    /**
     * Reference path for the overlap test in addPath; null until setPath is called.
     */
    private ItemRow path;

    ChartPaths() {
        path = null;
    }

    /**
     * The best, current, median and worst markers are all created selected; only the competitor
     * marker differs, taking an index instead.
     */
    static TileIcon createBestIcon(FloatVector2 position) {
        TileIcon icon = new TileIcon("icon_best", position, false, false);
        icon.setSelected(true);
        return icon;
    }

    static TileIcon createCurrentIcon(FloatVector2 position) {
        TileIcon icon = new TileIcon("icon_current", position, false, false);
        icon.setSelected(true);
        return icon;
    }

    static TileIcon createCompetitorIcon(int index, FloatVector2 position) {
        TileIcon icon = new TileIcon("icon_competitor", position, false, false);
        icon.setIconIndex(index);
        return icon;
    }

    static TileIcon createMedianIcon(FloatVector2 position) {
        TileIcon icon = new TileIcon("icon_median", position, false, false);
        icon.setSelected(true);
        return icon;
    }

    static TileIcon createWorstIcon(FloatVector2 position) {
        TileIcon icon = new TileIcon("icon_worst", position, false, false);
        icon.setSelected(true);
        return icon;
    }

    /**
     * The current and official rows differ only in id, color, the boolean flag and line width (3
     * versus 4).
     */
    static ItemRow createCurrentPath(ValueSource source, String title) {
        return new ItemRow("path_current", source, Colors.cyanTranslucent75, false, 3.0f, title);
    }

    static ItemRow createOfficialPath(ValueSource source, String title) {
        return new ItemRow("path_official", source, Colors.magentaDark70, true, 4.0f, title);
    }

    void setPath(ItemRow item) {
        path = item;
    }

    @SuppressWarnings("ConstantConditions")
    void addPath(ItemRow item) {
        // Stays true when there is no reference path, when the item is the reference itself, or
        // when either frame has no area.
        boolean startAtMarker = true;
        if (path != null && path != item) {
            Frame targetFrame = path.getSource().bounds();
            float areaT = targetFrame.getWidth() * targetFrame.getHeight();
            if (areaT > 0.0f) {
                Frame sourceFrame = item.getSource().bounds();
                LayoutUtil.CenterPoint sourceCenter = new LayoutUtil.CenterPoint();
                LayoutUtil.computeCenter(sourceFrame, sourceCenter);
                double width = sourceFrame.getWidth();
                double height = sourceFrame.getHeight();
                // Worked trace: width 400 and center x 200 give (400 - 400 / 200 * 400) / 2 =
                // -200; in general the result equals -100 * width / centerX, and the same holds
                // for y.
                double centerOffsetX = (width - width / sourceCenter.getCenterX() * (sourceCenter.getCenterX() + 200.0)) / 2.0;
                double centerOffsetY = (height - height / sourceCenter.getCenterY() * (sourceCenter.getCenterY() + 200.0)) / 2.0;
                Frame interiorFrame = Frame.inset(sourceFrame, (float)centerOffsetX, (float)centerOffsetY);
                if (interiorFrame.getWidth() * interiorFrame.getHeight() > 0.0) {
                    // Only a small overlap between the current path and the new path's interior clears the flag
                    Frame overlap = Frame.intersection(targetFrame, interiorFrame);
                    float areaO = overlap == null ? 0.0f : overlap.getWidth() * overlap.getHeight();
                    // The ratio is overlap area over reference area. For example, 50 / 100 = 0.5
                    // is below 0.8 and gives false, while 90 / 100 keeps true. A null intersection
                    // counts as zero overlap.
                    startAtMarker = !(areaO / areaT < 0.8f);
                }
            }
        }
        super.addLine(item, startAtMarker);
    }

    Frame viewBounds(boolean boundedBySelection) {
        return LayoutUtil.fitFrame(getBounds(), boundedBySelection);
    }

}
