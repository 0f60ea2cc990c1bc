/*
 * A single log record, serialized with the keys at, level, message and an optional stacktrace.
 * fromJson reads the same keys back, so the two methods must stay in sync.
 */
package org.zennovia.sdk.internal.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.JsonMappable;

public class LogEntry implements JsonMappable {

    public long timestamp = System.currentTimeMillis();
    public String level;
    public String message;
    public String stackTrace;

    public static LogEntry fromJson(JsonData json) {
        LogEntry entry = new LogEntry(json.get("level"), json.get("message"));
        // The "at" key is required: getLong throws ClassCastException when it is missing.
        entry.timestamp = json.getLong("at");
        if (json.has("stacktrace")) {
            entry.stackTrace = json.getString("stacktrace");
        }
        return entry;
    }

    public LogEntry(String level, String message) {
        this.level = level;
        this.message = message;
    }

    public LogEntry withStackTrace(Throwable err) {
        StringWriter writer = new StringWriter();
        // Captures the whole printed trace, causes included, as a string so the entry stays
        // serializable.
        err.printStackTrace(new PrintWriter(writer));
        this.stackTrace = writer.toString();
        return this;
    }

    @Override
    public JsonData toJson() {
        return new JsonData()
                .put("at", timestamp)
                .put("level", level)
                .put("message", message)
                .maybePut("stacktrace", stackTrace)
                .toJson();
    }
}
