/*
 * Holds MeterRow aggregates, and subclasses define the ordering in compare. mergeAdjacentRows
 * folds each run of adjacent rows that compare equal into the first row of the run, so all equal
 * rows merge only if the list is sorted with this comparator first. Rows carry a groupIndex and
 * subIndex pair, which the lookup and next-index helpers use. Separate passes fill names from
 * route codes and labels from a ranking cache.
 */
package com.lanteza.meter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

abstract class MeterRowList implements Comparator<MeterRowList.MeterRow> {
    final ArrayList<MeterRow> rows;
    /**
     * The collator comes from AppUtils and is available to subclass compare implementations.
     */
    final Collator collator;
    
    public abstract int compare(MeterRow first, MeterRow second);
    
    MeterRowList() {
        super();
        rows = new ArrayList<>();
        collator = AppUtils.getCollator();
    }
    
    /**
     * The index i advances only when a row starts a new run. A merged row is removed at i, so the
     * following row moves into i. For example, with compare by code, A, A, B, A becomes A (the
     * first two summed), B, A, because only neighbours merge.
     */
    void mergeAdjacentRows() {
        MeterRow previousRow = null;
        for(int i = 0; i < rows.size(); ) {
            MeterRow currentRow = rows.get(i);
            // The i == 0 check covers the first row, where previousRow is still null and must not
            // reach compare.
            if(i == 0 || compare(previousRow, currentRow) != 0) {
                previousRow = currentRow;
                ++i;
                continue;
            }
            // Sum fields add, max fields keep the larger value and minSpeed keeps the smaller one,
            // so the kept row covers both rows.
            previousRow.sumZ += currentRow.sumZ;
            previousRow.sumU += currentRow.sumU;
            previousRow.sumV += currentRow.sumV;
            previousRow.sumW += currentRow.sumW;
            if(currentRow.maxSpeed > previousRow.maxSpeed) previousRow.maxSpeed = currentRow.maxSpeed;
            if(currentRow.minSpeed < previousRow.minSpeed) previousRow.minSpeed = currentRow.minSpeed;
            previousRow.sumZ2 += currentRow.sumZ2;
            previousRow.sumA += currentRow.sumA;
            previousRow.sumB += currentRow.sumB;
            previousRow.sumC += currentRow.sumC;
            previousRow.sumD += currentRow.sumD;
            if(currentRow.maxE > previousRow.maxE) previousRow.maxE = currentRow.maxE;
            previousRow.sumI += currentRow.sumI;
            if(currentRow.maxJ > previousRow.maxJ) previousRow.maxJ = currentRow.maxJ;
            previousRow.sumK += currentRow.sumK;
            previousRow.sumF += currentRow.sumF;
            previousRow.sumG += currentRow.sumG;
            if(currentRow.maxH > previousRow.maxH) previousRow.maxH = currentRow.maxH;
            previousRow.sumL += currentRow.sumL;
            previousRow.sumM += currentRow.sumM;
            previousRow.sumN += currentRow.sumN;
            previousRow.sumO += currentRow.sumO;
            previousRow.sumP += currentRow.sumP;
            previousRow.sumQ += currentRow.sumQ;
            if(currentRow.maxR > previousRow.maxR) previousRow.maxR = currentRow.maxR;
            previousRow.sumS += currentRow.sumS;
            if(currentRow.maxT > previousRow.maxT) previousRow.maxT = currentRow.maxT;
            if(currentRow.maxU > previousRow.maxU) previousRow.maxU = currentRow.maxU;
            if(currentRow.maxV > previousRow.maxV) previousRow.maxV = currentRow.maxV;
            if(currentRow.maxW > previousRow.maxW) previousRow.maxW = currentRow.maxW;
            if(currentRow.maxX > previousRow.maxX) previousRow.maxX = currentRow.maxX;
            if(currentRow.maxY > previousRow.maxY) previousRow.maxY = currentRow.maxY;
            // Lap counters are combined only when both rows have one; if the kept row has none,
            // the other row's counts are not carried over.
            if(previousRow.previousLap != null && currentRow.previousLap != null) {
                previousRow.previousLap.addAll(currentRow.previousLap);
            }
            if(previousRow.nextLap != null && currentRow.nextLap != null) {
                previousRow.nextLap.addAll(currentRow.nextLap);
            }
            // getRows returns the same list, so the merged row is removed in place and the later
            // rows shift down.
            getRows().remove(i);
        }
    }
    
