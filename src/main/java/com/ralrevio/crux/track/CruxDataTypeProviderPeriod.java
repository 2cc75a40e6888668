/*
 * Gives a data type's value aggregated over a period by a CruxAvgType, either as a nullable Double
 * or falling back to a default.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CruxDataTypeProviderPeriod {

    @Nullable
    Double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType);
    
    double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, double defaultValue);
    
}
