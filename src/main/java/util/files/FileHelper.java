package util.files;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import app.logging.Logger;

/**
 * Helper class for working with Files and Streams
 */
public class FileHelper {

	/**
	 * Check if path is an existing file
	 *
	 * @param file path
	 * @return true / false
	 */
	public static boolean isFile2(String file) {
		// Any exception, such as a null path, yields false instead of propagating.
		boolean result = false;
		try {
			result = new File(file).isFile();
		} catch (Exception e) {
			// nop
		}
		return result;
	}

	/**
	 * Check if file exists in sdcard root folder
	 *
	 * @param file path
	 * @return true / false
	 */
	@SuppressLint("SdCardPath")
	public static boolean isSdRootFileExists(String file) {
		try {
			// The name is resolved under the fixed /sdcard/ root; only regular files count,
			// directories give false.
			boolean result = new File("/sdcard/" + file).isFile();
			if (result) {
				// A found file is logged at warning level.
				Logger.warn("FileHelper", "isSdRootFileExists", file);
			}
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Read bytes from file
	 * @param file file to read
	 * @return bytes
	 */
	public static byte[] readBytes(File file) {
		byte[] res = null;
		try (InputStream input = new FileInputStream(file)) {
			// The buffer is sized from file.length(), so files beyond Integer.MAX_VALUE bytes
			// overflow the cast.
			res = new byte[(int) file.length()];
			// A single read may return fewer bytes than the buffer holds; only -1 is treated as
			// failure, so a short read leaves trailing zeros.
			if (input.read(res) == -1) {
				throw new IOException("EOF reached while trying to read the whole file");
			}
		} catch (IOException e) {
			Logger.error("FileHelper", "readBytes", file, e.getMessage());
			e.printStackTrace();
		}
		// Null is returned when the file cannot be opened or read.
		return res;
	}

	/**
	 * Read lines from file
	 *
	 * @param file  file to read
	 * @param lines lines that have been read
	 * @return result of the operation
	 */
	public static ReadResult readLines(File file, List<String> lines) {
		// Lines are appended to the caller's list in file order; earlier contents are kept.
		return readLinesFromFile(file, new LineListener() {
			@Override
			public void onLine(int index, String line) {
				lines.add(line);
			}
		});
	}

	/**
	 * Read lines from file
	 *
	 * @param file     file to read
	 * @param listener callback for lines
	 * @return result of the operation
	 */
	public static ReadResult readLinesFromFile(File file, LineListener listener) {
		try {
			InputStream inputStream = new FileInputStream(file);
			// The stream is closed by readLinesFromStream through its reader.
			return readLinesFromStream(inputStream, listener);
		} catch (FileNotFoundException e) {
			Logger.exception("FileHelper", "readLines FileNotFoundException", e);
			e.printStackTrace();
			return ReadResult.FILE_NOT_FOUND;
		}
	}

	/**
	 * Read lines from stream
	 *
	 * @param inputStream stream to read
	 * @param listener    callback for lines
	 * @return result of the operation
	 */
	public static ReadResult readLinesFromStream(InputStream inputStream, LineListener listener) {
		ReadResult result;
		int lineIndex = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				// Indices start at 0 and rise by one per line; an empty file calls the listener
				// never and still returns SUCCESS.
				listener.onLine(lineIndex++, line);
			}
			result = ReadResult.SUCCESS;
		} catch (FileNotFoundException e) {
			Logger.exception("FileHelper", "readLines FileNotFoundException", e);
			e.printStackTrace();
			result = ReadResult.FILE_NOT_FOUND;
		} catch (IOException e) {
			Logger.exception("FileHelper", "readLines IOException", e);
			e.printStackTrace();
			result = ReadResult.IO_ERROR;
		} finally {
			// The reader is closed on every path, which also closes the wrapped stream; close
			// failures are only logged.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.warn("FileHelper", "readLines IOException (close)", e);
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Callback for lines
	 */
	public interface LineListener {
		void onLine(int index, String line);
	}

	/**
	 * Possible results of file reading operation
	 */
	@SuppressWarnings("unused")
	public enum ReadResult {
		FILE_NOT_FOUND, IO_ERROR, SUCCESS, CANCELLED
	}
}
