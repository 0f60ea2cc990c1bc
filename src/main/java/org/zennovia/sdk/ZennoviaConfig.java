package org.zennovia.sdk;

/**
 * What the app tells the SDK at its start: the app's name on the Zennovia server,
 * the app's SDK token, and the server's address.
 */
public class ZennoviaConfig {

    public String appName;
    public String sdkToken;
    public String serverUrl;

    public ZennoviaConfig(String appName, String sdkToken, String serverUrl) {
        this.appName = appName;
        this.sdkToken = sdkToken;
        this.serverUrl = serverUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
