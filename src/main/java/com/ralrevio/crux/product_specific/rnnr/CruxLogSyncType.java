/*
 * Lists three log sync kinds as int codes, with a source-only annotation for parameters and a
 * native toString that names a code.
 */
package com.ralrevio.crux.product_specific.rnnr;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxLogSyncType {

    public static final int CRASH                      = 0;
    public static final int WORKOUT                    = 1;
    public static final int APP                        = 2;

    @Retention(value = RetentionPolicy.SOURCE)
    public @interface CruxLogSyncTypeEnum {}
    public static native String toString(@CruxLogSyncTypeEnum int type);
}
