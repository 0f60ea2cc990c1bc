/*
 * Builds JSON bodies tagged with the user's account id and sends them through the shared HTTP
 * client to paths under the app's name. Attribute updates go as PUT and events as POST. Each
 * method hands back the client's future at once, without waiting for or reading the response, so
 * callers handle results and failures.
 */
package org.zennovia.sdk.datacollector;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.ZennoviaConfig;
import org.zennovia.sdk.event.Event;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.networking.ZennoviaHttpClient;
import org.zennovia.sdk.internal.networking.ZennoviaHttpRequest;
import org.zennovia.sdk.internal.networking.ZennoviaHttpResponse;
import org.zennovia.sdk.user.User;

/** Sends the app's events and user attribute updates to the Zennovia server, under the user's account. */
public class DataCollectorImpl implements DataCollector<ZennoviaHttpResponse> {

    public ZennoviaHttpClient httpClient;
    public ZennoviaConfig config;

    public DataCollectorImpl(ZennoviaHttpClient httpClient, ZennoviaConfig config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    @Override
    public <T> CompletableFuture<ZennoviaHttpResponse> updateUserAttribute(User user, String key, T value) {
        // The value goes into the body as given, whatever its type T.
        JsonData body = new JsonData()
                .put("account_id", user.getAccountId())
                .put("key", key)
                .put("value", value);

        // For an app named "demo" this is "/attributes/demo/", trailing slash included.
        String path = "/attributes/" + config.getAppName() + "/";
        return httpClient.call(new ZennoviaHttpRequest("PUT", path).setBody(body));
    }

    @Override
    public CompletableFuture<ZennoviaHttpResponse> sendEvent(User user, Event event) {
        // The event itself supplies both its data type and its payload.
        JsonData body = new JsonData()
                .put("account_id", user.getAccountId())
                .put("data_type", event.dataType())
                .put("payload", event.toPayload());

        // For an app named "demo" this is "/events/demo/".
        String path = "/events/" + config.getAppName() + "/";
        return httpClient.call(new ZennoviaHttpRequest("POST", path).setBody(body));
    }
}
