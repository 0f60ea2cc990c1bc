package org.zennovia.sdk.internal;

/**
 * Anything that can render itself as JsonData for serialization.
 */
public interface JsonMappable {

    /** Converts itself to {@link JsonData org.zennovia.sdk.internal.JsonData} */
    JsonData toJson();
}
