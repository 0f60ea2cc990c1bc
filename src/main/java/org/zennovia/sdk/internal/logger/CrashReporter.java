/*
 * Keeps an in-memory buffer of the most recent log entries. record appends an entry and drops the
 * oldest one once more than MAX_ENTRIES are held. getFullLogs renders every entry except verbose
 * ones as text. reportToServer posts every entry, verbose ones included, with a timestamp and the
 * app name through Zennovia's shared HTTP client. All three methods synchronize on the instance.
 */
package org.zennovia.sdk.internal.logger;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.zennovia.sdk.Zennovia;
import org.zennovia.sdk.internal.Functional;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.networking.ZennoviaHttpRequest;

public class CrashReporter {

    /** How many of the latest entries are kept. */
    public static final int MAX_ENTRIES = 500;

    public List<LogEntry> mEntries = new LinkedList<>();

    public synchronized void record(LogEntry log) {
        try {
            mEntries.add(log);
            if (mEntries.size() > MAX_ENTRIES) {
                // A LinkedList makes removing the head cheap; when the 501st entry arrives, the
                // first is dropped, bringing the count back to 500.
                mEntries.remove(0);
            }
        } catch (Exception err) {
            ZennoviaLogger.d("err is occur when record log ");
        }
    }

    public synchronized String getFullLogs() {
        StringBuilder stringBuilder = new StringBuilder();
        for (LogEntry log : mEntries) {
            if ("verbose".equals(log.level)) {
                continue;
            }
            stringBuilder.append("[" + log.level + "] ")
                    .append(log.message).append("\n");
        }
        return stringBuilder.toString();
    }

    public synchronized void reportToServer() {
        try {
            JsonData logData = new JsonData()
                    .put("logs", Functional.map(mEntries, LogEntry::toJson))
                    .put("logTimestamp", System.currentTimeMillis())
                    .put("sdkVersion", "M_A_0.1.4")
                    .put("app_name", Zennovia.instance.config.getAppName());
            Zennovia.instance.httpClient.call(new ZennoviaHttpRequest("POST", "/logs/").setBody(logData));
        } catch (Throwable err) {
            Log.e("Zennovia", "Error occurred while sending error logs to server.", err);
            // A failed upload is recorded as a critical entry instead of being rethrown; calling
            // record here re-enters the same monitor, which Java allows.
            record(new LogEntry("critical", "Error").withStackTrace(err));
        }
    }

}
