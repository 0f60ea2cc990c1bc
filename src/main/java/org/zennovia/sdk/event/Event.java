/*
 * Base for trackable events: each subclass names its data type and builds a payload, and that
 * payload is also its JSON form.
 */
package org.zennovia.sdk.event;

import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.JsonMappable;

public abstract class Event implements JsonMappable {
    public abstract String dataType();

    public abstract JsonData toPayload();

    @Override
    public JsonData toJson() {
        return toPayload();
    }
}
