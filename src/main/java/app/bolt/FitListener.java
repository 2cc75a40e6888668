/*
 * Receives the data chunks of a FIT transfer and its start and stop responses, by transfer id.
 */
package app.bolt;

import protocol.status.ResponseStatus;

public interface FitListener {

    void onFitData(int transferId, long byteCount, byte[] data);

    void onStartTransferRsp(int transferId, long byteCount, ResponseStatus result, long bytesSkipped);

    void onStopTransferRsp(int transferId, ResponseStatus error);
}
