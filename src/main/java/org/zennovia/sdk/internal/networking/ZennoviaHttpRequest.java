/*
 * Holds the HTTP method, a path relative to the client's base URL, and an optional JSON body. The
 * method is upper-cased, so "post" is sent as "POST". setBody returns this for chaining, and a
 * null body means nothing is written.
 */
package org.zennovia.sdk.internal.networking;

import org.zennovia.sdk.internal.JsonData;

public class ZennoviaHttpRequest {

    public String method;
    public String url;
    public JsonData body;

    public ZennoviaHttpRequest(String method, String url) {
        this.method = method.toUpperCase();
        this.url = url;
    }

    public ZennoviaHttpRequest setBody(JsonData body) {
        this.body = body;
        return this;
    }
}
