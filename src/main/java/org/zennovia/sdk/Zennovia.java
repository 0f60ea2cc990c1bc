/*
 * Wires the SDK's parts around one HTTP client built from the config, and keeps the started object
 * in a static field for screens to read. start builds it with the application context, stores it,
 * then restores the user session and only after that the consents. The managers and data collector
 * are created once in the constructor and shared through getters, and loadAppInfo fetches the
 * app's info from the server.
 */
package org.zennovia.sdk;

import android.content.Context;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.appinfo.AppInfo;
import org.zennovia.sdk.consent.ConsentManager;
import org.zennovia.sdk.consent.Consents;
import org.zennovia.sdk.datacollector.DataCollector;
import org.zennovia.sdk.datacollector.DataCollectorImpl;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.networking.ZennoviaHttpClient;
import org.zennovia.sdk.internal.networking.ZennoviaHttpRequest;
import org.zennovia.sdk.internal.networking.ZennoviaHttpResponse;
import org.zennovia.sdk.user.UserManager;

public class Zennovia {

    /**
     * Set by start, not by the constructor; ConsentViewModel reads it when created, so start must
     * run first.
     */
    public static Zennovia instance;

    public ZennoviaConfig config;
    public ZennoviaHttpClient httpClient;
    public UserManager userManager;
    public ConsentManager consentManager;
    public DataCollector<ZennoviaHttpResponse> dataCollector;

    public Zennovia(Context context, ZennoviaConfig config) {
        this.config = config;
        // Every part gets this same client, so all requests go to one server with one token.
        this.httpClient = new ZennoviaHttpClient(config.getServerUrl(), config.getSdkToken());
        this.userManager = new UserManager(context, httpClient);
        this.consentManager = new ConsentManager(context, userManager, httpClient, config);
        this.dataCollector = new DataCollectorImpl(httpClient, config);
    }

    /**
     * Starts the SDK: the app calls it once. The saved user session, then the consents, are restored
     * in the background; the returned future completes with the consents (null if none).
     */
    public static CompletableFuture<Consents> start(Context context, ZennoviaConfig config) {
        // The application context outlives any activity, so the long-lived SDK holds no screen's
        // context.
        Zennovia zennovia = new Zennovia(context.getApplicationContext(), config);
        // Set before loading begins, so the instance is reachable while the returned future is
        // still pending.
        instance = zennovia;
        // thenCompose starts the consent load only once the user load completes; if the user load
        // fails, consents are not loaded and the returned future fails.
        return zennovia.userManager.load()
                .thenCompose(v -> zennovia.consentManager.load());
    }

    public CompletableFuture<AppInfo> loadAppInfo() {
        // For an app named "demo" the path is "/apps/demo".
        String path = String.format("/apps/%s", config.getAppName());
        return httpClient.call(new ZennoviaHttpRequest("GET", path))
                .thenApply(ZennoviaHttpResponse::getBody)
                .thenApply(r -> AppInfo.fromJson(r.<JsonData>get("app")));
    }

    public UserManager getUsers() {
        return userManager;
    }

    public ConsentManager getConsents() {
        return consentManager;
    }

    public DataCollector<ZennoviaHttpResponse> getDataCollector() {
        return dataCollector;
    }
}
