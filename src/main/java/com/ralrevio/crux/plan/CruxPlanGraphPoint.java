/*
 * One point of a plan graph, storing progress in seconds as the pair's first value and the action
 * value as its second. Each getter unboxes the stored Double.
 */
package com.ralrevio.crux.plan;

import app.util.Pair;

public class CruxPlanGraphPoint extends Pair<Double, Double> {
    
    public CruxPlanGraphPoint(double progressSec, double actionValue) {
        super(progressSec, actionValue);
    }

    public double getActionValue() {
        return second;
    }

    public double getProgressSec() {
        return first;
    }

}
