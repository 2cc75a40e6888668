package com.lanteza.meter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * CSV writer used by the export flow. Writes UTF-8 to a file in the
 * internal or external export directory and emits one cell at a time via
 * {@link #writeField(String)}; quotes are doubled and cells that are empty
 * or contain whitespace or the separator are quoted.
 *
 * <p>The file can be gzipped on {@link #close()}, and its bytes are cached
 * after the first {@link #getBytes()} call.</p>
 */
final class CsvWriter {

	/**
	 * When the file cannot be opened, file and writer stay null and every later write does
	 * nothing.
	 */
	CsvWriter(String fileName, boolean external) {
		this.fileName = fileName;

		// Use ';' where ',' is the decimal separator.
		if (AppUtils.decimalSeparator.equals(",")) {
			this.separator = ';';
			this.separatorText = ";";
		} else {
			this.separator = ',';
			this.separatorText = ",";
		}

        this.cachedBytes = null;
		this.file = new File(AppUtils.getExportDirectory(external), this.fileName);

		try {
			this.writer = new BufferedWriter(
					new OutputStreamWriter(
							new FileOutputStream(this.file), StandardCharsets.UTF_8
					)
			);
		} catch (Exception ex) {
			AppLog.logFormatted("CSVWriter CSVwriter", "exception, %s", ex.toString());
			this.file = null;
			this.writer = null;
		}

		this.atLineStart = true;
	}

	private void closeWriter() {
		if (this.writer != null) {
			try {
				this.writer.close();
			} catch (Exception ex) {
				// ignore
			}
			this.writer = null;
		}
	}

	private void deleteFile() {
		if (this.file != null) {
			this.file.delete();
			this.file = null;
		}
	}

	void writeEmpty() { this.writeField(""); }

	void writeInt(int value) {
		String strValue = AppUtils.format("%d", value);
		this.writeField(strValue);
	}

	void writeLocalized(String value) {
		value = AppUtils.localize(value);
		this.writeField(value);
	}

	void writeFormatted(String format, Object... args) {
		String formattedValue;
		String localizedFormat = AppUtils.localize(format);
		formattedValue = AppUtils.format(localizedFormat, args);
		this.writeField(formattedValue);
	}

	void writeNewline() {
		if (this.file == null) {
			return;
		}

		try {
			// atLineStart makes the next field start without a leading separator.
			this.writer.write('\n'); // Unix style line endings
			this.atLineStart = true;
		} catch (java.io.IOException ex) {
			// ignore
		}
	}

	void writeField(String value) {
		if (this.file == null) {
			return;
		}

		if (value == null) {
			value = "";
		}
		
		try {
			if (this.atLineStart) {
				this.atLineStart = false;
			} else {
				this.writer.write(this.separator);
			}

			// Quotes are doubled before the quoting check. For example, a"b is written as "a""b",
			// with surrounding quotes because it contains a quote.
			boolean hasQuote = value.contains("\"");

			if (hasQuote) {
				value = value.replace("\"", "\"\"");
			}

			int valueLength = value.length();
			// Empty values are written as "" so an empty cell stays distinct from a missing one.
			boolean needQuote = (valueLength == 0) || hasQuote ||
					value.contains(" ") ||
					value.contains("\t") ||
					value.contains("\n") ||
					value.contains("\r") ||
					value.contains(this.separatorText);
			
			if (needQuote) {
				this.writer.write('"');
			}
			
			if (valueLength > 0) {
				this.writer.write(value);
			}
			
			if (needQuote) {
				this.writer.write('"');
			}
		} catch (java.io.IOException ex) {
			// ignore
		}
	}

	void close() {
		if (this.file != null) {
			try {
				this.writer.close();

				// On success the .gz file replaces the plain one and fileName gets a .gz suffix.
				// On failure the partial .gz is deleted and the plain file is kept.
				if (this.gzipOnClose) {
					String filePath = this.file.getAbsolutePath();
					String outFile = filePath.concat(".gz");

					if (AppUtils.gzipFile(filePath, outFile)) {
						this.file.delete();
						this.file = new File(outFile);
						this.fileName = this.fileName.concat(".gz");
					} else {
						File deleteTemp = new File(outFile);
						deleteTemp.delete();
					}
				}
			} catch (Exception ex) {
				AppLog.logFormatted("CSVWriter close", "exception, %s", ex.toString());
				deleteFile();
			}

			closeWriter();
		}
	}
	
	/**
	 * Only the first call reads from disk. Later calls return the same array, even if the file has
	 * changed since. Call this after close so a gzipped file is read.
	 */
	byte[] getBytes() {
		byte[] result;
		
		if (this.cachedBytes != null) {
			result = this.cachedBytes;
		} else {
			result = AppUtils.readFileBytes(this.file.getAbsolutePath());
			this.cachedBytes = result;
		}
			
		return result;
	}

	File getFile() { return this.file; }

	/** @return The file name including a possible .gz-suffix. */
	String getFileName() { return this.fileName; }

	/**
	 * Release potentially large objects to free memory.
	 */
	void release() {
		// After this call, separatorText is null, so writeField must not be called again.
		this.separatorText = null;
		this.fileName = null;
        this.cachedBytes = null;

		closeWriter();

		if ((this.file != null) && this.retainFile) {
			this.file = null;
		}
	}

	void setGzipOnClose(boolean gzip) {
		this.gzipOnClose = gzip;
	}

	void setRetainFile(boolean retainFile) {
		this.retainFile = retainFile;
	}

	private String fileName;
	private final char separator;
	private String separatorText;
	private boolean atLineStart;
	private File file;
	private boolean gzipOnClose;
    private byte[] cachedBytes;
	private Writer writer;
	private boolean retainFile;
}
