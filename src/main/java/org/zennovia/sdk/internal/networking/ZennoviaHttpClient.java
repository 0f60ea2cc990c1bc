/*
 * Sends JSON requests to a fixed base URL with a token header and turns the replies into response
 * objects or ZennoviaHttpError failures. call runs execute on the shared concurrent executor and
 * returns a future. execute does the blocking work: it builds the URL with toUrl, writes the body,
 * reads the status and body text, then disconnects. Statuses outside 200–399 become errors parsed
 * from the body. Connection failures are mapped to the NoNetwork or RequestFailed reasons.
 */
package org.zennovia.sdk.internal.networking;

import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.internal.ZennoviaExecutors;
import org.zennovia.sdk.internal.logger.ZennoviaLogger;

public class ZennoviaHttpClient {

    /**
     * Shared singleton; every client instance submits to the same concurrent executor.
     */
    public ZennoviaExecutors executors = ZennoviaExecutors.getInstance();

    public String baseUrl;
    public String token;

    public ZennoviaHttpClient(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }

    /**
     * The future completes exceptionally with a ZennoviaHttpError on every failure path below, so
     * callers only need to handle that one type.
     */
    public CompletableFuture<ZennoviaHttpResponse> call(ZennoviaHttpRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ZennoviaHttpResponse response = execute(request);
                // Any status from 200 to 399 counts as success; a 404, for example, goes to
                // ZennoviaHttpError.parse instead.
                if (response.isSuccessful()) {
                    ZennoviaLogger.v("└ Response => HTTP %d, %s", response.getStatus(), response.getRawBody());
                    return response;
                } else {
                    RuntimeException error = ZennoviaHttpError.parse(response);
                    ZennoviaLogger.v(" └ Error => HTTP %d, %s", response.getStatus(), error.getMessage());
                    throw error;
                }
            } catch (ZennoviaHttpError e) {
                // Rethrown unchanged so the generic catch below does not rewrap it as
                // RequestFailed. This also covers the InvalidResponse error thrown when the
                // response body is not valid JSON.
                throw e;
            } catch (UnknownHostException | ConnectException e) {
                ZennoviaLogger.w("Request failed - Internet not connected.");
                throw new ZennoviaHttpError(ZennoviaHttpError.Reason.NoNetwork, e.getMessage());
            } catch (Exception e) {
                ZennoviaLogger.e("Request failed - " + request.body, e);
                throw new ZennoviaHttpError(ZennoviaHttpError.Reason.RequestFailed, e.getMessage());
            }
        }, executors.getConcurrentExecutor());
    }

    /**
     * Blocks the calling thread until the whole response is read; call is the asynchronous way in.
     */
    @WorkerThread
    public final ZennoviaHttpResponse execute(ZennoviaHttpRequest request) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = toUrl(request.url);

            connection = (HttpURLConnection) url.openConnection();
            ZennoviaLogger.v("Request => %s %s %s", request.method, url.toString(), request.body);

            connection.setRequestMethod(request.method);
            connection.setRequestProperty("Authorization", "ZENNOVIA-SDK-TOKEN " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");

            // A body is written only when one was set; without one, nothing is sent after the
            // headers.
            if (request.body != null) {
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a fixed Content-Length.
                connection.setChunkedStreamingMode(0);

                try (BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream())) {
                    out.write(request.body.toString().getBytes("utf-8"));
                    out.flush();
                }
            }

            // Error responses carry their body on the error stream, when there is one.
            InputStream in;
            // Waits here until the status line arrives.
            int statusCode = connection.getResponseCode();
            // For a status of 400 or more with no error stream, getInputStream throws, and call
            // reports that as RequestFailed.
            if (statusCode >= 400 && connection.getErrorStream() != null) {
                in = connection.getErrorStream();
            } else {
                in = connection.getInputStream();
            }

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing newline, so "{}" is read as "{}\n". An empty reply
                    // stays an empty string, which the response turns into empty JsonData.
                    body.append(line).append('\n');
                }
            }
            return new ZennoviaHttpResponse(statusCode, body.toString());
        } catch (OutOfMemoryError e) {
            Log.wtf("Zennovia", "Out of memory error occurred.", e);
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public final URL toUrl(String path) throws MalformedURLException {
        String baseUrl = this.baseUrl.endsWith("/")
                ? this.baseUrl.substring(0, this.baseUrl.length() - 1)
                : this.baseUrl;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new URL(baseUrl + "/" + path);
    }
}
