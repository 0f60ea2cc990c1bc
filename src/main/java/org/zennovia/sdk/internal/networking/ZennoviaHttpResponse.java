/*
 * Parses the raw body text into JsonData as soon as the object is built. It throws InvalidResponse
 * if the text is not a JSON object, and empty text gives empty JsonData. isSuccessful treats
 * 200–399 as success.
 */
package org.zennovia.sdk.internal.networking;

import org.zennovia.sdk.internal.JsonData;
import org.json.JSONException;
import org.json.JSONObject;

public class ZennoviaHttpResponse {

    public String rawBody;
    public JsonData body;
    public int statusCode;

    public ZennoviaHttpResponse(int statusCode, String rawBody) throws ZennoviaHttpError {
        this.statusCode = statusCode;
        try {
            // The body must be a JSON object. A top-level JSON array or plain text throws
            // JSONException, which becomes InvalidResponse.
            this.body = (rawBody.isEmpty()) ? new JsonData() : JsonData.fromJSON(new JSONObject(rawBody));
        } catch (JSONException e) {
            throw new ZennoviaHttpError(ZennoviaHttpError.Reason.InvalidResponse, e.getMessage());
        }
        this.rawBody = rawBody;
    }

    public int getStatus() {
        return statusCode;
    }

    public String getRawBody() {
        return rawBody;
    }

    public JsonData getBody() {
        return body;
    }

    public boolean isSuccessful() {
        // Redirect codes from 300 to 399 count as success too.
        return statusCode >= 200 && statusCode < 400;
    }
}
