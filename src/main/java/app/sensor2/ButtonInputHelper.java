/*
 * Records button events per pedal side with the current time, keeps only the latest event per
 * side, and forwards each new event to the registered listeners on the handler thread. Callers
 * drive it through recordButtonInput; startButtonInput only registers the button-input capability,
 * and incoming packets are ignored.
 */
package app.sensor2;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.ButtonEvent;
import app.feature.PedalSide;
import app.feature.TimedButtonInput;
import app.feature.TimedButtonInputListener;
import app.feature.TimedRecord;
import app.feature.Telemetry;
import app.logging.Logger;
import units.TimeInstant;

public class ButtonInputHelper extends CharacteristicHelper {

    /**
     * Holds the latest input per pedal side; every access synchronizes on this object.
     */
    private final ButtonInputState state = new ButtonInputState();

    @NonNull
    private final CopyOnWriteArraySet<TimedButtonInputListener> listeners = new CopyOnWriteArraySet<>();

    //
    // listeners
    //

    private void notifyButtonInputData(final @NonNull TimedButtonInput data) {
        Logger.info("ButtonInputHelper", "notifyButtonInputData", data);
        // Skips posting a Runnable when nobody is listening.
        if (listeners.isEmpty()) {
            return;
        }
        // Delivery is posted to the handler, so listeners run later on the handler's thread rather
        // than on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TimedButtonInputListener listener : listeners) {
                    listener.onButtonInput(data);
                }
            }
        });
    }

    //
    // Button input
    //

    public void recordButtonInput(@NonNull PedalSide button, @NonNull ButtonEvent buttonEvent) {
        // The @NonNull annotations are not enforced at runtime, so null is rejected here with
        // IllegalArgumentException.
        if (button == null) throw new IllegalArgumentException();
        if (buttonEvent == null) throw new IllegalArgumentException();
        // Timestamping, storing and posting happen under one lock, so concurrent calls post
        // notifications in the order they were stored.
        synchronized (state) {
            ButtonInputData data = new ButtonInputData(TimeInstant.currentMillis(), button, buttonEvent);
            // EnumMap.put replaces any earlier event for the same side.
            state.buttonInputs.put(button, data);
            notifyButtonInputData(data);
        }
    }

    public void startButtonInput() {
        registerCapability(Telemetry.DataType.ButtonInput);
    }

    //
    // CharacteristicHelper
    //

    public ButtonInputHelper(@NonNull HostDevice config) {
        super(config);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

    }

    /**
     * Immutable event record whose timestamp is held by TimedRecord.
     */
    private static class ButtonInputData extends TimedRecord implements TimedButtonInput {
        final PedalSide button;
        final ButtonEvent action;

        ButtonInputData(long timeMs, @NonNull PedalSide button, @NonNull  ButtonEvent action) {
            super(timeMs);
            this.button = button;
            this.action = action;
        }

        @Override
        public String toString() {
            return "ButtonInputData [" +
                    button + " " + action +
                    "]";
        }
    }

    private static class ButtonInputState {
        EnumMap<PedalSide, TimedButtonInput> buttonInputs = new EnumMap<>(PedalSide.class);
    }
}
