/*
 * Registers the FESensorInput capability once connected. It keeps no listeners and ignores every
 * incoming packet.
 */
package app.equipment;

import com.ralrevio.connector.packets.Packet;

import app.feature.Telemetry;

import app.sensor2.ControlPointHelper;

/**
 * Helper that manages FE Sensor Input
 * 
 */
public class FESensorInputHelper extends ControlPointHelper {

    public FESensorInputHelper(ControlPointHelper.ControlPointHost host) {
        super(host, 57366);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // The capability is registered as soon as the base connection setup finishes.
        registerCapability(Telemetry.DataType.FESensorInput);
    }

    @Override
    protected void clearListeners() {
    }

    @Override
    public void processPacket(Packet packet) {
    }

}
