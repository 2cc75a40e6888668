/*
 * Abstract base for control-point response packets that holds an integer result code. The nested
 * StatusMapper turns that code into a success flag or a ControlError.
 */
package controlpoint;

import androidx.annotation.Nullable;

import app.logging.TagLogger;
import app.fitness.machine.ControlError;

public abstract class CccprPacket extends CccpPacket {

    private static final TagLogger LOGGER = new TagLogger("GCCCPR_Packet");

    public static class StatusMapper {
        @Nullable
        public static ControlError toStatus(int code) {

            // Code 1 means success, so no error is returned. Codes 3 and 5 map to specific errors,
            // and every other code, including 0, maps to OTHER.
            switch (code) {
                case 1:
                    return null;
                case 3:
                    return ControlError.INVALID_PARAMETER;
                case 5:
                    return ControlError.INVALID_STATE;
                default:
                    return ControlError.OTHER;
            }
        }

        public static boolean isSuccessCode(int code) {
            switch (code) {
                case 1:
                    return true;
                default:
                    return false;
            }
        }
    }

    private int code;

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Integer getCode() {
        return code;
    }

    /**
     * True only for code 1. For example, code 3 gives false here, while toStatus gives
     * INVALID_PARAMETER.
     */
    public boolean isSuccess() {
        return StatusMapper.isSuccessCode(code);
    }
}
