/*
 * Static logging facade. Every call records a LogEntry in the shared CrashReporter whatever the
 * level, but echoes to Android Log only when its priority is at or above logLevel. v, d and i pass
 * their message through String.format first, while w, e and wtf use it as given. wtf also uploads
 * the buffered logs.
 */
package org.zennovia.sdk.internal.logger;

import android.util.Log;

import java8.util.function.Function;

public class ZennoviaLogger {

    /**
     * Compared with android.util.Log priorities. The INFO default hides verbose and debug output
     * from Logcat, but those messages are still recorded.
     */
    public static int logLevel = Log.INFO;
    /**
     * This value is higher than every Log priority, so setting logLevel to it silences Logcat
     * while recording goes on.
     */
    public static final int SUPRESS = 99;

    public static CrashReporter reporter = new CrashReporter();

    public static void setLogLevel(int logLevel) {
        ZennoviaLogger.logLevel = logLevel;
    }

    public static void v(String message, Object... args) {
        message = formatMessage(message, args);
        reporter.record(new LogEntry("verbose", message));
        if (logLevel <= Log.VERBOSE) {
            Log.v("Zennovia", message);
        }
    }

    public static void d(String message, Object... args) {
        message = formatMessage(message, args);
        reporter.record(new LogEntry("debug", message));
        if (logLevel <= Log.DEBUG) {
            Log.d("Zennovia", message);
        }
    }

    public static void i(String message, Object... args) {
        message = formatMessage(message, args);
        reporter.record(new LogEntry("info", message));
        if (logLevel <= Log.INFO) {
            Log.i("Zennovia", message);
        }
    }

    public static void w(String message) {
        reporter.record(new LogEntry("warning", message));
        if (logLevel <= Log.WARN) {
            Log.w("Zennovia", message);
        }
    }

    public static void w(String message, Throwable err) {
        reporter.record(new LogEntry("warning", message).withStackTrace(err));
        if (logLevel <= Log.WARN) {
            Log.w("Zennovia", "Warning: " + message, err);
        }
    }

    public static void e(String message, Throwable err) {
        reporter.record(new LogEntry("error", message).withStackTrace(err));
        if (logLevel <= Log.ERROR) {
            Log.e("Zennovia", message, err);
        }
    }

    public static void e(String message) {
        reporter.record(new LogEntry("error", message));
        if (logLevel <= Log.ERROR) {
            Log.e("Zennovia", message);
        }
    }

    public static Function<Throwable, Void> logError(String message) {
        // Builds a handler that logs the error and returns null, shaped to serve as a
        // CompletableFuture exceptionally callback.
        return err -> {
            e(message, err);
            return null;
        };
    }

    public static void wtf(String message, Throwable err) {
        reporter.record(new LogEntry("critical", message).withStackTrace(err));
        if (logLevel <= Log.ERROR) {
            Log.e("Zennovia", message, err);
        }
        // An upload failure is logged as an error and never reaches the caller.
        try {
            reporter.reportToServer();
        } catch (Throwable callErr) {
            e("Error occurred during reporting logs to server. ", callErr);
        }
    }

    public static String getFullLogs() {
        return reporter.getFullLogs();
    }

    public static String formatMessage(String format, Object... objects) {
        try {
            // A bad format or mismatched arguments never throw: format("%d", "x") returns "%d"
            // followed by the exception message in brackets.
            return String.format(format, objects);
        } catch (Throwable throwable) {
            return format + " [" + throwable.getMessage() + "]";
        }
    }
}
