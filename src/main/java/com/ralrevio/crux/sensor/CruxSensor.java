/*
 * Wraps a native sensor object: the constructor creates it from a name, a track configuration, a
 * sensor id and an ANT device type, and the public methods pass the inherited mCppObj handle to
 * native functions that take raw ANT or BTLE packets, clock ticks, connection and workout state,
 * and calibration, radar and trainer commands. The native side answers through the overridden
 * putCruxResponse* methods, keyed by CallbackId request ids. Instant, accumulated and
 * rate-accumulated samples arrive in pieces: data types and timestamps are cached in fields first,
 * and the value call then builds a packet from that cache and hands it to Parent.onPacket. Sensor
 * events become Parent.onCruxEvent calls or battery packets, and definition-value requests are
 * answered through the DefnValueMapper set by setCruxCapabilityCallback.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxTrackCfg;

import event.BatteryPercentEvent;
import app.battery.BatteryStatusUpdate;

import app.connection.ConnectionState;

import crux.CruxDeltaPacket;
import crux.CruxInstantPacket;
import crux.CruxRateAccumPacket;

import app.feature.BatteryInfo;
import app.feature.BatteryKey;
import app.feature.CruxDefnSource.DefnValueMapper;

import app.logging.Logger;

import units.TimePeriod;

import app.collections.ReadOnlyMap;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class CruxSensor extends CruxObject {
    @NonNull
    private static final String TAG = "CruxSensor";

    /**
     * Request ids the native side passes to the putCruxResponse* methods. Each id is handled by
     * exactly one typed method. The other typed methods log it as unexpected, except
     * putCruxResponseBytes, which treats any id other than ON_SENSOR_SEND_ANT_ACK_DATA as a BTLE
     * send id. Ids outside this set are ignored without logging.
     */
    static class CallbackId {
        static final int ON_ACCUM_DATA_DATA_TYPE = 21;
        static final int ON_ACCUM_DATA_DELTA_MS = 23;

        static final int ON_ACCUM_DATA_UP_TIME_MS = 22;
        static final int ON_ACCUM_DATA_VALUE = 24;
        static final int ON_CRUX_DEFN_GET_VALUE = 35;


        static final int ON_INSTANT_DATA_DATA_TYPE = 1;
        static final int ON_INSTANT_DATA_UP_TIME_MS = 2;
        static final int ON_INSTANT_DATA_VALUE = 3;

        static final int ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE = 12;
        static final int ON_RATE_ACCUM_DATA_ACCUM_VALUE = 16;
        static final int ON_RATE_ACCUM_DATA_DELTA_MS = 14;
        static final int ON_RATE_ACCUM_DATA_RATE_DATA_TYPE = 11;
        static final int ON_RATE_ACCUM_DATA_RATE_VALUE = 15;

        static final int ON_RATE_ACCUM_DATA_UP_TIME_MS = 13;
        static final int ON_SENSOR_EVENT_COMPLETE = 31;

        static final int ON_SENSOR_SEND_ANT_ACK_DATA = 32;

    }

    /**
     * Receives everything the native side reports; each method is called synchronously from within
     * a putCruxResponse* callback.
     */
    public interface Parent {

        /**
         * @param data null, or an Integer code for LEV events
         */
        void onCruxEvent(@CruxSensorEventType.CruxSensorEventTypeEnum int eventType,
                         int value,
                         @SuppressWarnings("NullableProblems") @Nullable Object data);

        void onPacket(@NonNull Packet packet);

        /**
         * Called from putCruxResponseBytes only for the ANT ack request id.
         */
        void onSendAntAckData(@NonNull byte[] data);

        /**
         * Called for a BTLE request whose payload is empty; the boolean result is ignored by the
         * caller.
         */
        boolean onSendBtleReadData(int sendId);

        boolean onSendBtleWriteData(int sendId,
                                    @NonNull byte[] data);

    }

    @NonNull
    private final Parent mParent;

    private final int mSensorId;

    @NonNull
    private final int mAntDeviceType;

    /**
     * When null, definition-value requests get a fixed fallback reply instead of a looked-up
     * value.
     */
    @Nullable
    private DefnValueMapper mCruxCapabilityCallback;

    /**
     * Set by putCruxResponseInteger before the instant value arrives. It stays null if
     * CruxDataType.fromCode does not know the code, and in that case the value is dropped with a
     * log line.
     */
    private CruxDataType mInstantDataType;

    /**
     * Held until the next instant value builds a packet; it is never reset, so a missing update
     * reuses the previous time.
     */
    private long mInstantUpTimeMs;

    /**
     * Cached by putCruxResponseInteger, and the accumulated value is dropped while it is null.
     */
    private CruxDataType mAccumDataType;

    private long mAccumUpTimeMs;

    /**
     * Delta that goes with the accumulated value, taken from id 23 and copied into the
     * CruxDeltaPacket.
     */
    private long mAccumDeltaMs;

    /**
     * Both rate-accum data types must be non-null when the accum value (id 16) arrives, or the
     * pair is dropped.
     */
    private CruxDataType mRateAccumRateDataType;

    private CruxDataType mRateAccumAccumDataType;

    private long mRateAccumRateUpTimeMs;

    private long mRateAccumRateDeltaMs;

    /**
     * Rate half of a rate-accum pair, stored on id 15 and used when id 16 delivers the accum half;
     * it is not cleared, so an accum value without a new rate reuses the last one.
     */
    private double mRateAccumRateValue;

    public static class CruxSensorGetValueId {
        public static final int RADAR_DEVICE_STATE = 0;
        public static final int RADAR_ERROR_CODE = 1;
        public static final int RADAR_ERROR_LEVEL = 2;
        public static final int NUMBER_TRAVEL_ASSIST_LEVELS_SUPPORTED = 3;
    }

    /**
     * Kept alongside the native object because its C handle was passed to create_cpp_obj.
     */
    @NonNull
    CruxTrackCfg mCruxTrackCfg;

    /**
     * Fields are assigned first; the native object is then built from the same name, sensor id and
     * device type plus the track configuration's C handle, and the returned handle is passed to
     * initCppObj.
     */
    public CruxSensor(@NonNull String name,
                      @NonNull int antDeviceType,
                      @NonNull CruxTrackCfg cruxTrackCfg,
                      int sensorId,
                      @NonNull Parent parent) {
        super();
        mAntDeviceType = antDeviceType;
        mCruxTrackCfg = cruxTrackCfg;
        mSensorId = sensorId;
        mParent = parent;
        initCppObj(create_cpp_obj(name, cruxTrackCfg.getCObj(), sensorId, antDeviceType));
    }

    /**
     * Passes the device type fixed at construction together with the payload length, so the native
     * side reads exactly data.length bytes.
     */
    public void addPacketAnt(long upTimeMs,
                             @NonNull byte[] data) {
        add_packet_ant(mCppObj, mAntDeviceType, upTimeMs, data, data.length);
    }

    /**
     * Unlike the ANT path, no device type is sent; the BTLE handle identifies the source instead.
     */
    public void addPacketBtle(long upTimeMs,
                              int handle,
                              @NonNull byte[] data) {
        add_packet_btle(mCppObj, upTimeMs, handle, data, data.length);
    }

    @Nullable
    public DefnValueMapper getCruxCapabilityCallback() {
        return mCruxCapabilityCallback;
    }

    @NonNull
    public CruxTrackCfg getCruxTrackCfg() {
        return mCruxTrackCfg;
    }

    /**
     * Returns 0 on both paths; only the log call differs depending on whether a capability
     * callback is set.
     */
    @Override
    public double getJavaDouble(int requestId) {
        if (mCruxCapabilityCallback == null) {
            Logger.logValue(TAG, "getJavaDouble no callback requestId=", requestId);
            return 0;
        } else {
            Logger.unexpected(requestId);
        }

        return 0;
    }

    public int getSensorId() {
        return mSensorId;
    }

    public double getValueDouble(int valueId) {
        return get_value_double(mCppObj, valueId);
    }

    public int getValueInt(int valueId) {
        return get_value_int(mCppObj, valueId);
    }

    public int manualzero_getManualZeroCalibrationResult() {
        return get_manual_zero_calibration_result(mCppObj);
    }

    /**
     * A null time means the current clock reading from TimePeriod.nowMillis.
     */
    public boolean manualzero_sendStartManualZeroCalibration(@Nullable Long nowMs) {
        if (nowMs == null)
            nowMs = TimePeriod.nowMillis();
        return send_start_manual_zero_calibration(mCppObj, nowMs);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Ticks the native object with the current clock; the overload at the end of the class takes a
     * caller-supplied time.
     */
    public void onPoll() {
        on_poll(mCppObj, TimePeriod.nowMillis());
    }

    public void onSensorCfgChanged(int cfg) {
        on_sensor_cfg_changed(mCppObj, cfg);
    }

    public void onWorkoutStateChanged(int workoutState,
                                      int workoutType,
                                      int flags) {
        on_workout_state_changed(mCppObj, TimePeriod.nowMillis(), workoutState, workoutType, flags);
    }

    /**
     * Sends outgoing radio data. The ANT ack id goes to onSendAntAckData, and every other id is
     * taken as a BTLE send id.
     */
    @Override
    public int putCruxResponseBytes(int requestId,
                                    @NonNull String requestName,
                                    @NonNull byte[] data) {
        switch (requestId) {
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
                mParent.onSendAntAckData(data);
                break;
            default:
                //BTLE
                final int sendId = requestId;
                // An empty payload signals a BTLE read and a non-empty one a write; for example,
                // id 7 with 3 bytes becomes onSendBtleWriteData(7, data).
                if (data.length > 0)
                    mParent.onSendBtleWriteData(sendId, data);
                else
                    mParent.onSendBtleReadData(sendId);
        }

        // Always reports 0 to the native side, whatever the Parent returned.
        return 0;
    }

    @Override
    public int putCruxResponseDouble(int requestId,
                                     @NonNull String requestName,
                                     double value) {
        // Value step of the piecewise sample protocol: the type, time and delta fields must
        // already have been set through putCruxResponseInteger and putCruxResponseLong, because
        // this call combines them with the value into one packet.
        switch (requestId) {
            case CallbackId.ON_INSTANT_DATA_VALUE: //= 3;
                // A type code that CruxDataType could not map leaves this null, so the sample is
                // dropped instead of emitting a packet with no type.
                if (mInstantDataType == null) {
                    Logger.log(TAG, "putCruxResponseDouble mInstantDataType is null");
                    return 0;
                }
                mParent.onPacket(
                        new CruxInstantPacket(mInstantDataType, mInstantUpTimeMs, value));
                break;
            case CallbackId.ON_ACCUM_DATA_VALUE: //= 24;
                if (mAccumDataType == null) {
                    Logger.log(TAG, "putCruxResponseDouble mAccumDataType is null");
                    return 0;
                }
                mParent.onPacket(
                        new CruxDeltaPacket(mAccumDataType, mAccumUpTimeMs, mAccumDeltaMs, value));
                break;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE: //= 15;
                // Only stores the rate; no packet is emitted until the matching accum value
                // arrives.
                mRateAccumRateValue = value;
                break;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE: //= 16;
                if (mRateAccumRateDataType == null) {
                    Logger.log(TAG, "putCruxResponseDouble mRateAccumRateDataType is null");
                    return 0;
                }
                if (mRateAccumAccumDataType == null) {
                    Logger.log(TAG, "putCruxResponseDouble mRateAccumAccumDataType is null");
                    return 0;
                }
                // Joins the rate held from id 15 with this accum value. For example, rate 250.0
                // and then accum 12.5 yield one packet holding both, stamped with the cached up
                // time and delta.
                mParent.onPacket(
                        new CruxRateAccumPacket(
                                mRateAccumRateUpTimeMs,
                                mRateAccumRateDataType,
                                mRateAccumAccumDataType,
                                mRateAccumRateValue,
                                value,
                                mRateAccumRateDeltaMs));
                break;
            // These ids carry types, times or events, so receiving them as a double is logged as
            // unexpected.
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE: //= 21;
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS: //= 22;
            case CallbackId.ON_ACCUM_DATA_DELTA_MS: //= 23;
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE: //= 1;
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS: //= 2;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE: //= 11;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE: //= 12;
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS: //= 13;
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS: //= 14;
            case CallbackId.ON_SENSOR_EVENT_COMPLETE: //= 31;
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA: //= 32;
            case CallbackId.ON_CRUX_DEFN_GET_VALUE: //= 35;
                Logger.unexpected(requestId);
                break;
            default:
                break;
        }

        return 0;
    }

    @Override
    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    public int putCruxResponseDouble4(int requestId, double value1, double value2, double value3,
                                      double value4) {
        // Handles the two requests whose reply needs four numbers; every value arrives as a double
        // and is cast to int where a code is expected.
        switch (requestId) {
            case CallbackId.ON_SENSOR_EVENT_COMPLETE: {
                // The cast truncates toward zero, so 6.0 becomes BATTERY and 6.9 would also become
                // BATTERY.
                final int eventType = (int) value1;
                switch (eventType) {
                    case CruxSensorEventType.CONNECTION_STATE_CHANGED:
                    case CruxSensorEventType.AVAILABILITY_CHANGED:
                    case CruxSensorEventType.SPINDOWN:
                    case CruxSensorEventType.MANUAL_ZERO:
                    case CruxSensorEventType.NEW_CAPABILITY:
                    case CruxSensorEventType.FIRMWARE:
                    case CruxSensorEventType.CRANK_LENGTH:
                    case CruxSensorEventType.RADAR:
                    case CruxSensorEventType.TRAINER:
                        // For these event types, value2 goes through as the event value and no
                        // extra data is sent.
                        mParent.onCruxEvent(eventType, (int) value2, null);
                        break;
                    // value2 is the battery sub-code, value3 the component code and value4 the
                    // reading.
                    case CruxSensorEventType.BATTERY: {
                        final int batteryEventTypeCode = (int) value2;
                        if (batteryEventTypeCode == CruxSensorBatteryEventType.PERCENT_CHANGED) {
                            // A percent change becomes a BatteryPercentEvent built from value4
                            // truncated to int; value3 is not used.
                            mParent.onPacket(new BatteryPercentEvent((int) value4));
                            break;
                        }
                        // Sub-codes other than level or voltage are dropped.
                        if (batteryEventTypeCode != CruxSensorBatteryEventType.LEVEL_CHANGED
                                && batteryEventTypeCode != CruxSensorBatteryEventType.VOLTAGE_CHANGED) {
                            break;
                        }
                        final int componentCode = (int) value3;
                        // The flag is 1 only when the component code is 15, and 0 for every other
                        // code.
                        final int componentFlag = componentCode == 15 ? 1 : 0;
                        final BatteryKey componentKey = new BatteryKey(componentCode, 0);
                        final HashMap levels = new HashMap<>();
                        final HashMap voltages = new HashMap<>();
                        // Exactly one of the two maps gets an entry. For example, sub-code 2 with
                        // value3 15 and value4 3.7 gives voltages {(15,0): 3.7f}, empty levels and
                        // flag 1; sub-code 0 puts BatteryLevel.fromCode(value4) into levels
                        // instead.
                        if (batteryEventTypeCode == CruxSensorBatteryEventType.VOLTAGE_CHANGED) {
                            voltages.put(componentKey, (float) value4);
                        } else {
                            levels.put(componentKey, BatteryInfo.BatteryLevel.fromCode((int) value4));
                        }
                        mParent.onPacket(new BatteryStatusUpdate(componentFlag,
                                new ReadOnlyMap<>(levels), new ReadOnlyMap<>(voltages)));
                        break;
                    }
                    // Only error-message changes are forwarded, with the message code boxed as the
                    // Integer data described on Parent.onCruxEvent.
                    case CruxSensorEventType.LEV: {
                        final int levEventTypeCode = (int) value2;
                        if (levEventTypeCode == CruxSensorLevEventType.ERROR_MSG_CODE_CHANGED) {
                            final int msgCode = (int) value3;
                            mParent.onCruxEvent(eventType, levEventTypeCode, msgCode);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Native request for a definition's current value: value1 is the data type code,
            // value2 the average type, value3 the period type and value4 the period length. Every
            // branch answers with set_crux_defn_value.
            case CallbackId.ON_CRUX_DEFN_GET_VALUE: {
                if (mCruxCapabilityCallback == null) {
                    Logger.log(TAG, "onGetCruxDefnValue no callback");
                    // The fallback reply is state 4 with zero time and value, and the native side
                    // receives it whenever no lookup can be made.
                    set_crux_defn_value(mCppObj, 4, 0, 0);
                    return 0;
                } else {
                    final int dataTypeCode = (int) value1;
                    final int avgTypeCode = (int) value2;
                    final int periodTypeCode = (int) value3;
                    final int periodValue = (int) value4;

                    // An unknown data type code gets the same fallback reply as a missing
                    // callback.
                    final CruxDataType cruxDataType = CruxDataType.fromCode(dataTypeCode);
                    if (cruxDataType == null) {
                        Logger.logValue(TAG, "onGetCruxDefnValue bad cruxDataType", dataTypeCode);
                        set_crux_defn_value(mCppObj, 4, 0, 0);
                        return 0;
                    } else {
                        final CruxPeriodType cruxPeriodType = CruxPeriodType.fromCode(periodTypeCode);
                        final CruxDefn cruxDefn;
                        // The average type is used only when the period type is recognised;
                        // otherwise value2 and value4 are ignored.
                        if (cruxPeriodType != null) {
                            final CruxPeriodDefn cruxPeriodDefn = new CruxPeriodDefn(cruxPeriodType,
                                    periodValue);
                            cruxDefn = new CruxDefn(cruxDataType, null,
                                    CruxAvgType.fromCode(avgTypeCode), cruxPeriodDefn, null);
                        } else {
                            cruxDefn = new CruxDefn(cruxDataType, null, null, null, null);
                        }

                        final CruxDefnValue cruxDefnValue =
                                mCruxCapabilityCallback.toValue(cruxDefn);

                        // Replies with the mapper's state, its up time and its first value
                        // narrowed to float.
                        set_crux_defn_value(mCppObj,
                                cruxDefnValue.getState(),
                                cruxDefnValue.getUpTimeMs(),
                                (float) cruxDefnValue.getValue(0));
                    }
                }
                break;
            }
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE:
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS:
            case CallbackId.ON_INSTANT_DATA_VALUE:
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE:
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_ACCUM_DATA_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE:
                Logger.unexpected(requestId);
                break;
            default:
                break;
        }

        return 0;
    }

    @Override
    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    public int putCruxResponseInteger(int requestId,
                                      @NonNull String requestName,
                                      int value) {
        // Type step of the sample protocol: it stores the mapped CruxDataType, which may be null
        // for an unknown code, for the value call to read later.
        switch (requestId) {
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE: //= 1;
                mInstantDataType = CruxDataType.fromCode(value);
                break;
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE: //= 21;
                mAccumDataType = CruxDataType.fromCode(value);
                break;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE: //= 11;
                mRateAccumRateDataType = CruxDataType.fromCode(value);
                break;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE: //= 12;
                mRateAccumAccumDataType = CruxDataType.fromCode(value);
                break;
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS: //= 2;
            case CallbackId.ON_INSTANT_DATA_VALUE: //= 3;
            case CallbackId.ON_SENSOR_EVENT_COMPLETE: //= 31;
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA: //= 32;
            case CallbackId.ON_CRUX_DEFN_GET_VALUE: //= 35;
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS: //= 22;
            case CallbackId.ON_ACCUM_DATA_DELTA_MS: //= 23;
            case CallbackId.ON_ACCUM_DATA_VALUE: //= 24;
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS: //= 13;
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS: //= 14;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE: //= 15;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE: //= 16;
                Logger.unexpected(requestId);
                break;
            default:
                break;
        }

        return 0;
    }

    @Override
    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    public int putCruxResponseLong(int requestId,
                                   @NonNull String requestName,
                                   long value) {
        // Time step of the sample protocol: it caches up times and deltas for the next value call
        // of the same kind.
        switch (requestId) {
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS: //= 2;
                mInstantUpTimeMs = value;
                break;
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS: //= 22;
                mAccumUpTimeMs = value;
                break;
            case CallbackId.ON_ACCUM_DATA_DELTA_MS: //= 23;
                mAccumDeltaMs = value;
                break;
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS: //= 13;
                mRateAccumRateUpTimeMs = value;
                break;
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS: //= 14;
                mRateAccumRateDeltaMs = value;
                break;
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE: //= 1;
            case CallbackId.ON_INSTANT_DATA_VALUE: //= 3;
            case CallbackId.ON_SENSOR_EVENT_COMPLETE: //= 31;
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA: //= 32;
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE: //= 21;
            case CallbackId.ON_ACCUM_DATA_VALUE: //= 24;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE: //= 11;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE: //= 12;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE: //= 15;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE: //= 16;
            case CallbackId.ON_CRUX_DEFN_GET_VALUE: //= 35;
                Logger.unexpected(requestId);
                break;
            default:
                break;
        }

        return 0;
    }

    @Override
    public int putCruxResponseVoid(int requestId,
                                   @NonNull String requestName) {
        // No request id expects a void reply, so each known id is logged as unexpected.
        switch (requestId) {
            case CallbackId.ON_SENSOR_EVENT_COMPLETE: //= 31;
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA: //= 32;
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE: //= 21;
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS: //= 22;
            case CallbackId.ON_ACCUM_DATA_DELTA_MS: //= 23;
            case CallbackId.ON_ACCUM_DATA_VALUE: //= 24;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE: //= 11;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE: //= 12;
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS: //= 13;
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS: //= 14;
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE: //= 15;
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE: //= 16;
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE: //= 1;
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS: //= 2;
            case CallbackId.ON_INSTANT_DATA_VALUE: //= 3;
            case CallbackId.ON_CRUX_DEFN_GET_VALUE: //= 35;
                Logger.unexpected(requestId);
                break;
            default:
                break;
        }

        return 0;
    }

    public void radar_deregisterWakeLock(@NonNull String registerName) {
        radar_deregister_wake_lock(mCppObj, registerName);
    }

    /**
     * The native side returns a handle to a copy of the target at index; 0 means no target and
     * yields null, and any other handle is wrapped in a new CruxBikeRadarTarget.
     */
    @Nullable
    public CruxBikeRadarTarget radar_getBikeRadarTarget(int index) {
        final long targetHandle = radar_clone_target(mCppObj, index);
        if (targetHandle != 0)
            return new CruxBikeRadarTarget(targetHandle);
        else
            return null;
    }

    public void radar_registerWakeLock(@NonNull String registerName) {
        radar_register_wake_lock(mCppObj, registerName);
    }

    public void radar_requestShutdown() {
        radar_request_shutdown(mCppObj);
    }

    /**
     * Sends the state's numeric code stamped with the current time.
     */
    public void setConnectionState(@NonNull ConnectionState connectionState) {
        set_connection_state(mCppObj, TimePeriod.nowMillis(), connectionState.getCode());
    }

    /**
     * Replaces or clears the mapper consulted on later ON_CRUX_DEFN_GET_VALUE requests; passing
     * null switches to the fallback reply.
     */
    public void setCruxCapabilityCallback(@Nullable DefnValueMapper capabilityCallback) {
        mCruxCapabilityCallback = capabilityCallback;
    }

    public boolean spindown_abortSpindown() {
        return spindown_abort_spindown(mCppObj);
    }

    public float spindown_getTargetSpeedMps() {
        return spindown_get_target_speed_mps(mCppObj);
    }

    public boolean spindown_isInProgress() {
        return spindown_is_spindown_in_progress(mCppObj);
    }

    /**
     * Stamps the start request with the current clock.
     */
    public boolean spindown_startSpindown() {
        return spindown_send_start_spindown(mCppObj, TimePeriod.nowMillis());
    }

    /**
     * Stamps the request with the current clock and returns the native side's boolean.
     */
    public boolean trainer_applyValues() {
        return trainer_apply_values(mCppObj, TimePeriod.nowMillis());
    }

    public float trainer_getValue(int valueId) {
        return trainer_get_value(mCppObj, valueId);
    }

    public boolean trainer_setValue(int valueId,
                                    float value) {
        return trainer_set_value(mCppObj, valueId, value);
    }

    /**
     * Native entry points; all but create_cpp_obj take the handle returned by create_cpp_obj as
     * their first argument.
     */
    private native void add_packet_ant(long cppObj,
                                       int antDeviceType,
                                       long timeMs,
                                       @NonNull byte[] data,
                                       int numBytes);

    private native void add_packet_btle(long cppObj,
                                        long timeMs,
                                        int serviceHandle,
                                        @NonNull byte[] data,
                                        int numBytes);

    private native long create_cpp_obj(
            @NonNull String className,
            long trackCfg,
            int sensorId,
            int antDeviceType
    );

    /**
     * Reached through onDestroyCppObj with the handle being released.
     */
    private native void destroy_cpp_obj(long cppObj);

    private native int get_manual_zero_calibration_result(long cppObj);

    private native double get_value_double(long cppObj, int valueId);

    private native int get_value_int(long cppObj, int valueId);

    private native void on_poll(long cppObj, long nowMs);

    private native void on_sensor_cfg_changed(long cppObj, int cfg);

    private native void on_workout_state_changed(long cppObj,
                                                 long upTimeMs,
                                                 int workoutState,
                                                 int workoutType,
                                                 int flags);

    private native long radar_clone_target(long cppObj, int index);

    private native void radar_deregister_wake_lock(long cppObj, @NonNull String registerName);

    private native void radar_register_wake_lock(long cppObj, @NonNull String registerName);

    private native void radar_request_shutdown(long cppObj);

    private native boolean send_start_manual_zero_calibration(long cppObj, long nowMs);

    private native void set_connection_state(long cppObj,
                                             long upTimeMs,
                                             int connectionState);

    /**
     * Sole reply channel for ON_CRUX_DEFN_GET_VALUE, used by both the fallback and the looked-up
     * paths.
     */
    private native void set_crux_defn_value(long cppObj,
                                            int state,
                                            long upTimeMs,
                                            float value);

    private native boolean spindown_abort_spindown(long cppObj);

    private native float spindown_get_target_speed_mps(long cppObj);

    private native boolean spindown_is_spindown_in_progress(long cppObj);

    private native boolean spindown_send_start_spindown(long cppObj, long nowMs);

    private native boolean trainer_apply_values(long cppObj, long nowMs);

    private native float trainer_get_value(long cppObj,
                                           int valueId);

    private native boolean trainer_set_value(long cppObj,
                                             int valueId,
                                             float value);

    /**
     * Supplies this class's log tag to CruxObject.
     */
    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Same as onPoll() but uses the given time instead of reading the clock, so the native side
     * sees the caller's time.
     */
    public void onPoll( long timeMs) {
        on_poll(mCppObj, timeMs);
    }
}
