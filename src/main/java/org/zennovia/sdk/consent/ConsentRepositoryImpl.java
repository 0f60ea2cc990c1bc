/*
 * Stores consent sets locally under the key "consents" and on the server under the app name. get
 * answers from the in-memory cache, else the locally stored JSON, else a remote GET; consent sends
 * a PUT and updates local storage and the cache together.
 */
package org.zennovia.sdk.consent;

import android.content.Context;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.ZennoviaConfig;
import org.zennovia.sdk.internal.ZennoviaLocalStorage;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.networking.ZennoviaHttpClient;
import org.zennovia.sdk.internal.networking.ZennoviaHttpRequest;
import org.zennovia.sdk.internal.networking.ZennoviaHttpResponse;
import org.zennovia.sdk.user.User;

public class ConsentRepositoryImpl implements ConsentRepository {

    public ZennoviaHttpClient httpClient;
    public ZennoviaLocalStorage localStorage;
    public ZennoviaConfig config;

    public Consents cachedConsents;

    public ConsentRepositoryImpl(Context ctx,
                                 ZennoviaHttpClient httpClient,
                                 ZennoviaConfig config) {
        this.httpClient = httpClient;
        this.localStorage = new ZennoviaLocalStorage(ctx);
        this.config = config;
    }

    @Override
    public CompletableFuture<Consents> get(User user) {
        // Lookup order is cache, then local storage; only a local hit is cached here, and the
        // remote result is returned without being stored.
        if (this.cachedConsents == null) {
            // Step 1. Read from local storage
            Consents consents = null;
            JsonData fromLocalStorage = localStorage.get("consents");
            if (fromLocalStorage != null)
                consents = Consents.fromJson(fromLocalStorage);

            // Step 2. Read from remote server if not exists
            if (consents == null) {
                String accountId = user.getAccountId();
                // With app name "demo" and account id "42" this yields
                // "/consent/demo?account_id=42".
                String path = String.format("/consent/%s?account_id=%s", config.getAppName(), accountId);

                // Any failure in the request or in parsing completes the future with null instead
                // of exceptionally.
                return httpClient.call(new ZennoviaHttpRequest("GET", path))
                        // return 'consents' JSON from response
                        .thenApply(ZennoviaHttpResponse::getBody)
                        .thenApply(r -> r.<JsonData>get("consents"))
                        // convert to Consents instance
                        .thenApply(Consents::fromJson)
                        // return null on failure
                        .exceptionally(err -> null);
            } else {
                this.cachedConsents = consents;
            }
        }

        // return the cached consents asynchronously
        return CompletableFuture.supplyAsync(() -> cachedConsents);
    }

    @Override
    public void consent(String accountId, Consents consents) {
        JsonData body = new JsonData()
                .put("account_id", accountId)
                .put("consents", consents.toJson());

        String path = "/consent/" + config.getAppName() + "/";
        // The PUT is not awaited, so local storage and the cache below are updated whatever the
        // server answers.
        httpClient.call(new ZennoviaHttpRequest("PUT", path).setBody(body));

        localStorage.put("consents", consents.toJson());
        this.cachedConsents = consents;
    }

}
