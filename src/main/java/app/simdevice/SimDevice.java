/*
 * Base class for simulated sensors, driven by a 100 ms poller instead of a radio link. Every poll
 * calls onSampleTick. Polls whose elapsed count is a whole second also call onSampleData and send
 * a simulated battery value through a BatteryHelper. HelperHost is passed to the sensor helpers
 * and routes their connection checks, writes and capability notices back to this device. State
 * changes take effect at once, but listeners are told later on the main looper.
 */
package app.simdevice;

import android.content.Context;

import app.connection.ConnectionState;
import app.logging.Logger;
import app.sensor2.SensorHelper;
import app.threading.NamedHandler;
import app.threading.RunnablePoller;
import app.sensor2.BatteryHelper;
import devices.DeviceBase;
import mapping.ClampedMapper;
import mapping.ValueMapper;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import event.GearBatteryEvent;
import event.BatteryLevelPacket;
import units.TimeInstant;
import units.TimePeriod;

public abstract class SimDevice extends DeviceBase {

    /**
     * isConnected reflects the simulated connection state, write goes to the subclass's
     * handleWriteCommand, and notifyCapability passes the data type on to the device listener.
     */
    protected class HelperHost implements SensorHelper.ByteWriter {
        @Override
        public boolean isConnected() {
            return isActive();
        }

        @Override
        public boolean write(Object message, byte[] data) {
            return handleWriteCommand(message, data);
        }

        @Override
        public app.feature.Telemetry findMatch(app.feature.Telemetry.DataType type) {
            return SimDevice.this.findMatch(type);
        }

        @Override
        public ProductType getConnectionState() {
            return SimDevice.this.getConnectionState();
        }

        @Override
        public void notifyCapability(app.feature.Telemetry.DataType type) {
            getListener().onResult(SimDevice.this, type);
        }
    }

    /**
     * Maps the time since construction to the battery value sent each second.
     */
    private final ValueMapper powerMapper = new ClampedMapper(0, 100, 60000, 2);


    private final long startTime;

    //Callback on second ticks
    protected abstract void onSampleData(long absTime, long upTime, long elapsedTime);

    //Callback on decisecond ticks
    protected abstract void onSampleTick(long absTime, long upTime, long elapsedTime);

    private final NamedHandler handler = NamedHandler.createOnMainLooper("SIMDevice");

    private final RunnablePoller dataTask;

    private ConnectionState state;

    private final BatteryHelper channel;
    protected final HelperHost host;

    public SimDevice(Context context, ConnectionParams desc, DeviceListener listener) {
        super(context, desc, listener);
        this.host = new HelperHost();
        this.channel = new BatteryHelper(host);
        // The runnable reads dataTask and startTime only when it runs, and by then both are set,
        // because polling starts last in the constructor.
        this.dataTask = RunnablePoller.create(100, "SIMDevice.Data", new Runnable() {
            @Override
            public void run() {
                long absT = TimeInstant.currentMillis();
                long upT = TimePeriod.nowMillis();
                long elapsedMs = dataTask.getElapsedMillis();
                long startElapsed = TimePeriod.elapsedSince(startTime);
                // Per-second work runs only when the elapsed count is an exact multiple of 1000,
                // and on those polls it runs before onSampleTick.
                if (elapsedMs % 1000 == 0) {
                    onSampleData(absT, upT, elapsedMs);
                    emitSimulatedData(startElapsed);
                }
                onSampleTick(absT, upT, elapsedMs);
            }
        });
        this.startTime = TimePeriod.nowMillis();
        state = ConnectionState.DISCONNECTED;
        dataTask.start();
    }

    @Override
    public HelperHost getFallbackHelper() {
        return host;
    }

    protected boolean isActive() {
        return state.isConnected();
    }

    @Override
    public void start() {
        // Halts polling and reports DISCONNECTING, then DISCONNECTED. Both notices go out even
        // when already disconnected, because DISCONNECTING differs from the current state.
        dataTask.stopPolling();
        setState(ConnectionState.DISCONNECTING);
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void stop() {
        // Registers the battery helper and reports CONNECTING, then CONNECTED. Subclasses call
        // this first and then register their own helpers.
        registerHelper(channel);
        setState(ConnectionState.CONNECTING);
        setState(ConnectionState.CONNECTED);
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    /**
     * Setting the current state again does nothing. The field changes at once, while
     * notifyStateChanged is posted to the main-looper handler with the captured value, so
     * listeners receive transitions in order even when called from another thread.
     */
    private void setState(final ConnectionState state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyStateChanged(state);
            }
        });

    }

    private void emitSimulatedData(long millis) {
        double powW = powerMapper.valueAt(millis);
        ProductType type = getConnectionState();
        // Gear product types get a GearBatteryEvent and all others a BatteryLevelPacket, both built from the
        // same mapped value truncated to an int.
        boolean sendGear = type == ProductType.GENERIC_GEAR_SELECTION;
        sendGear |= type == ProductType.SHIMANO_DI2;
        if (sendGear) {
            GearBatteryEvent data = new GearBatteryEvent((int) powW);
            Logger.verbose("SIMDevice", "SIMULATING", data);
            channel.processPacket(data);
        } else {
            BatteryLevelPacket data = new BatteryLevelPacket((int) powW);
            Logger.verbose("SIMDevice", "SIMULATING", data);
            channel.processPacket(data);
        }
    }

    /**
     * Default target of HelperHost.write, which rejects every command. Subclasses that accept
     * commands override it.
     */
    protected boolean handleWriteCommand(Object command, byte [] data) {
        return false;
    }

}
