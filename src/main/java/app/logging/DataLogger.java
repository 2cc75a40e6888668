/*
 * Keeps a static registry of named loggers, each appending comma-separated lines to a gzip file
 * "<name>.csv.gz" in the registry's directory. create picks a name not yet registered, stores the
 * logger and opens its file at once if a directory is set. write appends only while that file is
 * open, and unregister flushes and closes the file before dropping the name. Each writer is
 * guarded by its own WriterHolder lock, and the map is guarded by the REGISTRY lock.
 */
package app.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class DataLogger
    {
    private static final TagLogger LOG = new TagLogger("DataLogger");
    private static final Registry REGISTRY = new Registry();
    private final String name;
    private final String[] columns;
    private final WriterHolder writerHolder = new WriterHolder();

    private final TagLogger logger;

    private DataLogger(String name, String[] columns)
        {
        this.name = name;
        this.columns = columns;
        this.logger = new TagLogger("DataLogger-"+name);
        }

    public static DataLogger create(String name, String... cols)
        {
        // Use mutable name to avoid name collisions
        String mutableName = name;

        // Counters are appended cumulatively: if "gps" is taken the next try is "gps-1", and if
        // that is taken too, "gps-1-2".
        DataLogger collision = REGISTRY.loggers.get(mutableName);
        int i=1;

        while (collision != null)
            {
            mutableName = mutableName+"-"+i;
            collision = REGISTRY.loggers.get(mutableName);
            i++;
            }

        // Create and register logger

        DataLogger dataLogger = new DataLogger(mutableName, cols);
        LOG.info("register", mutableName, "as", dataLogger);

        synchronized (REGISTRY)
            {
            // Registration and the directory check share the REGISTRY lock, so a logger created
            // while a directory is set has its file opened before create returns.
            REGISTRY.loggers.put(mutableName, dataLogger);

            // If we're already logging, add this logger to the current session

            if (REGISTRY.directory != null) dataLogger.startLogging(REGISTRY.directory);
            }

        return dataLogger;
        }

    private void startLogging(File directory)
        {
        synchronized (writerHolder)
            {
            // A second start while a file is open is logged and ignored, so the open writer is
            // never replaced.
            if (writerHolder.writer != null)
                {
                logger.info("startLogging already started");
                return;
                }

            logger.info("startLogging");

            // FileOutputStream truncates, so starting again in the same directory overwrites that
            // logger's earlier file.
            File file = new File(directory, name+".csv.gz");

            try
                {
                FileOutputStream fos = new FileOutputStream(file);
                GZIPOutputStream gzipStream = new GZIPOutputStream(new BufferedOutputStream(fos));
                writerHolder.writer = new OutputStreamWriter(gzipStream);
                // The header goes through write, so an empty column array logs an error and leaves
                // the file without a header line.
                write(columns);
                }
            catch (FileNotFoundException e)
                {
                // FileNotFoundException is caught before its parent IOException; either way writer
                // stays null, so later writes are dropped.
                logger.error("startLogging FileNotFoundException", e);
                e.printStackTrace();
                }
            catch (IOException e)
                {
                logger.error("startLogging IOException", e);
                e.printStackTrace();
                }
            }
        }

    private void stopLogging()
        {
        synchronized (writerHolder)
            {
            if (writerHolder.writer == null)
                {
                logger.info("stopLogging already stopped");
                return;
                }

            logger.info("stopLogging");

            try
                {
                // Flush and close have separate try blocks, so a failed flush still lets close
                // run.
                writerHolder.writer.flush();
                }
            catch (IOException e)
                {
                logger.error("stopLogging IOException (flush)", e);
                e.printStackTrace();
                }

            try
                {
                writerHolder.writer.close();
                }
            catch (IOException e)
                {
                logger.error("stopLogging IOException (close)", e);
                e.printStackTrace();
                }

            // Cleared even after a failed close, so the logger counts as stopped and can be
            // started again.
            writerHolder.writer = null;
            }
        }

    public static void unregister(DataLogger dataLogger)
        {
        LOG.info("unregister", dataLogger);

        // Stop the logger and flush & close its open file

        dataLogger.stopLogging();

        // De-register the logger from the current session

        synchronized (REGISTRY)
            {
            // Stopping comes first, so the file is complete before the name becomes free for
            // create to reuse.
            DataLogger removed = REGISTRY.loggers.remove(dataLogger.name);
            if (removed == null) LOG.error("unregister", dataLogger, "not found");
            }
        }

    public void write(Object[] values)
        {
        synchronized (writerHolder)
            {
            if (values.length == 0)
                {
                logger.error("write invalid empty values");
                return;
                }

            // With no open file the values are dropped without any log line.
            if (writerHolder.writer == null) return;

            StringBuilder sb = new StringBuilder();
            // Values join with commas and no trailing comma: ["t", 1, null] becomes "t,1,null"
            // plus a newline, since StringBuilder writes null as "null".
            for (int i=0; i < values.length-1; i++)
                {
                sb.append(values[i]);
                sb.append(',');
                }

            sb.append(values[values.length-1]);
            sb.append("\n");

            try
                {
                // Text lands in the buffered gzip stream and reaches the file as buffers fill or
                // when stopLogging flushes and closes it.
                writerHolder.writer.write(sb.toString());
                }
            catch (IOException e)
                {
                logger.error("write IOException", e);
                e.printStackTrace();
                }
            }
        }

    @Override
    public String toString()
        {
        return "DataLogger [" + name + ", cols=" + Arrays.toString(columns) + "]";
        }

    private static class WriterHolder
        {
        Writer writer;
        }

    private static class Registry
        {
        final Map<String, DataLogger> loggers = new HashMap<>();
        File directory;
        }
    }
