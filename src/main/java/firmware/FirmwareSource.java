package firmware;

import android.content.Context;

import java.io.File;

/**
 * Where a firmware image can be downloaded from and where it is kept on the phone.
 */
public interface FirmwareSource {

    /**
     * Each type has its own file name, local file and download URL.
     */
    enum FirmwareFileType {
        BIN, WFFIRMWARE
    }

    /**
     * @return the local file for the image; it exists only once downloaded
     */
    File getFile(Context context, FirmwareFileType type);

    String getFileName(FirmwareFileType type);

    String getDownloadUrl(FirmwareFileType type);
}
