/*
 * Implements ICruxFitDeveloperField with no state and no native handle; every getter returns null,
 * including getLongValue for any index.
 */
package com.ralrevio.crux.fit;

public class CruxFitDeveloperField implements ICruxFitDeveloperField {

    public CruxFitDeveloperField() {
    }

    @Override
    public Float getFloatValue() {
        return null;
    }

    @Override
    public Integer getIntegerValue() {
        return null;
    }

    @Override
    public Long getLongValue() {
        return null;
    }

    @Override
    public Long getLongValue(int index) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }
}
