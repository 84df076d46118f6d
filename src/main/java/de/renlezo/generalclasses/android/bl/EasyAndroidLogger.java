/*
 * Logs messages tagged with the caller's class, method and line. The public level methods capture
 * the caller from a fresh exception's stack trace. log() then drops messages below the configured
 * minimum level, builds "Class.method:line>message", writes it to LogCat under one fixed tag and,
 * when a log file is set, appends a timestamped copy to that file. The level, the file and the
 * date formatter are static and shared by every caller and thread.
 */
package de.renlezo.generalclasses.android.bl;

import android.util.Log;

import de.renlezo.generalclasses.bl.EasyFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EasyAndroidLogger {
	public static enum LogLevel{
		DEBUG,
		INFO,
		WARNING,
		ERROR
	}
	/**
	 * Minimum level a message needs. With DEBUG (number 1) every level passes the filter in log().
	 */
	private static LogLevel logLevel = LogLevel.DEBUG;
	private static File logFile = null;

	/**
	 * SimpleDateFormat is not thread-safe, so log() formats only inside a block synchronized on
	 * this instance.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
	
	/**
	 * Set a log file. If not null then also log to the file (in addition to LogCat).
	 * @param logFile
	 */
	public static void setLogFile(File logFile) {
		EasyAndroidLogger.logFile = logFile;
	}
	
	private static void logAndGenerateLocation(LogLevel logLevel, String message){
		Exception exception = new Exception();
		StackTraceElement[] trace = exception.getStackTrace();
		if (trace.length < 3){
			log(logLevel, "?", "?", 0, message);
			return;
		}
		StackTraceElement lastCall = trace[2];
		if (lastCall == null){
			log(logLevel, "???", "???", -1, message);
			return;
		}
		
		// The source file name stands in for the class name, cut at its last dot, so "Foo.java" and
		// "Foo.kt" become "Foo". A name without a dot is kept as it is.
		String className = lastCall.getFileName();
		if (className == null){
			// Without a file name, the frame's own string form is cut at its last dot.
			String stacktraceString = trace[2] + "";
			int index = stacktraceString.lastIndexOf(".");
			className = stacktraceString;
			
			if (index >= 0)
				className = stacktraceString.substring(0, index);
		} else {
			// The test is "> 0", so a name whose only dot is its first character is kept whole.
			if (className.lastIndexOf(".") > 0)
				className = className.substring(0, className.lastIndexOf("."));
		}
		String method = lastCall.getMethodName();
		int lineNumber = lastCall.getLineNumber();
		log(logLevel, className, method, lineNumber, message);
	}
	
	/**
	 * Ranks levels for comparison. Null ranks lowest, so a null minimum would let every message
	 * through.
	 */
	private static int getLogLevelNumber(LogLevel logLevel){
		if (logLevel == null)
			return 0;
		else if (logLevel == LogLevel.DEBUG)
			return 1;
		else if (logLevel == LogLevel.INFO)
			return 2;
		else if (logLevel == LogLevel.WARNING)
			return 3;
		else if (logLevel == LogLevel.ERROR)
			return 4;
		return 5;
	}
	
	private static void log(LogLevel logLevel, String className, String method, int lineNumber, String message){
		String lineNumberString = "";
		// Zero and negative line numbers, such as the 0 and -1 fallbacks, add no ":line" part.
		if (lineNumber > 0)
			lineNumberString = ":" + lineNumber;
		
		int myLogLevel = getLogLevelNumber(EasyAndroidLogger.logLevel);
		int neededLogLevel = getLogLevelNumber(logLevel);
		// For example, a minimum of WARNING (3) drops a debug message (1) but passes an error (4).
		if (myLogLevel > neededLogLevel)
			return;

		if (className.endsWith(".java")){
			className = className.substring(0, className.length() - ".java".length());
		}
		
		String logMessage = className + "." + method + lineNumberString + ">" + message;
		String LOG_TAG = "EasyAndroidLogger";
		if (logLevel == LogLevel.WARNING){
			Log.w(LOG_TAG, logMessage);
		} else if (logLevel == LogLevel.DEBUG){
			Log.d(LOG_TAG, logMessage);
		} else if (logLevel == LogLevel.INFO){
			Log.i(LOG_TAG, logMessage);
		} else if (logLevel == LogLevel.ERROR){
			Log.e(LOG_TAG, logMessage);
		}
		// Each line in the file is the timestamp, a colon and the same text sent to LogCat.
		if (logFile != null){
			String time;
			synchronized (timeFormat) {
				time = timeFormat.format(new Date());
			}
			try {
				EasyFile.addLineToFile(logFile.getAbsolutePath(), time + ":" + logMessage);
			} catch (Exception e) {
				Exception ex = new Exception("Could not write to log file '" + logFile.getAbsolutePath() + "'", e);
				Log.e(LOG_TAG, EasyAndroidUtil.toStringAndroidBugfix(ex));
			}
		}
		
	}
	
	public static void debug(String message){
		logAndGenerateLocation(LogLevel.DEBUG, message);
	}

	public static void info(String message){
		logAndGenerateLocation(LogLevel.INFO, message);
	}
	
	public static void warn(String message){
		logAndGenerateLocation(LogLevel.WARNING, message);
	}
	
	public static void error(String message){
		logAndGenerateLocation(LogLevel.ERROR, message);
	}

	/**
	 * The throwable is turned into text, cause chain included, and logged at ERROR.
	 */
	public static void error(Throwable t){
		logAndGenerateLocation(LogLevel.ERROR, EasyAndroidUtil.toStringAndroidBugfix(t));
	}
	
}
