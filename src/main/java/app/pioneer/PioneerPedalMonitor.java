/*
 * Turns decoded sensor packets into pedal-monitor events for registered listeners. processPacket
 * dispatches on the packet's type code: status responses update fields in a PedalState that is
 * guarded by its own lock, and three consecutive payload packets sharing one monitor index are
 * assembled into a MonitorData of 12 x/y components with their magnitudes and angles. It also runs
 * a magnet-calibration mode machine whose transitions come both from responses and from the
 * commands it sends through the inherited sendBytes. Every notification is posted to the inherited
 * handler, and listeners are read only when the posted task runs.
 */
package app.pioneer;

import com.ralrevio.connector.packets.Packet;

import units.AngularSpeed;
import units.Power;
import units.TimeInstant;
import units.TimePeriod;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import app.logging.Logger;
import app.logging.StringFormats;
import app.sensor2.SensorHelper;
import app.feature.Telemetry;
import ppm.AutoZeroModeCodec;
import ppm.CrankLengthCodec;
import ppm.MagnetCalibModeCodec;
import ppm.ManualZeroCodec;
import ppm.MagnetStatusCodec;
import ppm.PedalMonitorCodec;
import ppm.SensorModeCodec;
import sensor.ant.AntSensorType;
import sensor.pedal.MagnetCalibrationNames;
import sensor.pedal.MagnetStatusNames;
import sensor.pedal.PedalEventCallbacks;
import sensor.pedal.PedalListener;
import sensor.pedal.SensorConfig;
import sensor.pedal.SensorTypeNames;

public final class PioneerPedalMonitor extends SensorHelper {
    private final AntSensorType device;
    private final String tag;
    /**
     * Iteration works on a snapshot, so a listener added or removed during a callback does not
     * disturb the loop in progress; adding an equal listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<PedalEventCallbacks> listeners = new CopyOnWriteArraySet<>();
    /**
     * Single lock for all mutable sensor state; every read-modify-write below synchronizes on this
     * object, and notifications are mostly posted after the lock is released.
     */
    private final PedalState state = new PedalState();

    public PioneerPedalMonitor(AntSensorType device, ByteWriter writer) {
        super(writer);
        this.device = device;
        // Used both as the log tag and as the toString result.
        this.tag = "PioneerPedalMonitorHelper:" + device.getShortName();
    }

