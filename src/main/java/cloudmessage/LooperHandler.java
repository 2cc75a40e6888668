/*
 * Passes each message delivered on the given looper's thread to CloudMessageService.dispatch,
 * together with the service it was built for.
 */
package cloudmessage;

import android.os.Looper;
import android.os.Message;

import android.os.Handler;

final class LooperHandler extends Handler {
    final CloudMessageService service;

    LooperHandler(CloudMessageService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message message) {
        CloudMessageService.dispatch(service, message);
    }
}
