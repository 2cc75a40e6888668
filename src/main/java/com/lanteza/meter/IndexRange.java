/*
 * Plain holder for a start and end index with an inclusive flag; the no-argument form sets both
 * ends to -1, exclusive.
 */
package com.lanteza.meter;

class IndexRange {

    int start;
    int end;
    boolean inclusive;

    IndexRange() {
        start = -1;
        end = -1;
        inclusive = false;
    }

    IndexRange(int start, int end) {
        this.start = start;
        this.end = end;
        this.inclusive = false;
    }

    IndexRange(int start, int end, boolean inclusive) {
        this.start = start;
        this.end = end;
        this.inclusive = inclusive;
    }

}
