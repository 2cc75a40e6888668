package app.logging;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logging front end with a global level, per-tag muting and a thread id prefix on every
 * message.
 */
public class Logger
    {
    private static CopyOnWriteArrayList<String> mutedTags = new CopyOnWriteArrayList<>();
    /**
     * Compared against android.util.Log constants, where 5 is WARN, so by default only warn and
     * error get through and info, debug and verbose are suppressed.
     */
    private static int level = 5;
    private static ErrorHandler handler;
    private static boolean throwOnAssert = false;

    /**
     * The fixed-arity formatters avoid allocating a varargs array on each call.
     */
    private static String format1(Object a)
        {
        return "[" + Thread.currentThread().getId() + "] " + a;
        }

    private static String format2(Object a, Object b)
        {
        return "[" + Thread.currentThread().getId() + "] " + a + " " + b;
        }

    private static String format3(Object a, Object b, Object c)
        {
        return "[" + Thread.currentThread().getId() + "] " + a + " " + b + " " + c;
        }

    private static String format4(Object a, Object b, Object c, Object d)
        {
        return "[" + Thread.currentThread().getId() + "] " + a + " " + b + " " + c + " " + d;
        }

    private static String format5(Object a, Object b, Object c, Object d, Object e)
        {
        return "[" + Thread.currentThread().getId() + "] " + a + " " + b + " " + c + " " + d + " " + e;
        }

    public static int getLevel()
        {
        return level;
        }

    public static boolean isVerboseEnabled()
        {
        return level <= Log.VERBOSE;
        }

    /**
     * Always logs under "ASSERT"; the result of formatArgs already carries the thread id.
     */
    public static void logAssert(Object... data)
        {
        String msg = formatArgs(data);
        android.util.Log.e("ASSERT", msg);

        // Throws to the caller only when enabled; otherwise an error is built only to capture a
        // stack trace, which is printed and handed to the optional handler.
        if (throwOnAssert)
            {
            throw new AssertionError(msg);
            }
        else
            {
            try
                {
                throw new AssertionError("HANDLED " + msg);
                }
            catch (Throwable e)
                {
                e.printStackTrace();
                if (handler != null)
                    {
                    handler.handle(e);
                    }
                }
            }
        }

    /**
     * Prints the calling stack without interrupting execution.
     */
    public static void logStackTrace()
        {
        try
            {
            throw new Exception("Log Stack Trace");
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * DecimalFormat is not thread-safe, hence the lock around every use.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Floats and doubles get two decimals: 3.14159 becomes "3.14"; other values use toString, null
     * prints "null". Trimming drops the final space.
     */
    public static String formatArgs(Object... data)
        {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(Thread.currentThread().getId());
        sb.append("] ");
        for (Object obj : data)
            {
            if (obj instanceof Double || obj instanceof Float)
                {
                synchronized (decimalFormat)
                    {
                    sb.append(decimalFormat.format(obj));
                    sb.append(" ");
                    }
                }
            else
                {
                sb.append(obj);
                sb.append(" ");
                }
            }
        String s = sb.toString();
        s = s.trim();

        return s;
        }

    public static void verbose(String tag, Object a)
        {
        // CopyOnWriteArrayList lets tags be checked on many threads without locking; contains is a
        // linear scan.
        if (level <= Log.VERBOSE && !mutedTags.contains(tag))
            {
            android.util.Log.v(tag, format1(a));
            }
        }

    public static void verbose(final String tag, final Object a, Object b)
        {
        if (level <= Log.VERBOSE && !mutedTags.contains(tag))
            {
            android.util.Log.v(tag, format2(a, b));
            }
        }

    public static void verbose(final String tag, final Object a, Object b, Object c)
        {
        if (level <= Log.VERBOSE && !mutedTags.contains(tag))
            {
            android.util.Log.v(tag, format3(a, b, c));
            }
        }

    public static void verbose(final String tag, final Object a, Object b, Object c, Object d)
        {
        if (level <= Log.VERBOSE && !mutedTags.contains(tag))
            {
            android.util.Log.v(tag, format4(a, b, c, d));
            }
        }

    public static void verbose(final String tag, final Object a, Object b, Object c, Object d, Object e)
        {
        if (level <= Log.VERBOSE && !mutedTags.contains(tag))
            {
            android.util.Log.v(tag, format5(a, b, c, d, e));
            }
        }

    /**
     * Chooses the level from a success flag: true logs as verbose, false as error.
     */
    public static void verboseOrError(final String tag, final boolean flag, final Object a, Object b)
        {
        if (flag) verbose(tag, a, b);
        else error(tag, a, b);
        }

    public static void verboseOrError(final String tag, final boolean flag, final Object a, Object b, Object c)
        {
        if (flag) verbose(tag, a, b, c);
        else error(tag, a, b, c);
        }

    public static void verboseOrError(final String tag, final boolean flag, final Object a, Object b, Object c, Object d)
        {
        if (flag) verbose(tag, a, b, c, d);
        else error(tag, a, b, c, d);
        }

    public static void warn(String tag, Object a)
        {
        if (level <= Log.WARN && !mutedTags.contains(tag))
            {
            android.util.Log.w(tag, format1(a));
            }
        }

    public static void warn(final String tag, final Object a, Object b)
        {
        if (level <= Log.WARN && !mutedTags.contains(tag))
            {
            android.util.Log.w(tag, format2(a, b));
            }
        }

    public static void warn(final String tag, final Object a, Object b, Object c)
        {
        if (level <= Log.WARN && !mutedTags.contains(tag))
            {
            android.util.Log.w(tag, format3(a, b, c));
            }
        }

    public static void warn(final String tag, final Object a, Object b, Object c, Object d)
        {
        if (level <= Log.WARN && !mutedTags.contains(tag))
            {
            android.util.Log.w(tag, format4(a, b, c, d));
            }
        }

    public static void debug(String tag, Object a)
        {
        if (level <= Log.DEBUG && !mutedTags.contains(tag))
            {
            android.util.Log.d(tag, format1(a));
            }
        }

    public static void debug(final String tag, final Object a, Object b)
        {
        if (level <= Log.DEBUG && !mutedTags.contains(tag))
            {
            android.util.Log.d(tag, format2(a, b));
            }
        }

    public static void debug(final String tag, final Object a, Object b, Object c)
        {
        if (level <= Log.DEBUG && !mutedTags.contains(tag))
            {
            android.util.Log.d(tag, format3(a, b, c));
            }
        }

    public static void debug(final String tag, final Object a, Object b, Object c, Object d)
        {
        if (level <= Log.DEBUG && !mutedTags.contains(tag))
            {
            android.util.Log.d(tag, format4(a, b, c, d));
            }
        }

    public static void debug(final String tag, final Object a, Object b, Object c, Object d, Object e)
        {
        if (level <= Log.DEBUG && !mutedTags.contains(tag))
            {
            android.util.Log.d(tag, format5(a, b, c, d, e));
            }
        }

    public static void debugOrError(final String tag, final boolean flag, final Object a, Object b, Object c, Object d)
        {
        if (flag) debug(tag, a, b, c, d);
        else error(tag, a, b, c, d);
        }

    public static void error(String tag, Object a)
        {
        if (level <= Log.ERROR && !mutedTags.contains(tag))
            {
            android.util.Log.e(tag, format1(a));
            }
        }

    public static void error(final String tag, final Object a, Object b)
        {
        if (level <= Log.ERROR && !mutedTags.contains(tag))
            {
            android.util.Log.e(tag, format2(a, b));
            }
        }

    public static void error(final String tag, final Object a, Object b, Object c)
        {
        if (level <= Log.ERROR && !mutedTags.contains(tag))
            {
            android.util.Log.e(tag, format3(a, b, c));
            }
        }

    public static void error(final String tag, final Object a, Object b, Object c, Object d)
        {
        if (level <= Log.ERROR && !mutedTags.contains(tag))
            {
            android.util.Log.e(tag, format4(a, b, c, d));
            }
        }

    public static void error(final String tag, final Object a, Object b, Object c, Object d, Object e)
        {
        if (level <= Log.ERROR && !mutedTags.contains(tag))
            {
            android.util.Log.e(tag, format5(a, b, c, d, e));
            }
        }

    public static void info(String tag, Object a)
        {
        if (level <= Log.INFO && !mutedTags.contains(tag))
            {
            android.util.Log.i(tag, format1(a));
            }
        }

    public static void info(final String tag, final Object a, Object b)
        {
        if (level <= Log.INFO && !mutedTags.contains(tag))
            {
            android.util.Log.i(tag, format2(a, b));
            }
        }

    public static void info(final String tag, final Object a, Object b, Object c)
        {
        if (level <= Log.INFO && !mutedTags.contains(tag))
            {
            android.util.Log.i(tag, format3(a, b, c));
            }
        }

    public static void info(final String tag, final Object a, Object b, Object c, Object d)
        {
        if (level <= Log.INFO && !mutedTags.contains(tag))
            {
            android.util.Log.i(tag, format4(a, b, c, d));
            }
        }

    public static void infoOrError(String tag, final boolean flag, final Object a)
        {
        if (flag) info(tag, a);
        else error(tag, a);
        }

    public static void infoOrError(String tag, final boolean flag, final Object a, Object b)
        {
        if (flag) info(tag, a, b);
        else error(tag, a, b);
        }

    public static void infoOrError(String tag, final boolean flag, final Object a, Object b, Object c)
        {
        if (flag) info(tag, a, b, c);
        else error(tag, a, b, c);
        }

    /**
     * Same as infoOrError with four values, under a different name.
     */
    public static void logInfoOrError(String tag, final boolean flag, final Object a, Object b, Object c, Object d)
        {
        if (flag) info(tag, a, b, c, d);
        else error(tag, a, b, c, d);
        }


    /**
     * Receives assertions from logAssert when throwing is disabled.
     */
    public interface ErrorHandler
        {
        void handle(Throwable e);
        }
    }
