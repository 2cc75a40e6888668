/*
 * Writes comma-separated rows to a file, optionally gzip-compressed. The builder collects column
 * keys in order, and open creates the file, writes the keys' toString as a header and hands the
 * same key list to the writer. Callers fill cells by key with setValue, emit the row with endRow
 * (which also blanks every cell) and finish with close. Every line, header included, ends each
 * cell with a comma.
 */
package app.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CsvWriter
    {
    private final Writer writer;
    private final List<Object> columns;
    private final List<Object> row = new ArrayList<>();

    private CsvWriter(Writer writer, List<Object> columns)
        {
        this.writer = writer;
        this.columns = columns;
        int numColumns = columns.size();
        // Prefilling with empty strings fixes the row at one slot per column, so set never runs
        // past the end and unset cells write as empty.
        for (int i = 0; i < numColumns; i++) row.add("");
        }

    public void endRow()
        {
        try
            {
            writeRow(writer, row);
            }
        catch (IOException e)
            {
            // A write failure is printed and swallowed; the row is still cleared, so its values
            // are lost.
            e.printStackTrace();
            }

        clearRow();
        }

    private void clearRow()
        {
        int numColumns = row.size();
        for (int i = 0; i < numColumns; i++)
            {
            row.set(i, "");
            }
        }

    private static void writeRow(Writer writer, List row) throws IOException
        {
        for (Object cell : row)
            {
            // Each cell is followed by a comma: cells "a", "" and "3" give "a,,3," then a newline.
            writer.write(cell.toString());
            writer.write(",");
            }

        writer.write("\n");
        }

    public void close()
        {
        try
            {
            writer.close();
            }
        catch (IOException e)
            {
            e.printStackTrace();
            }
        }

    public void setValue(Object column, Object value)
        {
        // Keys match by equals and the first match wins, so a duplicated column key can only fill
        // its first slot.
        int index = columns.indexOf(column);

        if (index == -1) throw new IllegalArgumentException("Column not found " + column);

        String valueString = (value != null) ? value.toString() : "";
        row.set(index, valueString);
        }

    public static class CsvWriterBuilder
        {
        private final File file;
        /**
         * This list itself is handed to the CsvWriter, so all columns must be added before open; a
         * key added later would index past the fixed-size row.
         */
        private final List columns = new ArrayList<>();
        private final boolean compressed;

        public CsvWriterBuilder(File file, boolean compressed) {
        this.file = file;
            this.compressed = compressed;
            }

        public CsvWriterBuilder addColumn(Object name)
            {
            columns.add(name);
            return this;
            }

        /**
         * Writes the header immediately; I/O failures propagate as IOException.
         */
        public CsvWriter open() throws IOException
            {
            try
                {
                OutputStream outputStream;
                if (compressed) {
                    // Compressed output goes to the given path with ".zip" appended, through a
                    // buffered gzip stream.
                    File gzipFile = new File(file.getAbsolutePath() + ".zip");
                    FileOutputStream fos = new FileOutputStream(gzipFile);
                    outputStream = new GZIPOutputStream(new BufferedOutputStream(fos));
                } else {
                    outputStream = new FileOutputStream(file);
                }

                Writer writer = new OutputStreamWriter(outputStream);
                writeRow(writer, columns);

                return new CsvWriter(writer, columns);
                }
            catch (IOException e)
                {
                // sneakyThrow rethrows the same IOException unchanged; the throw keyword marks
                // that this call never returns normally.
                throw sneakyThrow(e);
                }
            }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
            {
            throw (T) thrown;
            }
        }
    }
