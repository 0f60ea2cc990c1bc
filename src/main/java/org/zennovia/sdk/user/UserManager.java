/*
 * Keeps the SDK's current user, starting from an anonymous placeholder with no account id until
 * load restores a stored session or a sign-up succeeds. The attribute setters change the current
 * user in place, and each one schedules a debounced consent upload that reads the account id when
 * it runs. Signed-in state depends only on the account id being non-null.
 */
package org.zennovia.sdk.user;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.Zennovia;
import org.zennovia.sdk.consent.ConsentManager;
import org.zennovia.sdk.internal.ZennoviaExecutors;
import org.zennovia.sdk.internal.logger.ZennoviaLogger;
import org.zennovia.sdk.internal.networking.ZennoviaHttpClient;

public class UserManager {

    public UserRepository repository;
    public ZennoviaExecutors executors;
    public User user;

    public UserManager(Context context, ZennoviaHttpClient httpClient) {
        this.repository = new UserRepositoryImpl(context, httpClient);
        this.executors = ZennoviaExecutors.getInstance();
        // The placeholder has no account id, so hasSignedIn stays false until a real user replaces
        // it.
        this.user = new User("<anonymous>");
    }

    public CompletableFuture<Void> load() {
        // When no stored session is found, the placeholder is kept; the returned future completes
        // only after any swap.
        return repository.get().thenAccept(user -> {
            if (user != null) {
                this.user = user;
                ZennoviaLogger.d("Existing user session: %s (%s)", user.getExternalId(), user.getAccountId());
            } else {
                ZennoviaLogger.d("No user found.");
            }
        });
    }

    public void signIn(String email) {
        // not signed in yet: sign up the user with the given email.
        if (!hasSignedIn()) {
            ZennoviaLogger.d("Signing in with %s", email);
            signUp(email);
        }
    }

    public void signUp(String email) {
        repository.signUp(email)
                .exceptionally(t -> {
                    ZennoviaLogger.e("Failed to sign up", t);
                    return null;
                })
                .thenAccept(user -> {
                    if (user == null) {
                        ZennoviaLogger.d("signUp: No user available", email);
                        return;
                    }
                    // attributes set before the sign-up stay, under the new user's id
                    this.user.attributes.put("id", user.getExternalId()).copyToMap(user.attributes.data);
                    this.user = user;
                });
    }

    public UserManager setEmail(String email) {
        user.setAttribute("email", email);
        debounceConsentUpdate();
        return this;
    }

    public UserManager setPhoneNumber(String phoneNumber) {
        user.setAttribute("phoneNumber", phoneNumber);
        debounceConsentUpdate();
        return this;
    }

    public <T> UserManager setAttribute(@NonNull String key, T attribute) {
        user.setAttribute(key, attribute);
        debounceConsentUpdate();
        return this;
    }

    public String getId() {
        return user.getExternalId();
    }

    public String getAccountId() {
        return user.getAccountId();
    }

    public User getUser() {
        return user;
    }

    public boolean hasSignedIn() {
        return user.getAccountId() != null;
    }

    public final void debounceConsentUpdate() {
        // All setters share the ConsentManager.class key; after 5000 ms the consents are sent with
        // the account id read at that moment.
        executors.debounce(ConsentManager.class, () -> {
            ConsentManager consentManager = Zennovia.instance.consentManager;
            consentManager.repository.consent(getAccountId(), consentManager.consents);
        }, 5000L, TimeUnit.MILLISECONDS);
    }

}
