/*
 * Per-tag logger that prepends the calling thread's id and an optional prefix to its arguments,
 * then forwards the joined message to the matching Logger method. Each level method first checks
 * both the global Logger level and this instance's level, so filtered messages are never
 * formatted. All instance methods synchronize on the logger, so a prefix set through withPrefix is
 * seen by later calls from any thread.
 */
package app.logging;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.Format;

//
// This class should not be used anymore
//
@Deprecated
public class TagLogger {

	/**
	 * The LogPrefix is used by enclosing classes to add additional information to their log messages.
	 * This can be set using the withPrefix method.
	 */
	public interface PrefixSource {
		public String getLogPrefix();
	}

	private class LogPrefix implements PrefixSource {

		final String prefix;

		public LogPrefix(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public String getLogPrefix() {
			return prefix;
		}
	}

	private final String tag;

	/**
	 * Instance threshold compared against the android.util.Log constants. Its start value of -1 is
	 * below all of them, so by default only the global Logger level filters.
	 */
	private int level = -1;

	private PrefixSource prefix;

	public synchronized String getTag() {
		return tag;
	}

	@Deprecated
	public TagLogger(String name) {
		// Spaces become hyphens, so "My Sensor" is logged under "My-Sensor".
		this.tag = name.replaceAll(" ", "-");
	}

	/**
	 * Replaces any earlier prefix and returns this, so it can be chained after the constructor.
	 */
	public synchronized TagLogger withPrefix(String prefix) {
		this.prefix = new LogPrefix(prefix);
		return this;
	}

	/**
	 * Static synchronized methods lock the class, not the instance, so this method shares no lock
	 * with the instance methods. It forwards to Logger.logAssert with no level check here.
	 */
	public synchronized static void logStatic(Object... objs) {
		Logger.logAssert(objs);
	}

	public synchronized boolean isVerboseEnabled() {
		return Logger.getLevel() <= Log.VERBOSE && level <= Log.VERBOSE;
	}

	public synchronized void verboseOrError(boolean verbose, Object... objs) {
		if (verbose)
			verbose(objs);
		else
			error(objs);
	}

	public synchronized void verbose(Object... objs) {
		if (!isVerboseEnabled())
			return;
		String outputString = buildMessage(prefix, objs);
		Logger.verbose(tag, outputString);
	}

	public synchronized void debugOrError(boolean debug, Object... objs) {
		if (debug)
			debug(objs);
		else
			error(objs);
	}

	public synchronized void debug(Object... objs) {
		if (Logger.getLevel() > Log.DEBUG || level > Log.DEBUG)
			return;
		String outputString = buildMessage(prefix, objs);
		Logger.debug(tag, outputString);
	}

	public synchronized void infoOrError(boolean info, Object... objs) {
		if (info)
			info(objs);
		else
			error(objs);
	}

	public synchronized void info(Object... objs) {
		if (Logger.getLevel() > Log.INFO || level > Log.INFO)
			return;
		String outputString = buildMessage(prefix, objs);
		Logger.info(tag, outputString);
	}

	public synchronized void warn(Object... objs) {
		if (Logger.getLevel() > Log.WARN || level > Log.WARN)
			return;
		String outputString = buildMessage(prefix, objs);
		Logger.warn(tag, outputString);
	}

	public synchronized void error(Object... objs) {
		if (Logger.getLevel() > Log.ERROR || level > Log.DEBUG)
			return;
		String outputString = buildMessage(prefix, objs);
		Logger.error(tag, outputString);
	}

	public synchronized void errorWithStackTrace(Object... objs) {
		error(objs);
		try {
			// The exception is thrown and caught at once only to print the current call stack to
			// standard error after the message.
			throw new Exception("Logger Stack Trace");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final DecimalFormat decimalFormat =
			new DecimalFormat("0.00");

	/**
	 * Builds "[threadId] [prefix] arg arg". Doubles and Floats get two decimals, so a null prefix
	 * with ("speed", 3.14159) on thread 12 gives "[12] speed 3.14". Null arguments print as
	 * "null", and the trailing space is trimmed.
	 */
	public static String buildMessage(PrefixSource prefix, Object... objs) {
		StringBuilder sb = new StringBuilder();

		sb.append("[").append(Thread.currentThread().getId()).append("]").append(" ");

		if (prefix != null)
			sb.append("[").append(prefix.getLogPrefix()).append("] ");

		for (Object o : objs) {
			if ((o instanceof Double) || (o instanceof Float)) {
				Format format = decimalFormat;
				// The shared DecimalFormat is locked because it is not thread-safe and this static
				// method can run from several loggers at once.
				synchronized (format) {
					sb.append(format.format(o)).append(" ");
				}
			} else {
				sb.append(o).append(" ");
			}
		}
		return sb.toString().trim();
	}

}
