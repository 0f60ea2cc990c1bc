/*
 * Contract for loading a stored user session and for email sign-up.
 */
package org.zennovia.sdk.user;

import java8.util.concurrent.CompletableFuture;

public interface UserRepository {

    CompletableFuture<User> get();
    CompletableFuture<User> signUp(String email);
}
