/*
 * Offers plan names as choices, using RaceDistance3 codes directly as the selector's indices.
 */
package com.lanteza.meter;

final class PlanNameChoice extends ChoiceSelector {
    @Override
    int getMinIndex() {
        // The range runs from the default race distance code up to the longest one.
        return RaceDistance3.getDefault().getCode();
    }

    /**
     * The initial selection is the None code rather than getDefault's code.
     */
    @Override int getDefaultIndex() {
        return RaceDistance3.None.getCode();
    }

    @Override
    int getMaxIndex() {
        return RaceDistance3.getLongest().getCode();
    }

    @Override
    String getLabelAt(int index) {
        // Index is a RaceDistance3 code, not a list position.
        return PlanStore.getPlanName(RaceDistance3.fromCode(index));
    }
}
