package txcp;

import androidx.annotation.Nullable;

import app.feature.ActivityData;
import app.feature.DeviceSource;

/**
 * Builds the downloaded activity from the bytes received for one summary.
 */
public class ActivityDecoder {

    /**
     * @return the activity, or null when no bytes were received for it
     */
    @Nullable
    public static ActivityData decode(DeviceSource summary, byte[] data) {
        // Null and empty data both give null, so the caller gets no activity without bytes.
        if (data == null || data.length == 0) {
            return null;
        }
        return new DownloadedActivity(summary, data);
    }

    private static class DownloadedActivity implements ActivityData {
        final DeviceSource summary;
        final byte[] data;

        DownloadedActivity(DeviceSource summary, byte[] data) {
            this.summary = summary;
            // The array is kept, not copied, so later changes to it show in this activity.
            this.data = data;
        }

        @Override
        public String toString() {
            // Prints the byte count, not the bytes.
            return "TXCP_Activity [" + summary + " " + data.length + " bytes]";
        }
    }
}
