/*
 * Turns rider measurements or bike-fit coordinates into KICKR Bike settings by driving a native
 * calculator through a handle. convertBikeDimensions, convertGURU, convertRetul and convertTrek
 * each rewrite their source's numbers as handlebar and saddle offsets in mm and pass them to
 * getKickrBikeDimensions. convertBodyDimensions feeds height, inseam and riding position instead.
 * Both paths build a fresh calculator, set inputs by integer id, call calculate, then read the
 * RESULT_CODE output and log any code other than SUCCESS. The calculator is returned whatever the
 * code, so callers check it before reading outputs or getDimensions. The nested classes hold the
 * integer ids exchanged with the native side.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import android.graphics.PointF;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

/**
 * Used to calculate the seat and handlebar position for a given state.
 */
public class CruxKickrBikeDimensionsCalculator extends CruxObject {

    /**
     * Convert points measured in one coordinate system into KICKR Bike dimensions. The distance
     * between the two reference points is scaled to the given reference length.
     *
     * @param pointOrigin point the saddle and handlebar offsets are measured from
     * @param pointReferenceStart start of the reference line
     * @param pointReferenceEnd end of the reference line
     * @param pointSaddle saddle location
     * @param pointHandlebar handlebar location
     * @param referenceLengthMM length of the reference line in mm
     */
    @Nullable
    public static CruxKickrBikeDimensionsCalculator convertBikeDimensions(@NonNull PointF pointOrigin,
                                                                          @NonNull PointF pointReferenceStart,
                                                                          @NonNull PointF pointReferenceEnd,
                                                                          @NonNull PointF pointSaddle,
                                                                          @NonNull PointF pointHandlebar,
                                                                          double referenceLengthMM) {
        // Pixel length of the reference line, by Pythagoras; if both reference points coincide
        // this is 0 and the scale factor below becomes infinite or NaN.
        final double actualLengthMM = Math.sqrt(
                Math.pow((pointReferenceEnd.x - pointReferenceStart.x), 2) +
                        Math.pow((pointReferenceEnd.y - pointReferenceStart.y), 2)
        );

        // Multiplying any measured distance by this gives mm; a 50-unit reference line declared as
        // 500 mm gives a factor of 10.
        final double measurementToMMFactor = (referenceLengthMM / actualLengthMM);

        // Offsets are taken relative to the origin point in float, and are only widened to double
        // when scaled in the return call.
        float saddleX = pointSaddle.x - pointOrigin.x;
        float saddleY = pointSaddle.y - pointOrigin.y;
        float handlebarX = pointHandlebar.x - pointOrigin.x;
        float handlebarY = pointHandlebar.y - pointOrigin.y;

        // Mirrors X so the handlebar always ends up at or to the right of the saddle, whichever
        // way the photo faces; with saddle 50 and handlebar -30 both flip, to -50 and 30.
        if (handlebarX < saddleX) {
            saddleX = -saddleX;
            handlebarX = -handlebarX;
        }

        // Flips Y for both points together so the handlebar offset is never negative, keeping the
        // saddle's position relative to it; handlebar -100 and saddle -80 become 100 and 80.
        if (handlebarY < 0) {
            saddleY = -saddleY;
            handlebarY = -handlebarY;
        }

        // Only the saddle gets the fixed -20 and -45 offsets, the same ones convertRetul applies.
        // With factor 10, handlebar (30, 100) and saddle (-50, 80) give handlebar 300, 1000 and
        // saddle -520, 755.
        return getKickrBikeDimensions(
                handlebarX * measurementToMMFactor,
                handlebarY * measurementToMMFactor,
                saddleX * measurementToMMFactor - 20.0,
                saddleY * measurementToMMFactor - 45.0
        );
    }