    void fillNames() {
        for(MeterRow row : rows) {
            String name = Route.getRouteName(row.code);
            // A missing route name becomes an empty string, so name is non-null after this pass.
            if(name == null) name = "";
            row.name = name;
        }
    }
    
    void assignLabels() {
        RankingCache cache = new RankingCache();
        // All rows are loaded into one cache before any label is read, and labels are then fetched
        // by row index.
        for(MeterRow row : rows) cache.load(row.index, row.code);
        for(MeterRow row : rows) row.label = cache.get(row.index);
    }
    
    /**
     * Scans from the end and returns the subIndex of the last row in the group plus 1, or 0 when
     * the group has no rows. For example, group 2 with subIndex 0 and 1 gives 2.
     */
    int getNextIndex(int groupIndex) {
        int result = 0;
        int index = rows.size();
        if(index > 0) {
            MeterRow lastRow;
            while(--index >= 0) {
                lastRow = rows.get(index);
                if(lastRow.groupIndex == groupIndex) {
                    result = lastRow.subIndex + 1;
                    break;
                }
            }
        }
        return result;
    }
    
    int getNextGroupIndex() {
        int result = 0;
        // This uses only the last row's groupIndex plus 1, and returns 0 for an empty list.
        if(rows.size() > 0) result = rows.get(rows.size() - 1).groupIndex + 1;
        return result;
    }
    
    ArrayList<MeterRow> getRows() {
        return rows;
    }
    
    /**
     * A linear scan returns the first row matching both indexes, or null.
     */
    MeterRow findRow(int groupIndex, int subIndex) {
        MeterRow result = null;
        int size = rows.size();
        MeterRow row;
        for(int i = 0; result == null && i < size; ++i) {
            row = rows.get(i);
            if(row.groupIndex == groupIndex && row.subIndex == subIndex) result = row;
        }
        return result;
    }
    
    /**
     * A mutable aggregate whose package-visible fields are written directly by the list's passes
     * and by mergeAdjacentRows.
     */
    static final class MeterRow {
        int index;
        int extra;
        int order;
        int kind;
        int subIndex;
        int code;
        int level;
        int groupIndex;
        double distance;
        double sumZ2;
        int sumZ;
        double sumA;
        double sumB;
        double sumC;
        double sumD;
        int maxE;
        int sumI;
        int maxJ;
        double sumK;
        double sumF;
        double sumG;
        int maxH;
        double sumL;
        double sumM;
        double sumN;
        double sumO;
        double sumP;
        double sumQ;
        int maxR;
        double sumS;
        int maxT;
        int maxU;
        int maxV;
        int maxW;
        int maxX;
        int maxY;
        String name;
        String shortName;
        String text;
        String unitName;
        String note;
        String title;
        TimePoint startPoint;
        TimePoint endPoint;
        Calendar calendar;
        TimeZone zone;
        Activity2 child;
        Activity2 parent;
        FrequencyCounter<Integer> previousLap;
        FrequencyCounter<Integer> nextLap;
        boolean selected;
        Rank label;
        double sumU;
        double sumV;
        double sumW;
        double maxSpeed;
        double minSpeed;
        MeterRow() {
            super();
            // The index is -1 until assigned, and assignLabels keys the cache by this value.
            index = -1;
        }
        
        Activity2 getParent() {
            return parent;
        }

        int getKind() {
            return kind;
        }

        String getTitle() {
            return title;
        }
        
        int getLevel() {
            return level;
        }
        
        String getShortName() {
            return unitName;
        }
        
        TimePoint getEndPoint() {
            return endPoint;
        }
        
        Calendar getCalendar() {
            return calendar;
        }
        
        double getSpeed() {
            return sumW;
        }
        
        boolean isSelected() {
            return selected;
        }
        
        int getOrder() {
            return order;
        }
        
        String getUnitName() {
            return shortName;
        }
        
        String getName() {
            return name;
        }
        
        Rank getLabel() {
            return label;
        }
        
        int getIndex() {
            return index;
        }
        
        double getDistance() {
            return sumU;
        }
        
        String getNote() {
            return note;
        }
        
        Activity2 getPreviousLap() {
            // The most frequent id is looked up, and null comes back when mostCommon gives null.
            // previousLap must be non-null here, and the same holds for nextLap below.
            Integer id = previousLap.mostCommon();
            return id != null ? Activity2.getById(id) : null;
        }
        
        Activity2 getNextLap() {
            Integer id = nextLap.mostCommon();
            return id != null ? Activity2.getById(id) : null;
        }
        
    }
}
