/*
 * Receives the response id and status of a notification request.
 */
package app.bolt;

public interface NotifListener {

    void onNotifReqRsp(int notifRspId, int notifStatus);
}
