/*
 * Declares an asynchronous sink for user attribute updates and events, where each call returns a
 * future of the implementation's result type R.
 */
package org.zennovia.sdk.datacollector;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.event.Event;
import org.zennovia.sdk.user.User;

public interface DataCollector<R> {

    <T> CompletableFuture<R> updateUserAttribute(User user, String key, T value);

    CompletableFuture<R> sendEvent(User user, Event event);
}
