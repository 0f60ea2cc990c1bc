/*
 * Declares how a consent set is saved for an account and fetched for a user.
 */
package org.zennovia.sdk.consent;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.user.User;

public interface ConsentRepository {

    void consent(String accountId, Consents consents);

    CompletableFuture<Consents> get(User user);

}
