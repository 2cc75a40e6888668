/*
 * Draws a vertical column of thin colored bars from a SegmentAdapter, one per cell, grouped into
 * sections. rebuild asks the adapter for section and cell counts and each cell's marked and
 * current flags, then replaces all child views. It draws one bar per cell when every cell fits at
 * least the minimum height, otherwise one bar per section. Each bar reports taps back through
 * onCellClick, and the adapter's onAttached fires once after the first layout, when the view has a
 * height to divide.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class SegmentedBarView extends LinearLayout {

    /**
     * Flags copied from the adapter during rebuild.
     */
    private static final class Cell {
        private boolean current;
        private boolean marked;
    }

    /**
     * Holds the cells of one section in adapter order.
     */
    private static final class Section {
        private final ArrayList<Cell> cells = new ArrayList<>();
    }

    /**
     * In each callback the first int is the section index and the second the cell index, as
     * rebuild passes them.
     */
    abstract static class SegmentAdapter {
        abstract void onAttached(SegmentedBarView view);

        abstract int countSections(SegmentedBarView view);

        abstract boolean isCurrent(SegmentedBarView view, int i, int i2);

        abstract boolean isMarked(SegmentedBarView view, int i, int i2);

        abstract int countCells(SegmentedBarView view, int i);

        abstract void onCellClick(SegmentedBarView view, int i, int i2);
    }

    /**
     * Bar colors: green for current, gray for marked, light gray for the rest.
     */
    private static final int lightGrayColor = Colors.rgba(0.7803921568627451, 0.7843137254901961, 0.792156862745098, 1.0);
    private static final int grayColor = Colors.rgba(0.5058823529411764, 0.5098039215686274, 0.5215686274509804, 1.0);
    private static final int greenColor = Colors.rgba(0.32941176470588235, 0.7254901960784313, 0.2784313725490196, 1.0);
    /**
     * Below this per-cell height rebuild switches to one bar per section.
     */
    private static final int minCellHeight = AppUtils.dpToPx(5.0f);
    private static final int cellSpacing = AppUtils.dpToPx(2.0f);
    /**
     * Gap between sections, twice the gap between cells.
     */
    private static final int sectionSpacing = (int) Math.round(cellSpacing * 2.0d);

    /**
     * Section count and the number of gaps between sections, which is zero for one section or
     * none.
     */
    private static final class SectionMetrics {
        final int lastIndex;
        final int sectionCount;

        SectionMetrics(int sectionCount, int lastIndex) {
            this.sectionCount = sectionCount;
            this.lastIndex = lastIndex;
        }
    }

    /**
     * Totals across all sections: cells, gaps between cells inside a section, and gaps between
     * sections.
     */
    private static final class GridMetrics {
        final int cellCount;
        final int gapCount;
        final int lastSectionIndex;

        GridMetrics(int cellCount, int gapCount, int lastSectionIndex) {
            this.cellCount = cellCount;
            this.gapCount = gapCount;
            this.lastSectionIndex = lastSectionIndex;
        }
    }

    /**
     * Held weakly so the view does not keep the context alive; if it is gone, rebuild skips
     * creating bars.
     */
    private WeakReference<Context> contextRef;
    private SegmentAdapter adapter;
    private ArrayList<Section> sections;
    /**
     * Ensures onAttached is sent only on the first layout pass.
     */
    private boolean laidOut;

    SegmentedBarView(Context context) {
        super(context);
        init(context);
    }

    private Context currentContext() {
        WeakReference<Context> weakReference = this.contextRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    private void init(Context context) {
        this.contextRef = new WeakReference<>(context);
        setOrientation(LinearLayout.VERTICAL);
        this.sections = new ArrayList<>();
    }

    /**
     * lastIndex is the count minus 1, floored at 0 so a single section has no gap.
     */
    private SectionMetrics measureSections() {
        int sectionCount = this.sections.size();
        int lastIndex = sectionCount > 1 ? sectionCount - 1 : 0;
        return new SectionMetrics(sectionCount, lastIndex);
    }

    /**
     * E.g. sections of 3, 1 and 0 cells give 4 cells, 2 inner gaps and lastSectionIndex 2.
     */
    private GridMetrics measureCells() {
        int cellCount = 0;
        int gapCount = 0;
        int sectionCount = this.sections.size();
        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            int sectionCells = this.sections.get(sectionIndex).cells.size();
            cellCount += sectionCells;
            if (sectionCells > 1) {
                gapCount += sectionCells - 1;
            }
        }
        int lastSectionIndex = sectionCount > 1 ? sectionCount - 1 : 0;
        return new GridMetrics(cellCount, gapCount, lastSectionIndex);
    }

    /**
     * Does nothing without an adapter and divides getHeight(), so before layout the height is 0
     * and the per-section fallback is taken.
     */
    void rebuild() {
        if (this.adapter == null) {
            return;
        }
        // Sections are dropped before the zero-section return, and with zero sections the old
        // bars are removed there too.
        this.sections.clear();
        int sectionCount = this.adapter.countSections(this);
        if (sectionCount == 0) {
            removeAllViews();
            return;
        }
        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            Section section = new Section();
            this.sections.add(section);
            int cellCount = this.adapter.countCells(this, sectionIndex);
            // Empty sections are still kept, so they take part in the per-section fallback.
            if (cellCount <= 0) {
                continue;
            }
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                Cell cell = new Cell();
                cell.marked = this.adapter.isMarked(this, sectionIndex, cellIndex);
                cell.current = this.adapter.isCurrent(this, sectionIndex, cellIndex);
                section.cells.add(cell);
            }
        }
        removeAllViews();
        int height = getHeight();
        GridMetrics metrics = measureCells();
        int gapHeight = metrics.gapCount * cellSpacing;
        int sectionExtra = metrics.lastSectionIndex * sectionSpacing;
        // E.g. height 300 px, two sections of 5 cells, cellSpacing 4 and sectionSpacing 8: (300 -
        // 8×4 - 1×8) / 10 = 26 px per cell.
        int cellHeight = (int) Math.floor((double) (height - gapHeight - sectionExtra) / (double) metrics.cellCount);
        if (cellHeight < minCellHeight) {
            // Too little room for every cell: draw one bar per section instead
            SectionMetrics sm = measureSections();
            // Each section bar gets an equal share after subtracting lastIndex times cellSpacing.
            int sectionHeight = (int) Math.floor((double) (height - sm.lastIndex * cellSpacing) / (double) sm.sectionCount);
            int total = this.sections.size();
            for (int sectionIndex = 0; sectionIndex < total; sectionIndex++) {
                Section section = this.sections.get(sectionIndex);
                boolean current = false;
                boolean markedAll = true;
                // A section bar is green if any cell is current and gray only if every cell is
                // marked, so an empty section shows gray.
                for (Cell cell : section.cells) {
                    if (!cell.marked) {
                        markedAll = false;
                    }
                    if (cell.current) {
                        current = true;
                    }
                }
                Context context = currentContext();
                if (context == null) {
                    continue;
                }
                View bar = new View(context);
                if (current) {
                    bar.setBackgroundColor(greenColor);
                } else if (markedAll) {
                    bar.setBackgroundColor(grayColor);
                } else {
                    bar.setBackgroundColor(lightGrayColor);
                }
                // Section bars report cell index 0 on tap.
                final int sectionIndexLocal = sectionIndex;
                bar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SegmentedBarView.this.adapter != null) {
                            SegmentedBarView.this.adapter.onCellClick(SegmentedBarView.this, sectionIndexLocal, 0);
                        }
                    }
                });
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, sectionHeight);
                int spacing = sectionIndex != 0 ? sectionSpacing : 0;
                if (spacing > 0) {
                    lp.setMargins(0, spacing, 0, 0);
                }
                addView(bar, lp);
            }
        } else {
            sectionCount = this.sections.size();
            for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
                Section section = this.sections.get(sectionIndex);
                int total = section.cells.size();
                for (int cellIndex = 0; cellIndex < total; cellIndex++) {
                    Cell cell = section.cells.get(cellIndex);
                    Context context = currentContext();
                    if (context == null) {
                        continue;
                    }
                    View bar = new View(context);
                    if (cell.current) {
                        bar.setBackgroundColor(greenColor);
                    } else if (cell.marked) {
                        bar.setBackgroundColor(grayColor);
                    } else {
                        bar.setBackgroundColor(lightGrayColor);
                    }
                    final int sectionIndexLocal = sectionIndex;
                    final int cellIndexLocal = cellIndex;
                    bar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SegmentedBarView.this.adapter != null) {
                                SegmentedBarView.this.adapter.onCellClick(SegmentedBarView.this, sectionIndexLocal, cellIndexLocal);
                            }
                        }
                    });
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, cellHeight);
                    // The first bar of a section gets the section gap, except in the first
                    // section; later bars in a section get the cell gap.
                    int spacing = cellIndex == 0 ? (sectionIndex != 0 ? sectionSpacing : 0) : cellSpacing;
                    if (spacing > 0) {
                        lp.setMargins(0, spacing, 0, 0);
                    }
                    addView(bar, lp);
                }
            }
        }
    }

    /**
     * Only stores the adapter; rebuild must be called for the bars to change.
     */
    void setAdapter(SegmentAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * onAttached is sent after the first layout, when getHeight() is valid; later layouts do not
     * rebuild.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!this.laidOut) {
            this.laidOut = true;
            if (this.adapter != null) {
                this.adapter.onAttached(this);
            }
        }
    }

    /**
     * Claims every touch that reaches the container itself, so touches in the gaps go no further;
     * child bars still receive their own taps first.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