    /**
     * Converts a height in cm into the appropriate frame configuration and returns a CruxKickrBikeDimensionsCalculator
     * object, which contains the appropriate dimension settings.
     *
     * @param riderHeight      the height of the rider in cm
     * @param riderInseamCm    the inseam length of the rider in cm
     * @param userPosition     the position of the rider: endurance, race, or relaxed.
     */
    @NonNull
    public static CruxKickrBikeDimensionsCalculator convertBodyDimensions(double riderHeight,
                                                                          double riderInseamCm,
                                                                          @CruxKickrBikeDimensionsCalculatorUserPosition.CruxKickrBikeDimensionsCalculatorUserPositionEnum int userPosition) {
        // A new native calculator is created per call, so no input from an earlier conversion
        // carries over.
        final CruxKickrBikeDimensionsCalculator cruxKickrBikeDimensionsCalculator = new CruxKickrBikeDimensionsCalculator();
        cruxKickrBikeDimensionsCalculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.USER_HEIGHT_CM, riderHeight);
        cruxKickrBikeDimensionsCalculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.USER_INSEAM_LENGTH_CM, riderInseamCm);
        cruxKickrBikeDimensionsCalculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.USER_POSITION, userPosition);
        // Inputs must all be set before calculate, since the result is computed from whatever
        // values are stored at this point.
        cruxKickrBikeDimensionsCalculator.calculate();
        // The result code is read through the generic output accessor as a double and truncated to
        // compare against the result-type ids.
        int resultType = (int) cruxKickrBikeDimensionsCalculator.getOutputValue(CruxKickrBikeDimensionsCalculatorOutputType.RESULT_CODE);
        // A failure is only logged; the calculator is still returned, so the caller has to read
        // RESULT_CODE itself.
        if (resultType != CruxKickrBikeDimensionsCalculatorResultType.SUCCESS) {
            Logger.i(TAG,
                    "convertBodyDimensions errorCodeStr=" + CruxKickrBikeDimensionsCalculatorResultType.toString(resultType)
                            + " heightCm=" + riderHeight
                            + " inseamLengthCm=" + riderInseamCm
                            + " userPosition=" + userPosition);
        }
        return cruxKickrBikeDimensionsCalculator;
    }

    /**
     * Convert a GURU fit to KICKR Bike dimensions.
     * @param saddleX saddle x
     * @param saddleY saddle y
     * @param handlebarX handlebar x
     * @param handlebarY handlebar y
     */
    @Nullable
    public static CruxKickrBikeDimensionsCalculator convertGURU(final double saddleX,
                                                                final double saddleY,
                                                                final double handlebarX,
                                                                final double handlebarY) {
        // Only the saddle X is negated and no fixed offsets are applied, unlike convertRetul and
        // convertBikeDimensions; this body is identical to convertTrek.
        return getKickrBikeDimensions(
                handlebarX,
                handlebarY,
                saddleX * -1.0,
                saddleY
        );
    }

    /**
     * Convert a Retul fit to KICKR Bike dimensions.
     * @param saddleLength distance to the saddle
     * @param saddleAngleDeg angle to the saddle in degrees
     * @param handlebarY handlebar y
     * @param handlebarX handlebar x
     */
    @Nullable
    public static CruxKickrBikeDimensionsCalculator convertRetul(final double saddleLength,
                                                                 final double saddleAngleDeg,
                                                                 final double handlebarY,
                                                                 final double handlebarX) {
        // Saddle length and angle are turned from polar to X/Y, with X negated and then shifted by
        // -20 and Y by -45. Length 700 at 60 degrees gives X = -0.5*700 - 20 = -370 and Y =
        // 0.866*700 - 45 ≈ 561. The parameters arrive as handlebarY before handlebarX but are
        // passed to the helper in X, Y order.
        return getKickrBikeDimensions(
                handlebarX,
                handlebarY,
                Math.cos(Math.toRadians(saddleAngleDeg)) * saddleLength * -1.0 - 20.0,
                Math.sin(Math.toRadians(saddleAngleDeg)) * saddleLength - 45.0
        );
    }

    /**
     * Convert a Trek fit to KICKR Bike dimensions.
     * @param saddleX saddle x
     * @param saddleY saddle y
     * @param handlebarX handlebar x
     * @param handlebarY handlebar y
     */
    @Nullable
    public static CruxKickrBikeDimensionsCalculator convertTrek(final double saddleX,
                                                                final double saddleY,
                                                                final double handlebarX,
                                                                final double handlebarY) {
        // Same mapping as convertGURU: saddle X is negated, everything else passes through
        // unchanged.
        return getKickrBikeDimensions(
                handlebarX,
                handlebarY,
                saddleX * -1.0,
                saddleY
        );
    }

    /**
     * Like the name says, just the position of the handlebar and the position of the seat.
     */
    @Nullable
    public static CruxKickrBikeDimensionsCalculator getKickrBikeDimensions(final double handlebarX,
                                                                            final double handlebarY,
                                                                            final double saddleX,
                                                                            final double saddleY) {
        // Every converter ends here, so changing how inputs are set or the result is checked
        // affects all fit sources at once.
        final CruxKickrBikeDimensionsCalculator cruxKickrBikeDimensionsCalculator = new CruxKickrBikeDimensionsCalculator();
        cruxKickrBikeDimensionsCalculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.SEAT_X_MM, saddleX);
        cruxKickrBikeDimensionsCalculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.SEAT_Y_MM, saddleY);
        cruxKickrBikeDimensionsCalculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.HANDLEBAR_X_MM, handlebarX);
        cruxKickrBikeDimensionsCalculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.HANDLEBAR_Y_MM, handlebarY);
        // The result of calculate is ignored here; success is judged only from the RESULT_CODE
        // output read next.
        cruxKickrBikeDimensionsCalculator.calculate();
        int resultType = (int) cruxKickrBikeDimensionsCalculator.getOutputValue(CruxKickrBikeDimensionsCalculatorOutputType.RESULT_CODE);
        // Any code other than SUCCESS is logged together with the four inputs, and the calculator
        // is returned anyway.
        if (resultType != CruxKickrBikeDimensionsCalculatorResultType.SUCCESS) {
            Logger.i(TAG,
                    "getKickrBikeDimensions errorCodeStr=" + CruxKickrBikeDimensionsCalculatorResultType.toString(resultType)
                            + " handlebarX=" + handlebarX
                            + " handlebarY=" + handlebarY
                            + " saddleX=" + saddleX
                            + " saddleY=" + saddleY);
        }
        return cruxKickrBikeDimensionsCalculator;
    }

    /**
     * The native calculator is created immediately and its handle is stored by the base class as
     * mCppObj, which every instance method below passes to native code.
     */
    public CruxKickrBikeDimensionsCalculator() {
        initCppObj(create_cpp_obj());
    }

    /**
     * Pass the input to the library and get the output.
     */
    public int calculate() {
        // Runs the native calculation on the inputs stored so far; its int return is passed
        // straight to the caller.
        return calculate(mCppObj);
    }

    /**
     * Returns the calculated dimensions.
     *
     * @return null if no dimensions are available.
     */
    @Nullable
    public CruxKickrBikeDimensions getDimensions() {
        // The native side returns a handle to its dimensions; only a positive handle is wrapped,
        // and 0 or a negative value yields null.
        long c_dimensions = get_dimensions(mCppObj);
        return c_dimensions > 0 ? new CruxKickrBikeDimensions(c_dimensions) : null;
    }

    /**
     * Used to verify inputs, by getting back what it was initialized with.
     */
    public double getInputHandlebarMM(boolean x) {
        // The flag picks the axis: true reads the stored X input, false the stored Y input.
        return x ? get_input_handlebar_x_mm(mCppObj) : get_input_handlebar_y_mm(mCppObj);
    }

    /**
     * Used to verify inputs, by getting back what it was initialized with.
     */
    public double getInputSeatMM(boolean x) {
        // Same axis choice as getInputHandlebarMM, applied to the seat inputs.
        return x ? get_input_seat_x_mm(mCppObj) : get_input_seat_y_mm(mCppObj);
    }

    /**
     * Pass in an output and get its value.
     */
    public double getOutputValue(@CruxKickrBikeDimensionsCalculatorOutputType.CruxKickrBikeDimensionsCalculatorOutputTypeEnum int outputType) {
        // The output id should be one of CruxKickrBikeDimensionsCalculatorOutputType; every
        // output, including RESULT_CODE, comes back as a double.
        return get_output_value(mCppObj, outputType);
    }

    /**
     * Returns the result type.
     */
    public int getResultType() {
        // Reads the result type through its own native call rather than through the RESULT_CODE
        // output used by the static helpers.
        return get_result_type(mCppObj);
    }

    /**
     * Invoked by the base class with the handle to release; frees the native calculator.
     */
    @Override protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Provide all the initial values required to calculate the correct position.
     */
    public void setInputValue(@CruxKickrBikeDimensionsCalculatorInputType.CruxKickrBikeDimensionsCalculatorInputTypeEnum int inputType, double inputValue) {
        // The id selects which native input slot receives the value; the static helpers use these
        // ids to load seat, handlebar and body inputs.
        set_input_value(mCppObj, inputType, inputValue);
    }

    @Override @NonNull protected String TAG() {
        return TAG;
    }

    private static final String TAG = "CruxKickrBikeDimensionsCalculator";

    private native int calculate(long cppObj);

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native long get_dimensions(long cppObj);
    
    private native double get_input_handlebar_x_mm(long cppObj);
    
    private native double get_input_handlebar_y_mm(long cppObj);
    
    private native double get_input_seat_x_mm(long cppObj);
    
    private native double get_input_seat_y_mm(long cppObj);
    
    private native double get_output_value(long cppObj, int outputType);

    private native int get_result_type(long cppObj);

    private native void set_input_value(long cppObj, int inputType, double inputValue);


    /**
     * Result codes of a calculation: 0 is SUCCESS, 1 to 21 name the failure, and 255 is UNKNOWN.
     */
    public static class CruxKickrBikeDimensionsCalculatorResultType {

        public static final int SUCCESS = 0;

        public static final int COORDINATES_NOT_REACHABLE = 1;

        public static final int INVALID_INPUT = 2;

        public static final int INVALID_SEAT_X = 3;

        public static final int INVALID_SEAT_Y = 4;

        public static final int INVALID_HANDLEBAR_X = 5;

        public static final int INVALID_HANDLEBAR_Y = 6;

        public static final int INVALID_STACK_HEIGHT = 7;

        public static final int INVALID_FRAME_HEIGHT = 8;

        public static final int INVALID_SEAT_RETRACTED_X = 9;

        public static final int INVALID_SEAT_RETRACTED_Y = 10;

        public static final int INVALID_HANDLEBAR_RETRACTED_X = 11;

        public static final int INVALID_HANDLEBAR_RETRACTED_Y = 12;

        public static final int INVALID_MAST_ANGLE = 13;

        public static final int INVALID_SEAT_POST_ANGLE = 14;

        public static final int INVALID_TOP_TUBE_ANGLE = 15;

        public static final int INVALID_HEADSET_ANGLE = 16;

        public static final int INVALID_FRAME_LIMIT = 17;

        public static final int INVALID_SETBACK_LIMIT = 18;

        public static final int INVALID_SEAT_POST_LIMIT = 19;

        public static final int INVALID_REACH_LIMIT = 20;

        public static final int INVALID_STACK_LIMIT = 21;

        /**
         * Names a result code on the native side; the static helpers use it only to build log
         * messages.
         */
        public static native String toString(int type);

        public static final int UNKNOWN = 255;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorResultTypeEnum {
        }
    }

    /**
     * Riding-position ids passed to convertBodyDimensions and stored as the USER_POSITION input.
     */
    public static class CruxKickrBikeDimensionsCalculatorUserPosition {

        public static final int RACE = 0;

        public static final int ENDURANCE = 1;

        public static final int RELAXED = 2;

        @IntDef({
                RACE, ENDURANCE, RELAXED
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorUserPositionEnum {
        }
    }

    /**
     * Ids for how a fit profile was changed; the first five correspond to the photo, body, GURU,
     * Retul and Trek sources handled by the static converters.
     */
    public static class CruxKickrBikeFitProfileEventType {

        public static final int FIT_FROM_BIKE_PHOTO = 0;

        public static final int FIT_FROM_BODY = 1;

        public static final int FIT_FROM_BIKE_GURU = 2;

        public static final int FIT_FROM_BIKE_RETUL = 3;

        public static final int FIT_FROM_BIKE_TREK = 4;

        public static final int MANUAL_VALUE_CHANGE = 5;

        @IntDef({
                FIT_FROM_BIKE_PHOTO, FIT_FROM_BODY, FIT_FROM_BIKE_GURU, FIT_FROM_BIKE_RETUL, FIT_FROM_BIKE_TREK, MANUAL_VALUE_CHANGE
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeFitProfileEventTypeEnum {
        }
    }

    /**
     * Input slot ids passed to set_input_value. They are not in declaration order and 4 is
     * skipped, and renumbering any of them would change the slot the native side fills.
     */
    public static class CruxKickrBikeDimensionsCalculatorInputType {

        public static final int SEAT_X_MM = 0;

        public static final int SEAT_Y_MM = 1;

        public static final int HANDLEBAR_X_MM = 2;

        public static final int HANDLEBAR_Y_MM = 3;

        public static final int USE_FIXED_FRAME_SETTING = 5;

        public static final int FIXED_FRAME_SETTING = 6;

        public static final int SEAT_RETRACTED_X_MM = 7;

        public static final int SEAT_RETRACTED_Y_MM = 8;

        public static final int HANDLEBAR_RETRACTED_X_MM = 9;

        public static final int HANDLEBAR_RETRACTED_Y_MM = 10;

        public static final int MAST_ANGLE_DEG = 22;

        public static final int SEAT_POST_ANGLE_DEG = 23;

        public static final int TOP_TUBE_ANGLE_DEG = 24;

        public static final int HEADSET_ANGLE_DEG = 25;

        public static final int TOP_TUBE_OFFSET_DEFAULT_DEG = 28;

        public static final int USE_FIXED_TOP_TUBE_OFFSET = 27;

        public static final int TOP_TUBE_OFFSET_MIN_DEG = 29;

        public static final int TOP_TUBE_OFFSET_MAX_DEG = 30;

        public static final int SLIDER_MARGIN_MM = 31;

        public static final int USER_HEIGHT_CM = 32;

        public static final int USER_INSEAM_LENGTH_CM = 33;

        public static final int USER_POSITION = 34;

        public static final int FRAME_MIN = 19;

        public static final int FRAME_MAX = 20;

        public static final int FRAME_INCREMENT_MM = 21;

        public static final int SETBACK_MIN_MM = 11;

        public static final int SEAT_POST_MIN_MM = 13;

        public static final int REACH_MIN_MM = 15;

        public static final int STACK_MIN_MM = 17;

        public static final int SETBACK_MAX_MM = 12;

        public static final int SEAT_POST_MAX_MM = 14;

        public static final int REACH_MAX_MM = 16;

        public static final int STACK_MAX_MM = 18;

        @IntDef({
                SEAT_X_MM, SEAT_Y_MM, HANDLEBAR_X_MM, HANDLEBAR_Y_MM,
                USE_FIXED_FRAME_SETTING, FIXED_FRAME_SETTING, SEAT_RETRACTED_X_MM, SEAT_RETRACTED_Y_MM,
                HANDLEBAR_RETRACTED_X_MM, HANDLEBAR_RETRACTED_Y_MM,
                MAST_ANGLE_DEG, SEAT_POST_ANGLE_DEG, TOP_TUBE_ANGLE_DEG, HEADSET_ANGLE_DEG,
                TOP_TUBE_OFFSET_DEFAULT_DEG, USE_FIXED_TOP_TUBE_OFFSET, TOP_TUBE_OFFSET_MIN_DEG, TOP_TUBE_OFFSET_MAX_DEG,
                SLIDER_MARGIN_MM,
                USER_HEIGHT_CM, USER_INSEAM_LENGTH_CM, USER_POSITION,
                FRAME_MIN, FRAME_MAX, FRAME_INCREMENT_MM,
                SETBACK_MIN_MM, SEAT_POST_MIN_MM, REACH_MIN_MM, STACK_MIN_MM, SETBACK_MAX_MM, SEAT_POST_MAX_MM, REACH_MAX_MM, STACK_MAX_MM
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorInputTypeEnum {
        }
    }

    /**
     * Output ids passed to get_output_value; 9 is skipped, and RESULT_CODE is 10.
     */
    public static class CruxKickrBikeDimensionsCalculatorOutputType {

        public static final int SETBACK_MM = 0;

        public static final int SEAT_POST_MM = 1;

        public static final int REACH_MM = 2;

        public static final int STACK_MM = 3;

        public static final int FRAME = 4;

        public static final int SETBACK_ERROR_MM = 5;

        public static final int SEAT_POST_ERROR_MM = 6;

        public static final int REACH_ERROR_MM = 7;

        public static final int STACK_ERROR_MM = 8;

        public static final int RESULT_CODE = 10;

        public static final int TOP_TUBE_OFFSET_DEG = 11;

        public static final int CRANK_LENGTH_MM = 12;

        public static final int TOP_TUBE_OFFSET_DELTA_DEG = 13;

        @IntDef({
                SETBACK_MM, SEAT_POST_MM, REACH_MM, STACK_MM, FRAME, SETBACK_ERROR_MM, SEAT_POST_ERROR_MM, REACH_ERROR_MM, STACK_ERROR_MM,
                RESULT_CODE, TOP_TUBE_OFFSET_DEG, CRANK_LENGTH_MM, TOP_TUBE_OFFSET_DELTA_DEG
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorOutputTypeEnum {
        }
    }
}
