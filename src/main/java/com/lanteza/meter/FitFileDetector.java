/*
 * Decides whether an import source holds a FIT file by trying cheap checks before reading content.
 * The checks run in order: a FIT MIME type, a "fit" extension on the URI, the same extension on
 * the file path, and finally decoding the file with the Garmin FIT SDK. The content test needs a
 * local file, so a source that has only a URI is judged by name and type alone.
 */
package com.lanteza.meter;

import android.net.Uri;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;

import java.io.File;
import java.io.FileInputStream;

final class FitFileDetector
{
    
    boolean isFitFile(BaseImporter.ImportSource src) {
        File file = src.getFile();
        Uri uri = src.getUri();
        String mimeType = src.getMimeType();
        boolean isFitFile = false;
        if (mimeType != null && mimeType.equalsIgnoreCase("application/octet-stream+fit")) {
            isFitFile = true;
        }
        if (isFitFile == false && uri != null) {
            String ext = AppUtils.getFileExtension(uri.toString());
            if (ext != null) {
                isFitFile = ext.equalsIgnoreCase("fit");
            }
        }
        if (isFitFile == false && file != null) {
            String ext = AppUtils.getFileExtension(file.getAbsolutePath());
            if (ext != null) {
                isFitFile = ext.equalsIgnoreCase("fit");
            }
        }
        // Any exception while opening, checking or decoding is swallowed and leaves the result
        // false.
        if (isFitFile == false && file != null) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                Decode reader = new Decode();
                if (reader.isFileFit(inputStream)) {
                    inputStream.close();
                    // isFileFit reads from the stream, so the full decode uses a fresh stream and
                    // a fresh decoder.
                    inputStream = new FileInputStream(file);
                    reader = new Decode();
                    // only a file that also reads through completely counts
                    reader.read(inputStream, new MesgBroadcaster(reader));
                    isFitFile = true;
                }
                inputStream.close();
            } catch (Exception ignored) {}
        }
        return isFitFile;
    }
    
}
