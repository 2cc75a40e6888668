/*
 * Reads whether the advertising ID is fake using the stored context, passes that flag to kj0.j and
 * reports it through lj0.g.
 */
package app.ads.debug;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.internal.ads.kj0;
import com.google.android.gms.internal.ads.lj0;

import identifier.AdIdentifierHelper;

import java.io.IOException;

final class AdDebugLoggingUpdater extends AdDebugTask {

  private final Context context;

  AdDebugLoggingUpdater(Context context) {
    this.context = context;
  }

  @Override
  public final void updateAdDebugLogging() {
    // Falls back to disabled debug logging when the flag cannot be read
    boolean isAdIdFakeForDebugLogging = false;
    try {
      // Any of the four caught exception types is passed to lj0.e, so the steps below still run.
      isAdIdFakeForDebugLogging = AdIdentifierHelper.isAdIdFake(context);
    } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException |
        GooglePlayServicesRepairableException e) {
      lj0.e("Fail to get isAdIdFakeForDebugLogging", e);
    }
    // Runs on both paths, after the try block.
    kj0.j(isAdIdFakeForDebugLogging);
    lj0.g("Update ad debug logging enablement as " + isAdIdFakeForDebugLogging);
  }
}
