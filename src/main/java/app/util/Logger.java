/*
 * Writes debug messages to Android's Log through a shared static config and printer, adding the
 * caller's file and line to the tag when the level allows debug output.
 */
package app.util;

import android.util.Log;

public class Logger {
	
	public static class LogConfig {

		protected int level = Log.VERBOSE;
		protected String suffix = "";
		protected String tag = "";
		

		protected LogConfig() {
		}
	}
	

	public static class LogPrinter {
		protected static String buildTag() {
			// With the default VERBOSE level this branch is taken, so tags carry the caller's file
			// and line.
			if (config.level <= Log.DEBUG) {
				// frame of the code that called the logger
				StackTraceElement stack = Thread.currentThread().getStackTrace()[5];
				
				return config.tag + "/" + stack.getFileName() + ":" + stack.getLineNumber();
			}
			else {
				return config.tag;
			}
		}
		
		public int println(int priority, String msg) {
			return Log.println(priority, buildTag(), formatMessage(msg));
		}

		protected String formatMessage(String msg) {
			if (config.level <= Log.DEBUG) {
				return String.format("%s %s %s", "MFP", Thread.currentThread().getName(), msg);
			}
			else {
				return msg;
			}
		}
	}
	
	protected static LogConfig config = new LogConfig();
	protected static LogPrinter printer = new LogPrinter();

	public static int logDebug(Object formatString, Object... args) {
		if( config.level > Log.DEBUG ) {
			return 0;
		}
		String format = Strings.safeToString(formatString);
		String msg ;
		// Without args the text is printed as is, so a literal % needs no escaping; with args it
		// goes through String.format.
		if(args.length > 0) {
			msg = String.format(format, args);
		} else {
			msg = format;
		}

		return printer.println(Log.DEBUG, msg);
	}

}
