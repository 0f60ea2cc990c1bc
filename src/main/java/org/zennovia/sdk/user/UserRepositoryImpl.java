/*
 * Stores user data with local storage for the session and an HTTP client for sign-up. A successful
 * sign-up saves the session under user_session, and get later reads it back through User.fromJson.
 */
package org.zennovia.sdk.user;

import android.content.Context;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.internal.ZennoviaExecutors;
import org.zennovia.sdk.internal.ZennoviaLocalStorage;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.sdk.internal.networking.ZennoviaHttpClient;
import org.zennovia.sdk.internal.networking.ZennoviaHttpRequest;
import org.zennovia.sdk.internal.networking.ZennoviaHttpResponse;

public class UserRepositoryImpl implements UserRepository {

    public ZennoviaLocalStorage localStorage;
    public ZennoviaExecutors executors = ZennoviaExecutors.getInstance();
    public ZennoviaHttpClient httpClient;

    public UserRepositoryImpl(Context context, ZennoviaHttpClient httpClient) {
        this.httpClient = httpClient;
        this.localStorage = new ZennoviaLocalStorage(context);
    }

    @Override
    public CompletableFuture<User> get() {
        // trying to read user session from the local storage.
        return CompletableFuture.supplyAsync(() -> {
            JsonData userData = localStorage.get("user_session");

            return (userData != null)? User.fromJson(userData) : null;
        }, executors.getUiExecutor());
    }

    @Override
    public CompletableFuture<User> signUp(String email) {
        ZennoviaHttpRequest request = new ZennoviaHttpRequest("POST", "/accounts/signup")
                .setBody(new JsonData().put("email", email));

        // A failed call or body read completes the returned future exceptionally and skips the
        // later stages, so nothing is stored.
        return httpClient.call(request)
                .thenApply(ZennoviaHttpResponse::getBody)
                .thenApply(data -> {
                    // The email becomes the external id; only account_id is taken from the
                    // response body.
                    User user = new User(email);
                    user.setAccountId(data.get("account_id"));

                    localStorage.put("user_session", user);
                    return user;
                });
    }
}
