/*
 * Feeds raw Bluetooth GATT characteristic bytes, and a few decoded packets, to the sensor helpers
 * and checks what their listeners and getters report. Each test builds a helper on the stub from
 * host(), writes payloads with bytes() and passes them to processPacket. Where callbacks are
 * posted, it drains the main looper with idle() before asserting. Characteristic ids are given in
 * decimal, for example 10807 for 0x2A37. The public host() also serves helper tests in other
 * packages, and the last two tests check firmware package parsing and the decoding of a
 * supported-workouts response.
 */
package app.sensor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.feature.BatteryInfo;
import app.feature.CadenceProvider;
import app.feature.ControlState;
import app.feature.DeviceInfoSource;
import app.feature.DeviceListener;
import app.feature.FirmwareDebugListener;
import app.feature.PowerConfigSource;
import app.feature.ScaledSampleSource;
import app.feature.SensorStateListener;
import app.feature.SpeedSample;
import app.feature.SpeedSource;
import app.feature.StateListener;
import app.feature.Telemetry;
import app.feature.TimedFirmwareDebugData;
import app.feature.TimedTyrePressure;
import app.feature.TimedTyrePressureListener;
import app.feature.TrainerControl;
import com.ralrevio.connector.packets.Packet;
import firmware.FirmwarePackage;
import mam.MamPacket;
import sensor.ant.ProductType;
import tyre.TyrePressurePacket;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Raw GATT characteristic bytes go through Packet.create to the helper that BtleDevice registers for them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorPacketsTest {

    /** A connected host of the given product type, for the helpers under test here and in other packages. */
    public static ControlPointHelper.ControlPointHost host(final ProductType type) {
        // Anonymous host: always connected, reports the given product type and id 1, finds no
        // telemetry match and returns a null BtleDevice.
        return new ControlPointHelper.ControlPointHost() {
            @Override public void notifyCapability(Telemetry.DataType capability) {}
            @Override public ProductType getConnectionState() { return type; }
            @Override public boolean isConnected() { return true; }
            @Override public Telemetry findMatch(Telemetry.DataType dataType) { return null; }
            @Override public int getId() { return 1; }
            @Override public app.ble.gatt.BtleDevice getBtleDevice() { return null; }
        };
    }

    /**
     * Lets payloads be written as ints such as 0xFC; each cast to byte keeps the low 8 bits, so
     * 0xFC is stored as -4.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /**
     * Runs the tasks queued on Robolectric's main looper, so a callback a helper posted there has
     * run before the assertions that follow.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Heart Rate Measurement (0x2A37): 8-bit and 16-bit rates reach listeners; 0 bpm is dropped. */
    @Test
    public void heartRateMeasurementReachesListeners() {
        HeartrateHelper helper = new HeartrateHelper(host(ProductType.GENERIC_BIKE_SPEED_CADENCE));
        final List<Integer> bpm = new ArrayList<>();
        helper.addListener(new CadenceProvider.CadenceListener() {
            // Heart rate reaches a CadenceListener and is read with getCadence.
            @Override public void onCadence(CadenceProvider.CadenceSample data) { bpm.add(data.getCadence()); }
        });
        // Flags 0x00 select an 8-bit rate: 72 bpm.
        helper.processPacket(Packet.create(10807, bytes(0x00, 72)));
        // Flags 0x01 select a 16-bit little-endian rate: 0x8C, 0x00 gives 140 bpm.
        helper.processPacket(Packet.create(10807, bytes(0x01, 0x8C, 0x00)));
        // A rate of 0 is expected to reach no listener, which leaves only 72 and 140.
        helper.processPacket(Packet.create(10807, bytes(0x00, 0)));
        idle();
        assertEquals(List.of(72, 140), bpm);
        // Heart rate data also adds Heartrate to the helper's capabilities.
        assertTrue(helper.getCapabilities().contains(Telemetry.DataType.Heartrate));
    }

    /** CSC Measurement (0x2A5B): 1 s apart (event times wrap), 1 crank rev is 60 rpm and 2 wheel revs are 120 rpm. */
    @Test
    public void speedAndCadenceFromRevolutions() {
        // One BikeDataProcessor yields both kinds: crank samples through addListener2 and wheel
        // data through addListener; 10843 is 0x2A5B.
        BikeDataProcessor helper = new BikeDataProcessor(host(ProductType.GENERIC_BIKE_SPEED_CADENCE));
        final List<ScaledSampleSource.ScaledSample> crank = new ArrayList<>();
        final List<PowerConfigSource.PowerConfig> wheel = new ArrayList<>();
        helper.addListener2(new ScaledSampleSource.ScaledSampleListener() {
            @Override public void onSample(ScaledSampleSource.ScaledSample data) { crank.add(data); }
        });
        helper.addListener(new PowerConfigSource.ConfigListener() {
            @Override public void onConfig(PowerConfigSource.PowerConfig config) { wheel.add(config); }
        });
        // flags 3; wheel revs (uint32), wheel time; crank revs, crank time (1/1024 s)
        helper.processPacket(Packet.create(10843, bytes(3, 0xE8, 0x03, 0, 0, 0x00, 0xFC, 0xFF, 0xFF, 0x00, 0xFC)));
        // Wheel revs go from 0x03E8 = 1000 to 0x03EA = 1002. Crank revs wrap from 0xFFFF to 0, one
        // revolution. Both event times wrap from 0xFC00 = 64512 to 0, a step of 65536 - 64512 =
        // 1024 ticks, which is 1 s.
        helper.processPacket(Packet.create(10843, bytes(3, 0xEA, 0x03, 0, 0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)));
        idle();
        assertEquals(2, crank.size());
        // 1 crank revolution in 1 s is 60 rpm.
        assertEquals(60, crank.get(1).getUnit().getRpm(), 1e-9);
        // The expected scale matches the revolution count between the readings, 1.
        assertEquals(1, crank.get(1).getScale(), 1e-9);
        // 2 wheel revolutions in 1 s: 2 × 60 = 120 rpm.
        assertEquals(120, wheel.get(1).getUnit().getRpm(), 1e-9);
        // The expected factor matches the wheel revolution count, 2.
        assertEquals(2, wheel.get(1).getFactor(), 1e-9);
    }

    /** A crank reading at or above 255 rpm is a spike: not sent, and its revolutions never counted. */
    @Test
    public void cadenceSpikeIsDropped() {
        // Flags 2 mean crank data only: crank revs (uint16), then crank time in 1/1024 s, both
        // little-endian.
        BikeDataProcessor helper = new BikeDataProcessor(host(ProductType.GENERIC_BIKE_CADENCE));
        helper.processPacket(Packet.create(10843, bytes(2, 100, 0, 0x00, 0x04)));
        // 100 → 101 revs while time goes 0x0400 → 0x0800, 1024 ticks: 1 rev in 1 s, 60 rpm.
        helper.processPacket(Packet.create(10843, bytes(2, 101, 0, 0x00, 0x08)));
        // 101 → 111 in another 1024 ticks is 10 revs in 1 s, 600 rpm, at or above 255, so the last
        // reading is expected to stay at 60.
        helper.processPacket(Packet.create(10843, bytes(2, 111, 0, 0x00, 0x0C)));
        assertEquals(60, helper.getLastCrankRevsData().getUnit().getRpm(), 1e-9);
        // 111 → 112 in 1024 ticks is 60 rpm again, measured from the spike's reading. Measured
        // from the reading at 101 it would be 11 revs in 2 s, 330 rpm.
        helper.processPacket(Packet.create(10843, bytes(2, 112, 0, 0x00, 0x10)));
        assertEquals(60, helper.getLastCrankRevsData().getUnit().getRpm(), 1e-9);
        // A scale of 2 counts the two single revolutions, 100 → 101 and 111 → 112, and leaves out
        // the ten of the spike.
        assertEquals(2, helper.getLastCrankRevsData().getScale(), 1e-9);
    }

    /** Cycling Power Measurement (0x2A63): the signed 16-bit instantaneous power reaches speed listeners. */
    @Test
    public void powerMeasurementReachesListeners() {
        BikeDataProcessor helper = new BikeDataProcessor(host(ProductType.GENERIC_BIKE_POWER));
        final List<Double> watts = new ArrayList<>();
        helper.addSpeedListener(new SpeedSource.SpeedListener() {
            @Override public void onSpeed(SpeedSource.SpeedValue v) { watts.add(v.getSpeed()); }
        });
        // A Cycling Power Measurement payload: 16-bit flags 0, then signed 16-bit power 0x00FA =
        // 250 W.
        helper.processPacket(Packet.createCpmm(bytes(0, 0, 0xFA, 0x00), false));
        // Flags 0x0001 add a pedal power balance byte (101) after power 0x012C = 300 W; the
        // expected 300 shows the extra byte leaves the power unchanged.
        helper.processPacket(Packet.createCpmm(bytes(0x01, 0, 0x2C, 0x01, 101), false));
        idle();
        // Power arrives as the speed listener's getSpeed value, in watts.
        assertEquals(List.of(250.0, 300.0), watts);
        assertTrue(helper.getCapabilities().contains(Telemetry.DataType.BikePower));
    }

    /** WahooDeviceConnection subscribes to the pedal power balance with setSlopeListener. */
    @Test
    public void pedalBalanceReachesSlopeListener() {
        BikeDataProcessor helper = new BikeDataProcessor(host(ProductType.GENERIC_BIKE_POWER));
        final List<TrainerControl.SlopeState> balance = new ArrayList<>();
        TrainerControl.SlopeListener listener = new TrainerControl.SlopeListener() {
            @Override public void onSlope(TrainerControl.SlopeState s) { balance.add(s); }
        };
        helper.setSlopeListener(listener);
        // Flags 0x03 mark a balance byte (100) after power 0x00C8 = 200 W; with the listener set,
        // one SlopeState is expected.
        helper.processPacket(Packet.createCpmm(bytes(0x03, 0, 0xC8, 0, 100), false));
        idle();
        assertEquals(1, balance.size());
        // After removeSlopeListener the same packet must add nothing, so the size stays 1.
        helper.removeSlopeListener(listener);
        helper.processPacket(Packet.createCpmm(bytes(0x03, 0, 0xC8, 0, 100), false));
        idle();
        assertEquals(1, balance.size());
    }

    /** Battery Level (0x2A19): percent gives a level (51+ good, 11+ low, 1+ critical); TICKR FIT also reports the percent. */
    @Test
    public void batteryLevelFromPercent() {
        BatteryHelper generic = new BatteryHelper(host(ProductType.GENERIC_BIKE_SPEED_CADENCE));
        // 51 is the lowest percent the test expects to be GOOD; 10777 is 0x2A19.
        generic.processPacket(Packet.create(10777, bytes(51)));
        assertEquals(BatteryInfo.BatteryLevel.GOOD, generic.getBatteryStatus().getLevel());
        // 10 is below the low band's floor of 11 but at least 1: CRITICAL.
        generic.processPacket(Packet.create(10777, bytes(10)));
        assertEquals(BatteryInfo.BatteryLevel.CRITICAL, generic.getBatteryStatus().getLevel());
        // A generic device keeps no latest percent.
        assertNull(generic.getLatest());

        BatteryHelper tickr = new BatteryHelper(host(ProductType.WAHOO_TICKR_FIT));
        // 30 lies in the 11 to 50 band, so the level is LOW, and the TICKR FIT helper also keeps
        // 30 as its latest value.
        tickr.processPacket(Packet.create(10777, bytes(30)));
        assertEquals(30, tickr.getLatest().getValue());
        assertEquals(BatteryInfo.BatteryLevel.LOW, tickr.getBatteryStatus().getLevel());

        // An empty Battery Level payload yields no packet at all.
        assertNull(Packet.create(10777, new byte[0]));
    }

    /** Firmware (0x2A26) and hardware (0x2A27) revisions both known: the firmware check runs for the device's product type. */
    @Test
    public void firmwareCheckRunsOnceRevisionsAreKnown() {
        FirmwareVersionHelper helper = new FirmwareVersionHelper(RuntimeEnvironment.getApplication(), host(ProductType.WAHOO_TICKR_X));
        // The hardware revision (10791, 0x2A27) comes before the firmware revision (10790,
        // 0x2A26), so the check can run only once the second arrives.
        helper.processPacket(Packet.create(10791, "2".getBytes()));
        helper.processPacket(Packet.create(10790, "1.2.3".getBytes()));
        assertEquals("1.2.3", helper.getFirmwareVersion());
        // The test passes unless a log line under this tag mentions the unset product type;
        // item.msg doubles as the failure message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirmwareVersionHelper")) {
            assertFalse(item.msg, item.msg.contains("forgot to set productType"));
        }
    }

    /** Battery, tap, firmware debug, tyre pressure, activity type, abort and firmware version readings reach the listeners added to their helpers. */
    @Test
    public void addedListenersReceiveReadings() {
        // Every listener below appends to this one list, so the final comparison checks both what
        // each helper reports and the order of the reports.
        final List<Object> got = new ArrayList<>();
        BatteryHelper battery = new BatteryHelper(host(ProductType.WAHOO_TICKR_FIT));
        battery.addListener(new SpeedSample.SpeedListener() {
            @Override public void onSpeed(SpeedSample.SpeedValue v) { got.add(v.getValue()); }
        });
        battery.addListener(new BatteryInfo.BatteryStatusListener() {
            @Override public void onBatteryStatus(BatteryInfo.BatteryStatus2 s) { got.add(s.getLevel()); }
        });
        // 30 percent is expected twice: first as the value 30, then as the LOW level.
        battery.processPacket(Packet.create(10777, bytes(30)));
        DeviceTapTracker taps = new DeviceTapTracker(host(ProductType.GENERIC_BIKE_SPEED_CADENCE));
        taps.addListener(new StateListener() {
            @Override public void onState(ControlState state) { got.add("tap"); }
        });
        // Two packets are processed, but the expected list holds one "tap".
        taps.processPacket(new MamPacket(null, 0, null, 4L, 0, 0, null));
        taps.processPacket(new MamPacket(null, 0, null, 5L, 0, 0, null));
        // This helper is built with a null host.
        FirmwareDebugHelper debug = new FirmwareDebugHelper(null);
        debug.addListener(new FirmwareDebugListener() {
            @Override public void onValue(TimedFirmwareDebugData data) { got.add("debug"); }
        });
        debug.processPacket(Packet.create(57348, bytes(1, 2)));
        TyrePressureHelper tyre = new TyrePressureHelper(host(ProductType.GENERIC_BIKE_SPEED_CADENCE));
        tyre.addListener(new TimedTyrePressureListener() {
            @Override public void onTyrePressure(TimedTyrePressure pressure) { got.add(pressure); }
        });
        // The same packet object is expected back in the list, compared with equals.
        TyrePressurePacket pressure = new TyrePressurePacket(4100);
        tyre.processPacket(pressure);
        // Records each call on a proxied listener as its method name followed by its argument
        // list, for example onAbort[true].
        InvocationHandler calls = (proxy, method, args) -> { got.add(method.getName() + Arrays.asList(args)); return null; };
        ActivityControlHelper activity = new ActivityControlHelper(host(ProductType.WAHOO_TICKR_X));
        // A dynamic proxy implements SensorStateListener, so every callback it receives is
        // recorded without writing out each method.
        activity.addListener((SensorStateListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SensorStateListener.class}, calls));
        // These bytes are expected to produce onGetActivityType(true, RUNNING).
        activity.processPacket(Packet.create(57361, bytes(0xFE, 0x0B, 0x01, 0x01)));
        ActivityDownloader downloader = new ActivityDownloader(host(ProductType.WAHOO_TICKR_X));
        downloader.addListener((DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DeviceListener.class}, calls));
        // These bytes are expected to produce onAbort(true).
        downloader.processPacket(Packet.create(57361, bytes(0xFE, 0xFC, 0x01)));
        // Draining here, before the firmware step, puts the queued callbacks in the list ahead of
        // the firmware version.
        idle();
        FirmwareVersionHelper firmware = new FirmwareVersionHelper(RuntimeEnvironment.getApplication(), host(ProductType.WAHOO_TICKR_X));
        firmware.addListener(new DeviceInfoSource.ScanCallback2() {
            @Override public void onFirmwareUpgradeRequired(String current, String required) { got.add(required); }
            @Override public void onFirmwareVersion(String firmwareName) { got.add(firmwareName); }
        });
        // No idle follows, so "1.2.3" is expected to reach onFirmwareVersion during processPacket
        // itself.
        firmware.processPacket(Packet.create(10790, "1.2.3".getBytes()));
        assertEquals(List.of(30, BatteryInfo.BatteryLevel.LOW, "tap", "debug", pressure,
                "onGetActivityType[true, RUNNING]", "onAbort[true]", "1.2.3"), got);
    }

    /** A firmware package loads; one whose firmware section holds a line of spaces, which fails to parse, is refused whole. */
    @Test
    public void firmwarePackageWithUnparsedLineIsRefused() throws Exception {
        File file = File.createTempFile("firmware", ".wfp");
        // A firmware section that starts at address 0x8000 ("@8000") and has two data lines;
        // fromFile reads the start address back.
        Files.write(file.toPath(), List.of("; file: firmwareA", "@8000", "01 02", "03 04"));
        assertEquals(0x8000, FirmwarePackage.fromFile(file, true).getFirmwareA().getStartAddress());
        // The same file with a line of two spaces inside the section: fromFile is expected to
        // return null, not a package without that line.
        Files.write(file.toPath(), List.of("; file: firmwareA", "@8000", "01 02", "  ", "03 04"));
        assertNull(FirmwarePackage.fromFile(file, true));
    }

    /** A supported-workouts response lists the set bits of each of its 15 bitmap bytes, not of its first byte 15 times. */
    @Test
    public void supportedWorkoutsReadEachBitmapByte() {
        // The expected [0, 9] are the set bits of the closing bytes: 0x01 sets bit 0 of the first
        // bitmap byte (0), and 0x02 sets bit 1 of the second (1 × 8 + 1 = 9).
        upload.ResponsePacket rsp = upload.ResponsePacket.decode(new com.ralrevio.common.codecs.Decoder(bytes(11, 1, 0x34, 0x12, 0x01, 0x02)));
        assertEquals(Arrays.asList(0, 9), ((upload.SupportedWorkoutsResponsePacket) rsp).getSupportedWorkouts());
    }
}
