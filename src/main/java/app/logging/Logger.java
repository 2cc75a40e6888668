/*
 * Static logging front end over android.util.Log. Each priority method emits only when its
 * priority is at or above the static level and the tag is not muted, and each message begins with
 * the calling thread's id in brackets. Fixed-arity overloads join values with single spaces
 * through the formatN helpers. Varargs calls go through print and formatArgs, which also render
 * Double and Float with two decimals. The long run of named varargs methods are aliases that each
 * fix one priority, or fall back to ERROR on a false flag, and the assertion helpers all end in
 * logAssert.
 */
package app.logging;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger
    {
    /**
     * Tags listed here are silenced at every priority; the copy-on-write list lets logging threads
     * call contains without a lock while the list changes, matching by String.equals.
     */
    private static CopyOnWriteArrayList<String> mutedTags = new CopyOnWriteArrayList<>();
    /**
     * Threshold compared against android.util.Log priorities: 5 is Log.WARN, so by default warn
     * and error output appears while verbose (2), debug (3) and info (4) calls return without
     * formatting anything.
     */
    private static int level = 5;
    /**
     * When null, a handled assertion is only printed to stderr; when set, the handler also
     * receives the AssertionError.
     */
    private static ErrorHandler handler;
    /**
     * When true, logAssert throws instead of handling; it starts false, so by default assertions
     * never interrupt the caller.
     */
    private static boolean throwOnAssert = false;

    /**
     * Plain concatenation, so null prints as "null" and a double keeps full precision: thread 12
     * and 1.0/3 give "[12] 0.3333333333333333".
     */
    private static String format1(Object a)
        {
        return "[" + Thread.currentThread().getId() + "] " + a;
        }

    /**
     * Same pattern as format1 with single spaces between values: ("open", 3) on thread 12 gives
     * "[12] open 3".
     */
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

    /**
     * Five values is the longest fixed form; error, verbose and debug reach it, while info and
     * warn stop at four.
     */
    private static String format5(Object a, Object b, Object c, Object d, Object e)
        {
        return "[" + Thread.currentThread().getId() + "] " + a + " " + b + " " + c + " " + d + " " + e;
        }

    /**
     * Returns the threshold as a Log priority number, 5 unless changed.
     */
    public static int getLevel()
        {
        return level;
        }

    public static boolean isVerboseEnabled()
        {
        // Checks only the level, not mutedTags, so true does not guarantee a verbose line for a
        // given tag; callers can use it to skip building costly arguments.
        return level <= Log.VERBOSE;
        }

    public static void logAssert(Object... data)
        {
        // Built with formatArgs, so floating-point values show two decimals in both the log line
        // and the AssertionError text.
        String msg = formatArgs(data);
        // Always logged at error priority under the tag "ASSERT", before and regardless of level
        // and mutedTags.
        android.util.Log.e("ASSERT", msg);

        if (throwOnAssert)
            {
            // AssertionError is an Error, so a caller's catch of Exception will not stop it.
            throw new AssertionError(msg);
            }
        else
            {
            try
                {
                // Building the error here records the current call chain in its stack trace; the
                // "HANDLED " prefix tells it apart from the thrown form.
                throw new AssertionError("HANDLED " + msg);
                }
            catch (Throwable e)
                {
                // The stack trace goes to stderr, separately from the ASSERT line sent to Log.
                e.printStackTrace();
                if (handler != null)
                    {
                    // The handler runs on the caller's thread; anything it throws leaves
                    // logAssert, since it is raised inside the catch block.
                    handler.handle(e);
                    }
                }
            }
        }

    public static void logStackTrace()
        {
        try
            {
            // Throwing and catching an Exception prints the current call stack to stderr; this
            // bypasses Log, level and mutedTags.
            throw new Exception("Log Stack Trace");
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * Pattern "0.00" gives exactly two fraction digits, at least one integer digit and no
     * grouping: 0.5 becomes "0.50", 1234.5 becomes "1234.50".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public static String formatArgs(Object... data)
        {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(Thread.currentThread().getId());
        sb.append("] ");
        for (Object obj : data)
            {
            // Only boxed Double and Float get the pattern; Integer, Long and BigDecimal print with
            // their own toString.
            if (obj instanceof Double || obj instanceof Float)
                {
                // DecimalFormat is not thread-safe, so calls from different threads are serialized
                // on the shared instance.
                synchronized (decimalFormat)
                    {
                    sb.append(decimalFormat.format(obj));
                    sb.append(" ");
                    }
                }
            else
                {
                // StringBuilder.append(Object) writes "null" for a null value, and an array prints
                // its default toString rather than its contents.
                sb.append(obj);
                sb.append(" ");
                }
            }
        String s = sb.toString();
        // Trimming removes the space left after the last value: ("gps", 2.0f) on thread 12 gives
        // "[12] gps 2.00", and no values give "[12]".
        s = s.trim();

        return s;
        }

    public static void verbose(String tag, Object a)
        {
        // The level test runs first, so below the threshold the tag list is never scanned and
        // format1 is never called.
        if (level <= Log.VERBOSE && !mutedTags.contains(tag))
            {
            android.util.Log.v(tag, format1(a));
            }
        }

    /**
     * Java picks these fixed-arity overloads over the varargs form whenever the value count
     * matches, so verbose(tag, "x", 1.5) prints "1.5", not "1.50".
     */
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
     * Success goes to verbose and failure to error, so at the default level only the failure case
     * is visible.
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

    /**
     * Log.WARN equals the default level, so these pass unless the level is raised or the tag is
     * muted.
     */
    public static void warn(String tag, Object a)
        {
        if (level <= Log.WARN && !mutedTags.contains(tag))
            {
            android.util.Log.w(tag, format1(a));
            }
        }

    /**
     * Fixed forms take up to four values; a call with five goes to the varargs warn and so gets
     * two-decimal floats.
     */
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

    /**
     * Log.DEBUG is 3, below the default of 5, so these produce nothing unless the level is
     * lowered.
     */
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

    /**
     * The only fixed debugOrError form takes four values; other counts use the varargs version
     * further down.
     */
    public static void debugOrError(final String tag, final boolean flag, final Object a, Object b, Object c, Object d)
        {
        if (flag) debug(tag, a, b, c, d);
        else error(tag, a, b, c, d);
        }

    /**
     * Log.ERROR is 6, so these pass at the default level and are hidden only by a level above 6 or
     * a muted tag.
     */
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

    /**
     * Log.INFO is 4, so at the default level these return without logging.
     */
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

    /**
     * Fixed infoOrError forms cover one to three values; a false flag sends the same text at error
     * priority.
     */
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
     * Behaves like a four-value infoOrError under a different name, since infoOrError has no fixed
     * four-value form.
     */
    public static void logInfoOrError(String tag, final boolean flag, final Object a, Object b, Object c, Object d)
        {
        if (flag) info(tag, a, b, c, d);
        else error(tag, a, b, c, d);
        }


    /**
     * Logs the values at the given priority, as the fixed-arity methods above do.
     */
    private static void print(int priority, String tag, Object... data)
        {
        // Formatting happens only after the gate passes; unlike the fixed-arity methods, the text
        // comes from formatArgs, so Double and Float values show two decimals.
        if (level <= priority && !mutedTags.contains(tag))
            {
            android.util.Log.println(priority, tag, formatArgs(data));
            }
        }

    /**
     * Chooses the priority from a success flag: true logs at the given priority, false as error.
     */
    private static void printOrError(int priority, String tag, boolean flag, Object... data)
        {
        // With priority DEBUG, a true flag logs at 3 and is skipped by default, while a false flag
        // logs at 6 and shows.
        print(flag ? priority : Log.ERROR, tag, data);
        }

    // Any number of values.

    public static void verbose(String tag, Object... data)
        {
        // The varargs forms are reached with no values, with more values than any fixed overload
        // takes, or with an explicit Object[], which is spread as the values rather than printed
        // as one array.
        print(Log.VERBOSE, tag, data);
        }

    public static void debug(String tag, Object... data)
        {
        // Varargs debug covers six or more values or an explicit array, since fixed debug forms
        // take one to five.
        print(Log.DEBUG, tag, data);
        }

    public static void info(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void warn(String tag, Object... data)
        {
        // Varargs warn already applies to five values, since fixed warn forms stop at four.
        print(Log.WARN, tag, data);
        }

    public static void error(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void verboseOrError(String tag, boolean flag, Object... data)
        {
        // verboseOrError with one value, or with five or more, has no fixed overload and lands
        // here.
        printOrError(Log.VERBOSE, tag, flag, data);
        }

    public static void debugOrError(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void infoOrError(String tag, boolean flag, Object... data)
        {
        // infoOrError with four or more values lands here, since the fixed forms stop at three.
        printOrError(Log.INFO, tag, flag, data);
        }

    // The names below are the forms the callers use; each logs at one priority.

    public static void trace(String tag, Object... data)
        {
        // trace through dump all log at VERBOSE and, having no fixed overloads, always format
        // through formatArgs: trace(tag, 0.5) gives "[12] 0.50" once the level allows verbose.
        print(Log.VERBOSE, tag, data);
        }

    public static void traceArgs(String tag, Object... data)
        {
        print(Log.VERBOSE, tag, data);
        }

    public static void traceText(String tag, Object... data)
        {
        print(Log.VERBOSE, tag, data);
        }

    public static void traceValue(String tag, Object... data)
        {
        print(Log.VERBOSE, tag, data);
        }

    public static void logTrace(String tag, Object... data)
        {
        print(Log.VERBOSE, tag, data);
        }

    public static void v(String tag, Object... data)
        {
        // Same VERBOSE priority as verbose, but even a single value goes through formatArgs.
        print(Log.VERBOSE, tag, data);
        }

    public static void logVerbose(String tag, Object... data)
        {
        print(Log.VERBOSE, tag, data);
        }

    public static void logFine(String tag, Object... data)
        {
        print(Log.VERBOSE, tag, data);
        }

    public static void dump(String tag, Object... data)
        {
        print(Log.VERBOSE, tag, data);
        }

    public static void d(String tag, Object... data)
        {
        // From d through logWithTag every method logs at DEBUG, which the default level of 5
        // suppresses.
        print(Log.DEBUG, tag, data);
        }

    public static void logDebug(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logDebugMessage(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logDebugOnly(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logDebugTimed(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logDebugValue(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logDebugValues(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void debugDetail(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void debugEvent(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void debugObject(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void debugValues(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void debugWithData(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void debugWithDetails(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logDetail(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logDetails(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void detail(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void details(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    /**
     * A byte[] is not an Object[], so it arrives as one value and prints as the array's default
     * toString, not its bytes.
     */
    public static void logBytes(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logCharacteristic(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logPacket(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logTransition(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logValue(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logValues(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logCommand(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logCommandAddedAt(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logCommandNote(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logMessage(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logMessageWithValue(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logParts(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logRaw(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logRequest(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logResponse(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logEvent(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logEventWithArg(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logState(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logStatus(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logInit(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logCount(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void event(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void change(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void timing(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void log(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void logWithTag(String tag, Object... data)
        {
        print(Log.DEBUG, tag, data);
        }

    public static void i(String tag, Object... data)
        {
        // From i through logReason every method logs at INFO, which the default level also
        // suppresses.
        print(Log.INFO, tag, data);
        }

    public static void logInfo(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void logInfoWith(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void infoPair(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void infoTriple(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void infoValue(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void infoWithData(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void notice(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void logNotice(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void logNote(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    /**
     * logStarted and logStopped log at INFO like their neighbours, so start and stop lines are
     * hidden at the default level.
     */
    public static void logStarted(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void logStopped(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void logEndTransfer(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void logReason(String tag, Object... data)
        {
        print(Log.INFO, tag, data);
        }

    public static void warning(String tag, Object... data)
        {
        // From warning through logCommandResult every method logs at WARN, so at the default level
        // these are the named forms that still print.
        print(Log.WARN, tag, data);
        }

    public static void warnArgs(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void warnMessage(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void warnStatus(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void warnText(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void warnValues(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void warnWithData(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logWarn(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logWarnMessage(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logWarning(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logWarningEvent(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logWarningValue(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logWarningValues(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logWarningWithArgs(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void caution(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    /**
     * logInsufficient through logDuplicateStart also log at WARN and print at the default level.
     */
    public static void logInsufficient(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logInvalid(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logMismatch(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logRejected(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void logDuplicateStart(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    /**
     * Logs at WARN whether or not the command succeeded; there is no flag to choose the priority.
     */
    public static void logCommandResult(String tag, Object... data)
        {
        print(Log.WARN, tag, data);
        }

    public static void errorDetail(String tag, Object... data)
        {
        // From errorDetail through logUnhandled every method logs at ERROR, visible at the default
        // level.
        print(Log.ERROR, tag, data);
        }

    public static void errorValue(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void errorValues(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void errorWith(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void errorWithData(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void errorWithTag(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void errorWithValue(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void errorWithValueAndNote(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    /**
     * A Throwable passed here prints through its toString, so its class and message appear but not
     * its stack trace.
     */
    public static void exception(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void logError(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void logErrorMessage(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void logFailure(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    /**
     * logCommandFailed and logCommandFailure are identical ERROR forms.
     */
    public static void logCommandFailed(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void logCommandFailure(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void logUnexpected(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void logUnhandled(String tag, Object... data)
        {
        print(Log.ERROR, tag, data);
        }

    public static void debugResult(String tag, boolean flag, Object... data)
        {
        // These forward a success flag to printOrError with DEBUG, so only failures show at the
        // default level.
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void debugResultWithDetail(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void logDebugResult(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void logDebugOrError(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    /**
     * logCallback and logCallbackInt share the DEBUG-or-ERROR rule; the caller must turn any
     * status into the flag.
     */
    public static void logCallback(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void logCallbackInt(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void logAccessResult(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void logResult(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void conditional(String tag, boolean flag, Object... data)
        {
        printOrError(Log.DEBUG, tag, flag, data);
        }

    public static void logNotify(String tag, boolean flag, Object... data)
        {
        // Same choice with INFO as the success priority.
        printOrError(Log.INFO, tag, flag, data);
        }

    public static void logOutcome(String tag, boolean flag, Object... data)
        {
        printOrError(Log.INFO, tag, flag, data);
        }

    public static void outcome(String tag, boolean flag, Object... data)
        {
        printOrError(Log.INFO, tag, flag, data);
        }

    public static void logVerboseOrError(String tag, boolean flag, Object... data)
        {
        // Same choice with VERBOSE as the success priority.
        printOrError(Log.VERBOSE, tag, flag, data);
        }

    public static void assert0(Object... data)
        {
        // Each assertion alias passes its array straight to logAssert, where it is used as the
        // values themselves rather than wrapped as one element.
        logAssert(data);
        }

    public static void assertFailed(Object... data)
        {
        logAssert(data);
        }

    public static void assertUnexpected(Object... data)
        {
        logAssert(data);
        }

    public static void logAssertValue(Object... data)
        {
        logAssert(data);
        }

    public static void logUnknown(Object... data)
        {
        // logUnknown through unknownCode likewise call logAssert, so by default they log under
        // ASSERT and hand the error to the handler instead of throwing.
        logAssert(data);
        }

    public static void logUnknownCategory(Object... data)
        {
        logAssert(data);
        }

    public static void unexpected(Object... data)
        {
        logAssert(data);
        }

    public static void unhandledValue(Object... data)
        {
        logAssert(data);
        }

    public static void unknownCode(Object... data)
        {
        logAssert(data);
        }

    public interface ErrorHandler
        {
        /**
         * Called synchronously from logAssert with the handled AssertionError when throwOnAssert
         * is false.
         */
        void handle(Throwable e);
        }
    }
