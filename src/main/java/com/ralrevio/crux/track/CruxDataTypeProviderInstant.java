/*
 * Gives a data type's current value, either as a nullable Double or falling back to a
 * caller-supplied default.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CruxDataTypeProviderInstant {

    @Nullable
    Double getValue(@NonNull CruxDataType cruxDataType);
    
    double getValue(@NonNull CruxDataType cruxDataType, double defaultValue);
    
}
