package com.lanteza.meter;

/**
 * Choice list over race goals. Its index range runs from the default goal's value to the max
 * goal's value, the default index is None's value, and each label is the plan description for the
 * goal with that value.
 */
final class UnitChoices extends ChoiceSelector {
    UnitChoices() {
    }

    @Override
    int getMinIndex() {
        return RaceGoal.getDefault().getValue();
    }

    @Override
    int getDefaultIndex() {
        return RaceGoal.None.getValue();
    }

    @Override
    int getMaxIndex() {
        return RaceGoal.getMax().getValue();
    }

    @Override
    String getLabelAt(int i) {
        return PlanStore.getPlanDescription(RaceGoal.fromValue(i));
    }
}