    private void notifyAutoZeroMode(final boolean autoZeroSupport, final boolean autoZeroEnabled) {
        Logger.debug(tag, "notifyAutoZeroMode", autoZeroSupport, autoZeroEnabled);
        // The emptiness check happens at post time, but the loop reads the set when the task runs,
        // so a listener added in between still receives the event.
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    listener.onStatusChanged(autoZeroSupport, autoZeroEnabled);
                }
            }
        });
    }

    private void notifyConnectionStateChanged(final boolean connected) {
        Logger.debug(tag, "notifyConnectionStateChanged connected=" + connected);
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    // Connection changes are delivered through onCalibrationChanged, with true
                    // from onConnected and false from onStateChanging.
                    listener.onCalibrationChanged(connected);
                }
            }
        });
    }

    private void notifyCrankLength(final double crankLengthMM) {
        Logger.info(tag, "notifyCrankLength", crankLengthMM);
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    // The crank length in millimetres reaches listeners through onPowerChanged,
                    // together with the device.
                    listener.onPowerChanged(device, crankLengthMM);
                }
            }
        });
    }

    private void notifyMagnetCalibrationMode(final int calibMode) {
        Logger.info(tag, "notifyMagnetCalibrationMode", MagnetCalibrationNames.describeCalibrationMode(calibMode));
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    // The raw calibration mode number is delivered through onBatteryChanged.
                    listener.onBatteryChanged(device, calibMode);
                }
            }
        });
    }

    private void notifyMagnetStatus(final int magnetStatus) {
        Logger.info(tag, "notifyMagnetStatus", MagnetStatusNames.describeMagnetStatus(magnetStatus));
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    // The raw magnet status number is delivered through onSensorDetached.
                    listener.onSensorDetached(device, magnetStatus);
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(final SensorConfig sensorConfig) {
        Logger.debug(tag, "notifyManualZeroCalibrationResult", sensorConfig, sensorConfig);
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    // Called only when processPacket sees a manual-zero response that differs from
                    // the previous one.
                    listener.onSensorConfigured(device, sensorConfig);
                }
            }
        });
    }

    private void notifyMonitorData(final PedalListener monitorData) {
        Logger.info(tag, "notifyPioneerPedalMonitorData", monitorData);
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    // monitorData is null when it comes from processCoastingPacket, so listeners
                    // must handle null here.
                    listener.onSensorAttached(device, monitorData);
                }
            }
        });
    }

    private void notifyMonitorSample(final long timestamp, final long secs, final double watts, final double torque, final double revsPerSecond, final int rawPower) {
        // Unlike the other notifiers this one does not log, because it runs once per first payload
        // packet.
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    listener.onDataUpdated(device, timestamp, secs, watts, torque, revsPerSecond, rawPower);
                }
            }
        });
    }

    private void notifySensorMode(final int sensorMode) {
        Logger.info(tag, "notifySensorMode", SensorTypeNames.describeSensorType(sensorMode));
        if (listeners.isEmpty()) return;

        handler.post( new Runnable() {
            @Override
            public void run() {
                for (PedalEventCallbacks listener : listeners) {
                    // The sensor mode, including the disconnected value 255, is delivered through
                    // onChannelChanged.
                    listener.onChannelChanged(device, sensorMode);
                }
            }
        });
    }

    /**
     * Reports an all-zero sample stamped with the current time, then drops the last assembled
     * monitor data and tells listeners there is none.
     */
    private void processCoastingPacket() {
        Logger.debug(tag, "processCoastingPacket");

        long timestamp = TimeInstant.currentMillis();
        long secs = TimePeriod.nowMillis();
        double watts = 0;
        double torque = 0;
        double revsPerSecond = 0;
        int rawPower = 0;

        notifyMonitorSample(timestamp, secs, watts, torque, revsPerSecond, rawPower);

        synchronized (state) {
            // Only lastData is cleared; the payload sequence state stays, so a payload cycle in
            // progress can still complete afterwards.
            state.lastData = null;
        }
        notifyMonitorData(null);
    }

    /**
     * First packet of a three-packet cycle: it stores itself as the cycle start and immediately
     * reports a power sample, while the component data waits for packets 1 and 2.
     */
    private void processPayloadPacket0(PedalMonitorCodec.PayloadPacket0 p0) {
        long timestamp = p0.getTimeMs();
        long secs = p0.getTicks();
        int sample;
        synchronized (state) {
            int pmm = state.magnetCalibrationMode;
            // Modes 2 and 3 are the magnet calibration modes; here payload packets only count
            // samples and produce no sample or component data.
            if (pmm == 2 || pmm == 3) {
                // In calibration mode, value D counts the calibration samples
                state.payloadCount = p0.getValueD();
                // Once five or more samples are reported, the mode moves to 3; later packets call
                // setMagnetCalibrationMode(3) again, which only logs "no change". The nested
                // synchronized is reentrant.
                if (state.payloadCount >= 5) {
                    setMagnetCalibrationMode(3);
                }
                return;
            }

            sample = p0.getMonitorIndex();
            // A repeat of the same index right after its own packet 0 is dropped; a repeat after
            // packet 1 or 2 of that index restarts the cycle.
            if (state.sequence == sample && state.stage == 0) {
                Logger.info(tag, "processPayloadPacket0 duplicate", p0);
                return;
            }

            // Resetting stage to 0 here is what lets packet 1 with this same index proceed.
            state.sequence = sample;
            state.stage = 0;
            state.firstPayload = p0;
        }

        double torque = p0.getTorque();
        double revsPerSecond = AngularSpeed.rpmToRevsPerSecond(p0.getCadence());
        // Power is derived from the packet's torque and its cadence converted from rpm to
        // revolutions per second; the device-reported power is passed separately as rawPower.
        double watts = Power.powerFromTorqueAndSpeed(torque, revsPerSecond);
        int rawPower = p0.getPower();

        notifyMonitorSample(timestamp, secs, watts, torque, revsPerSecond, rawPower);
    }

    /**
     * Second packet: valid only directly after packet 0 with the same index. It splits three bytes
     * from packet 0 and three from itself into 12 signed x components.
     */
    private void processPayloadPacket1(PedalMonitorCodec.PayloadPacket1 p1) {
        synchronized (state) {
            int sample = p1.getMonitorIndex();
            boolean ok = state.sequence == sample;
            // Anything else, including a repeated packet 1, is dropped with a log and leaves stage
            // and the x components unchanged.
            ok = ok && state.stage == 0;
            if (!ok) {
                Logger.info(tag, "processPayloadPacket1 duplicate", p1);
                return;
            }

            state.sequence = sample;
            // Stage advances before the packet 0 check, so an early return below still lets packet
            // 2 of this index pass its own stage test.
            state.stage = 1;

            PedalMonitorCodec.PayloadPacket0 p0 = state.firstPayload;
            if (p0 == null) {
                Logger.debug(tag, "processPayloadPacket1 no p0");
                return;
            }

            // Allocated once and overwritten in place on every later cycle.
            if (state.xComponents == null) {
                state.xComponents = new float[12];
            }
            int p0A = p0.getValueA();
            int p0B = p0.getValueB();
            int p0C = p0.getValueC();
            int p1A = p1.getValueA();
            int p1B = p1.getValueB();
            int p1C = p1.getValueC();
            // Each byte yields two components, high nibble first; for example, p0A = 0xB3 gives
            // scaleNibble(11) = -3/7 and scaleNibble(3) = 3/7.
            state.xComponents[0] = scaleNibble((p0A&0xF0)>>4);
            state.xComponents[1] = scaleNibble((p0A&0x0F));
            state.xComponents[2] = scaleNibble((p0B&0xF0)>>4);
            state.xComponents[3] = scaleNibble((p0B&0x0F));
            state.xComponents[4] = scaleNibble((p0C&0xF0)>>4);
            state.xComponents[5] = scaleNibble((p0C&0x0F));
            state.xComponents[6] = scaleNibble((p1A&0xF0)>>4);
            state.xComponents[7] = scaleNibble((p1A&0x0F));
            state.xComponents[8] = scaleNibble((p1B&0xF0)>>4);
            state.xComponents[9] = scaleNibble((p1B&0x0F));
            state.xComponents[10] = scaleNibble((p1C&0xF0)>>4);
            state.xComponents[11] = scaleNibble((p1C&0x0F));

            state.secondPayload = p1;
        }
    }

    /**
     * Reads a 4-bit sign-and-magnitude value scaled to the range -1 to 1: bit 3 is the sign and
     * bits 0 to 2 the size, so 5 gives 5/7 and 9 gives -1/7. 8 gives 0, the same as 0.
     */
    private static float scaleNibble(int nibble) {
        if (nibble > 0x0007) {
            nibble = (nibble&0x07)*-1;
        }
        return nibble/7f;
    }

    /**
     * Third packet: valid only directly after packet 1 with the same index. It unpacks 12 y
     * components, pairs them with the x components and publishes a new MonitorData.
     */
    private void processPayloadPacket2(PedalMonitorCodec.PayloadPacket2 p2) {
        PedalListener data;
        synchronized (state) {
            int sample = p2.getMonitorIndex();
            boolean ok = state.sequence == sample;
            // A packet 2 without a preceding packet 1 for this index, or a second packet 2, is
            // rejected, so at most one MonitorData is built per cycle.
            ok = ok && state.stage == 1;
            if (!ok) {
                Logger.info(tag, "processPayloadPacket2 unexpected", p2);
                return;
            }

            state.sequence = sample;
            state.stage = 2;

            PedalMonitorCodec.PayloadPacket1 p1 = state.secondPayload;
            if (p1 == null) {
                Logger.debug(tag, "processPayloadPacket bad p1");
                return;
            }

            if ( state.xComponents == null ) {
                Logger.debug(tag, "processPayloadPacket bad normalComponents");
                return;
            }

            if ( state.firstPayload == null ) {
                Logger.debug(tag, "processPayloadPacket bad p0");
                return;
            }

            // The y data is 11 bytes, taken in this order: four bytes D to G from packet 1, then
            // seven bytes A to G from packet 2.
            int p0A = p1.getValueD();
            int p0B = p1.getValueE();
            int p0C = p1.getValueF();
            int p0D = p1.getValueG();
            int p1A = p2.getValueA();
            int p1B = p2.getValueB();
            int p1C = p2.getValueC();
            int p1D = p2.getValueD();
            int p1E = p2.getValueE();
            int p1F = p2.getValueF();
            int p1G = p2.getValueG();

            int[] payloadValues = new int[] {
            p0A, p0B, p0C, p0D, p1A, p1B, p1C, p1D, p1E, p1F, p1G
            };

            if (state.yComponents == null) {
                state.yComponents = new float[12];
            }

            // The 12 y components are 7-bit values packed back to back across the payload bytes
            int index = 0;
            // Twelve 7-bit fields are packed most-significant-bit first. Bytes 0 to 6 hold eight
            // fields (56 bits), and bytes 7 to 10 hold four more, leaving the low 4 bits of byte
            // 10 unused. Each branch joins the leftover low bits of the previous byte with the top
            // bits of the current one. For example, bytes 0xA5, 0x3C give 0xA5>>1 = 82, which is
            // scaleSixBit -18/63, and then (1<<6)|(0x3C>>2) = 79, which is -15/63.
            for (int i=0; i<11; i++) {
                if (i == 0 || i == 7) {
                    int YYY =  (payloadValues[i] & 0xfe)>>1;
                    state.yComponents[index++] = scaleSixBit(YYY);
                    continue;
                }
                if (i == 1 || i == 8) {
                    // After masking, every joined value is between 0 and 127, so the byte casts
                    // never turn negative.
                    byte xx = (byte) ((payloadValues[i-1] & 1)<<6);
                    byte yy = (byte) ((payloadValues[i] & 0xfc)>>2);
                    state.yComponents[index++] = scaleSixBit(xx | yy);
                    continue;
                }
                if (i == 2 || i == 9) {
                    byte xxx = (byte) ((payloadValues[i-1] & 3)<<5);
                    byte yy = (byte) ((payloadValues[i] & 0xF8)>>3);
                    state.yComponents[index++] = scaleSixBit(xxx | yy);
                    continue;
                }
                if (i == 3 || i == 10) {
                    byte xxxx = (byte) ((payloadValues[i-1] & 7)<<4);
                    byte yyyy = (byte) ((payloadValues[i] & 0xf0)>>4);
                    state.yComponents[index++] = scaleSixBit(xxxx | yyyy);
                    continue;
                }
                if (i == 4) {
                    byte xxxxx = (byte) ((payloadValues[i-1] & 0x0f)<<3);
                    byte y = (byte) ((payloadValues[i] & 0xe0)>>5);
                    state.yComponents[index++] = scaleSixBit(xxxxx | y);
                    continue;
                }
                if (i == 5) {
                    byte xxxxxx = (byte) ((payloadValues[i-1] & 0x1f)<<2);
                    byte yy = (byte) ((payloadValues[i] & 0xc0)>>6);
                    state.yComponents[index++] = scaleSixBit(xxxxxx | yy);
                    continue;
                }

                // i == 6 completes one component and holds a whole second one
                byte xxxx = (byte) ((payloadValues[i-1] & 0x3f)<<1);
                byte y = (byte) ((payloadValues[i] & 0x80)>>7);
                state.yComponents[index++] = scaleSixBit(xxxx | y);
                state.yComponents[index++] = scaleSixBit((payloadValues[i] & 0x7f));
            }

            double[] magnitudes = new double[12];
            double[] angles = new double[12];
            // For each component, magnitude is the length of (x, y), and atan2 receives x as its
            // first argument, so the angle is measured from the y axis: x=1, y=0 gives pi/2, while
            // x=0, y=1 gives 0.
            for (int i=0; i<12; i++) {
                double x = state.xComponents[i];
                double y = state.yComponents[i];
                magnitudes[i] = Math.sqrt(x*x + y*y);
                angles[i] = Math.atan2(x,y);
            }

            // The first payload's torque, cadence and power fill the third to fifth constructor
            // arguments, with cadence and power narrowed to short, keeping their low 16 bits.
            state.lastData = new MonitorData(
                    TimeInstant.currentMillis(),
                    this.device,
                    state.firstPayload.getTorque(),
                    (short) state.firstPayload.getCadence(),
                    (short) state.firstPayload.getPower(),
                    magnitudes, angles, state.xComponents, state.yComponents);

            data = state.lastData;
        }

        // Listeners are notified after the lock is released, using the reference captured inside
        // it.
        notifyMonitorData(data);
    }

    /**
     * Reads a 7-bit sign-and-magnitude value scaled to the range -1 to 1: bit 6 is the sign, so 63
     * gives 1, 69 gives -5/63, and 64 gives 0.
     */
    private static float scaleSixBit(int bits) {
        if (bits > 0x003f) {
            bits = (bits&0x3f)*-1;
        }
        return bits/63f;
    }

    /**
     * Central transition point for the calibration mode. An unchanged mode is neither stored again
     * nor notified; every real change is posted to listeners.
     */
    private void setMagnetCalibrationMode(int calibrationMode) {
        synchronized (state) {
            if (state.magnetCalibrationMode == calibrationMode) {
                Logger.info(tag, "setMagnetCalibrationMode no change", MagnetCalibrationNames.describeCalibrationMode(calibrationMode));
                return;
            }
            Logger.info(tag, "setMagnetCalibrationMode", MagnetCalibrationNames.describeCalibrationMode(calibrationMode));
            // Entering any listed mode restarts the sample count; mode 3 and unlisted values keep
            // it, so the count that triggered mode 3 stays visible.
            if (calibrationMode == 0 || calibrationMode == 1 || calibrationMode == 2 || calibrationMode == 4 || calibrationMode == 5 || calibrationMode == 255) {
                state.payloadCount = 0;
            }
            state.magnetCalibrationMode = calibrationMode;
        }
        notifyMagnetCalibrationMode(calibrationMode);
    }

    /**
     * Stores and notifies every status, even an unchanged one.
     */
    private void setMagnetStatus(int magnetStatus) {
        synchronized (state) {
            state.magnetStatus = magnetStatus;
        }
        notifyMagnetStatus(magnetStatus);
    }

    private void setSensorMode(int sensorMode) {
        synchronized (state) {
            state.sensorMode = sensorMode;
        }
        notifySensorMode(sensorMode);
    }

    @Override
    protected void onConnected() {
        Logger.debug(tag, "onDeviceConnected");
        super.onConnected();

        registerCapability(Telemetry.DataType.PioneerPedalMonitor);
        // These commands run at each connect: the sensor mode and magnet status are queried, and
        // an exit-calibration command without saving is sent, which sets mode 5 if sent or 0 if
        // sending fails.
        sendGetSensorMode();
        sendExitMagnetCalibMode(false);
        sendGetMagnetStatus();

        notifyConnectionStateChanged(true);
    }

    @Override
    protected void onStateChanging() {
        Logger.debug(tag, "onDeviceNotConnected");
        super.onStateChanging();

        // These reset values equal the PedalState defaults, so a disconnected monitor looks like a
        // freshly built one; each setter still notifies listeners.
        setSensorMode(255);
        setMagnetCalibrationMode(0);
        setMagnetStatus(2);

        notifyConnectionStateChanged(false);
    }

    /**
     * Each case casts the packet to the response class for its type code, so the code and the
     * class must stay matched; codes not listed are ignored.
     */
    @Override
    public void processPacket(final Packet packet) {
        SensorConfig sensorConfig;
        AutoZeroModeCodec.AutoZeroGetRsp autoZeroStatus;

        boolean changed;
        switch (packet.getType()) {
            case 286:
                Logger.info(tag, "processPacket", packet);
                break;
            case 287:
                Logger.info(tag, "processPacket", packet);
                autoZeroStatus = (AutoZeroModeCodec.AutoZeroGetRsp) packet;
                synchronized (state) {
                    state.autoZeroStatus = autoZeroStatus;
                }
                // The full response is kept in state, and listeners receive only its support and
                // enabled flags.
                notifyAutoZeroMode(autoZeroStatus.getAutoZeroSupport(), autoZeroStatus.getAutoZero());
                break;
            case 288:
                Logger.info(tag, "processPacket", packet);
                break;
            case 289:
                boolean status = ((MagnetCalibModeCodec.MagnetCalibEnterRsp) packet).getEnabled();
                if (status) {
                    synchronized (state) {
                        int pmm = state.magnetCalibrationMode;
                        // An accepted enter response only moves mode 1 to 2; in mode 2 it is
                        // ignored, and in every other mode an exit without saving is sent, which
                        // sets the mode to 5 or to 0.
                        if (pmm == 0) {
                            Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                            sendExitMagnetCalibMode(false);
                        } else if (pmm == 1) {
                            Logger.debug(tag, "processPacket OK", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                            setMagnetCalibrationMode(2);
                        } else if (pmm == 2) {
                            Logger.detail(tag, "processPacket OK", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm), "ignore");
                        } else if (pmm == 3) {
                            Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                            sendExitMagnetCalibMode(false);
                        } else if (pmm == 4) {
                            Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                            sendExitMagnetCalibMode(false);
                        } else if (pmm == 5) {
                            Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                            sendExitMagnetCalibMode(false);
                        } else if (pmm == 255) {
                            Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                            sendExitMagnetCalibMode(false);
                        }
                    }
                } else {
                    Logger.error(tag, "processPacket FAILED", packet, "in", MagnetCalibrationNames.describeCalibrationMode(state.magnetCalibrationMode));
                    // A rejected enter response also sends exit without saving, whatever the
                    // current mode.
                    sendExitMagnetCalibMode(false);
                }
                break;
            case 290:
                // This response completes an exit: it returns modes 4 and 5 (set by
                // sendExitMagnetCalibMode) to 0, and in any other mode it is only logged.
                synchronized (state) {
                    int pmm = state.magnetCalibrationMode;
                    if (pmm == 0) {
                        Logger.detail(tag, "processPacket", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm), "ignore");
                    } else if (pmm == 1) {
                        Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                    } else if (pmm == 2) {
                        Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                    } else if (pmm == 3) {
                        Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                    } else if (pmm == 4) {
                        Logger.debug(tag, "processPacket", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                        setMagnetCalibrationMode(0);
                    } else if (pmm == 5) {
                        Logger.debug(tag, "processPacket", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                        setMagnetCalibrationMode(0);
                    } else if (pmm == 255) {
                        Logger.warn(tag, "processPacket OK unexpected", packet, "in", MagnetCalibrationNames.describeCalibrationMode(pmm));
                    }
                }
                break;
            case 291:
                Logger.info(tag, "processPacket", packet);
                MagnetCalibModeCodec.MagnetCalibGetRsp magstatus = (MagnetCalibModeCodec.MagnetCalibGetRsp) packet;
                // Both flags are required to move to mode 2; a response without them leaves the
                // mode as it is.
                if (magstatus.getEnabled() && magstatus.getInMagCalMode()) {
                    setMagnetCalibrationMode(2);
                }
                break;
            case 292:
                Logger.info(tag, "processPacket", packet);
                SensorModeCodec.SensorModeGetRsp mode = (SensorModeCodec.SensorModeGetRsp) packet;
                setSensorMode(mode.getMode());
                break;
            case 293:
                Logger.info(tag, "processPacket", packet);
                break;
            case 294:
                Logger.info(tag, "processPacket", packet);
                double crankLength = ((CrankLengthCodec.CrankLengthGetRsp) packet).getCrankLengthMm();
                notifyCrankLength(crankLength);
                break;
            case 295:
                Logger.info(tag, "processPacket", packet);
                MagnetStatusCodec.MagnetStatusGetRsp ms = (MagnetStatusCodec.MagnetStatusGetRsp) packet;
                setMagnetStatus(ms.getStatus());
                break;
            case 296:
                processPayloadPacket0((PedalMonitorCodec.PayloadPacket0) packet);
                break;
            case 297:
                processPayloadPacket1((PedalMonitorCodec.PayloadPacket1) packet);
                break;
            case 298:
                processPayloadPacket2((PedalMonitorCodec.PayloadPacket2) packet);
                break;
            case 299:
                processCoastingPacket();
                break;
            case 285:
                Logger.info(tag, "processPacket", packet);
                sensorConfig = (ManualZeroCodec.ManualZeroRsp) packet;
                synchronized (state) {
                    // The first response always differs from the initial null, and later ones
                    // notify only when unequal to the previous one by equals.
                    changed = !Objects.equals(state.lastEvent, sensorConfig);
                    state.lastEvent = sensorConfig;
                }
                if (changed) {
                    notifyManualZeroCalibrationResult(sensorConfig);
                }
                break;
            default:
                // unrecognized type
                break;
        }
    }

    /**
     * Encodes its command with encodeEnterCommand(save) and sends it. A successful send sets mode
     * 4 when saving and 5 otherwise, awaiting the response handled under type 290; a failed send
     * sets mode 0 immediately.
     */
    public boolean sendExitMagnetCalibMode(boolean save) {
        byte[] bytes = MagnetCalibModeCodec.encodeEnterCommand(save);
        Logger.info(tag, "sendExitMagnetCalibMode save=" + save, StringFormats.toHexList(bytes));
        boolean success = sendBytes("sendExitMagnetCalibMode", bytes);
        if (success) {
            if (save) {
                setMagnetCalibrationMode(4);
            } else {
                setMagnetCalibrationMode(5);
            }
        } else {
            setMagnetCalibrationMode(0);
        }
        return success;
    }

    public boolean sendGetMagnetStatus() {
        byte[] bytes = MagnetStatusCodec.encodeGetCommand();
        Logger.info(tag, "sendGetMagnetStatus", StringFormats.toHexList(bytes));
        return sendBytes("sendGetMagnetStatus", bytes);
    }

    public boolean sendGetSensorMode() {
        byte[] bytes = SensorModeCodec.encodeGetModeCommand();
        Logger.info(tag, "sendGetSensorMode", StringFormats.toHexList(bytes));
        return sendBytes("sendGetSensorMode", bytes);
    }

    @Override
    public String toString() {
        return tag;
    }

    /**
     * Takes effect for events already posted but not yet run, because the posted tasks read the
     * set when they execute.
     */
    public void addListener(PedalEventCallbacks listener) {
        listeners.add(listener);
    }

    public void removeListener(PedalEventCallbacks listener) {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * All fields are accessed under this object's lock. sequence and stage track the payload
     * cycle: stage 0, 1 and 2 mean packet 0, 1 or 2 was last accepted for the index in sequence,
     * and -1 means none yet.
     */
    private static class PedalState {
        SensorConfig lastEvent;
        int payloadCount;
        PedalMonitorCodec.PayloadPacket0 firstPayload;
        PedalMonitorCodec.PayloadPacket1 secondPayload;
        int magnetStatus = 2;
        int magnetCalibrationMode = 0;
        int sensorMode = 255;
        int sequence = -1;
        int stage = -1;
        AutoZeroModeCodec.AutoZeroGetRsp autoZeroStatus;
        PedalListener lastData;
        float[] xComponents;
        float[] yComponents;
    }

    /**
     * Immutable holder for one assembled cycle, delivered to listeners through onSensorAttached.
     */
    private static class MonitorData implements PedalListener {
        private final long timestamp;

        @Override
        public long getTimeMs() {
            return timestamp;
        }

        private final AntSensorType device;
        private final double crankLength;
        private final short magnetXRaw;
        private final short magnetYRaw;
        private final double[] magnitudes;
        private final double[] angles;
        private final float[] xComponents;
        private final float[] yComponents;
        /**
         * Prints only the timestamp, magnitudes and angles; the device and the raw values are left
         * out.
         */
        @Override public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("PioneerPedalMonitor.Data [");
            buf.append(timestamp);
            buf.append(" ");
            buf.append("mags");
            buf.append(Arrays.toString(magnitudes));
            buf.append(" ");
            buf.append("angles");
            buf.append(Arrays.toString(angles));
            buf.append("]");
            return buf.toString();
        }
        private MonitorData(long timestamp, AntSensorType device, double crankLength, short magnetXRaw, short magnetYRaw, double[] magnitudes, double[] angles, float[] xComponents, float[] yComponents) {
            this.timestamp = timestamp;
            this.magnitudes = magnitudes;
            this.angles = angles;
            // The component arrays are the state's own arrays, which the next cycle overwrites in
            // place, so these two fields change after construction, unlike magnitudes and angles,
            // which are new per cycle.
            this.xComponents = xComponents;
            this.yComponents = yComponents;
            this.device = device;
            this.crankLength = crankLength;
            this.magnetXRaw = magnetXRaw;
            this.magnetYRaw = magnetYRaw;
        }
    }
}
