/*
 * Trainer control contract made of a power query, a listener for boolean mode flags, and the
 * TrainingMode enum with integer codes. TrainingMode builds its code-to-mode SparseArray once
 * during class initialisation and rejects duplicate codes.
 */
package app.feature;

import android.util.SparseArray;

public interface ResistanceControl {

    /** Query current power value */
    float getPower();

    /** Notify mode changes */
    interface ModeListener {

        void onStopped(boolean stopped);

        void onStarted(boolean started);

        void onPedaling(boolean pedaling);

        void onSpinning(boolean spinning);

        void onCoasting(boolean coasting);

        void onModeSet(boolean set, TrainingMode mode);

        void onModeChanged(boolean changed, TrainingMode mode);

    }

    /** Trainer mode */
    enum TrainingMode {
        ERG(2),
        FTP(5),
        NONE(0),
        RESISTANCE(4),
        SIM(3),
        STANDARD(1);

        public static final TrainingMode[] VALUES;

        private static SparseArray<TrainingMode> BY_CODE;

        static {
            VALUES = values();

            BY_CODE = new SparseArray<>();

            for (TrainingMode mode : VALUES) {
                // indexOfKey is non-negative only when the code is already mapped. A duplicate
                // would throw AssertionError during class initialisation, which leaves the enum
                // unusable.
                if (BY_CODE.indexOfKey(mode.code) >= 0)
                    throw new AssertionError("Non unique code " + mode.code);

                BY_CODE.put(mode.code, mode);
            }
        }

        /**
         * The codes span 0 to 5, so any other code returns null.
         */
        public static TrainingMode fromCode(int code) {
            return BY_CODE.get(code);
        }

        private final int code;

        TrainingMode(int code) {
            this.code = code;
        }
    }

}
