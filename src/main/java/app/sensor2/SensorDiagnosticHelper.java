/*
 * Collects diagnostic messages from the sensor and forwards their raw bytes to RawDataListener
 * objects through the handler. A message arrives either whole in one packet or split across blob
 * packets. The pieces are fed to a StdBlobReceiver, whose handleBlob callback sends the joined
 * data down the same notify path as single-packet messages.
 */
package app.sensor2;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;

import app.diagnostic.DiagnosticHelper;
import app.feature.RawDataListener;
import app.feature.Telemetry;
import app.logging.Logger;

import blob.BlobData;
import blob.StdBlobReceiver;
import blob.StdBlobResult;

import sensor.packets2.ClmMessageSinglePacket;
import sensor.packets2.ClmMessageBlobPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class SensorDiagnosticHelper extends ControlPointHelper {
    private DiagnosticHelper diagnosticHelper = new DiagnosticHelper();
    private final CopyOnWriteArraySet<RawDataListener> clmListeners = new CopyOnWriteArraySet<>();
    private final StdBlobReceiver clmReceiver = new StdBlobReceiver() {
        // Called with a whole blob; it forwards the data and returns OK whatever the listeners do,
        // since listener calls only happen later on the handler.
        @Override
        protected StdBlobResult handleBlob(int blobid, int totalsize, BlobData blob) {
            SensorDiagnosticHelper.this.notifyClmMessage(blob.getData());
            return StdBlobResult.OK;
        }

        @Override
        protected String tag() {
            return "WahooSensorDiagnosticHelper-ClmMessageReceiver";
        }
    };

    public SensorDiagnosticHelper(ControlPointHelper.ControlPointHost context) {
        super(context, 57403);
    }

    private void notifyClmMessage(final byte[] data) {
        // The payload is logged even when no listener is registered.
        Logger.logRaw("notifyClmMessage", data);
        if (!this.clmListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = SensorDiagnosticHelper.this.clmListeners.iterator();

                    while(iterator.hasNext()) {
                        RawDataListener listener = (RawDataListener)iterator.next();
                        listener.onRawData(data);
                    }

                }
            });
        }

    }

    @Override
    protected void onConnected() {
        super.onConnected();
        this.registerCapability(Telemetry.DataType.WahooSensorDiagnostic);
    }

    @Override
    @SuppressLint({"SwitchIntDef"})
    public void processPacket(Packet packet) {
        // Type 317 carries a full message and type 318 one piece of a blob; other types are
        // ignored.
        switch(packet.getType()) {
        case 317:
            ClmMessageSinglePacket blobDataPacket = (ClmMessageSinglePacket)packet;
            this.notifyClmMessage(blobDataPacket.getPayload());
            break;
        case 318:
            ClmMessageBlobPacket blobElementPacket = (ClmMessageBlobPacket)packet;
            this.clmReceiver.addPacket(blobElementPacket);
        }

    }

    @Override
    protected void clearListeners() {
        this.clmListeners.clear();
    }
}
