/*
 * Keeps the signed-in user's consent and agreement state in memory and persists changes through a
 * ConsentRepository. Each change method updates consents under the instance lock, then calls
 * scheduleSave to queue a delayed save on the shared executors. load fetches stored consents,
 * overlays changes made while it ran, swaps the result in and sets loaded; launchConsentManager
 * just opens ConsentActivity.
 */
package org.zennovia.sdk.consent;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;

import org.zennovia.sdk.ZennoviaConfig;
import org.zennovia.sdk.appinfo.DataTypeCategory;
import org.zennovia.sdk.internal.ZennoviaExecutors;
import org.zennovia.sdk.internal.networking.ZennoviaHttpClient;
import org.zennovia.sdk.user.UserManager;
import org.zennovia.ui.ConsentActivity;

public class ConsentManager {

    public UserManager userManager;
    public ConsentRepository repository;

    public ZennoviaExecutors executors;

    public Consents consents;
    public boolean loaded;

    public ConsentManager(Context ctx,
                          UserManager userManager,
                          ZennoviaHttpClient httpClient,
                          ZennoviaConfig config) {
        this.executors = ZennoviaExecutors.getInstance();
        this.consents = new Consents();
        this.loaded = false;

        this.userManager = userManager;
        this.repository = new ConsentRepositoryImpl(ctx, httpClient, config);
    }

    /**
     * Copies each category entry of the given set into the current one, overwriting categories
     * already present; agreements in the argument are not copied.
     */
    public synchronized ConsentManager consentAll(Consents consents) {
        for (Consents.Consent consent : consents.asList()) {
            this.consents.consent(consent.categoryId, consent.consented);
        }
        scheduleSave();
        return this;

    }

    public synchronized ConsentManager consent(DataTypeCategory category, boolean allow) {
        consents.consent(category.id, allow);
        scheduleSave();
        return this;
    }

    public synchronized ConsentManager setAgreement(String key, boolean allow) {
        consents.setAgreement(key, allow);
        scheduleSave();
        return this;
    }

    public void launchConsentManager(Context ctx) {
        Intent consent = new Intent(ctx, ConsentActivity.class);
        ctx.startActivity(consent);
    }

    public CompletableFuture<Consents> load() {
        // Without a signed-in user, completes with null at once and leaves loaded false.
        if (!userManager.hasSignedIn()) {
            return CompletableFuture.completedFuture(null);
        }

        return repository
                .get(userManager.getUser())
                .thenApplyAsync(consent -> {
                    // Takes the same monitor as the change methods so they cannot interleave with
                    // the merge. Example: stored category 3 is false and consent(3, true) ran
                    // during the fetch; the installed set holds 3 true.
                    synchronized (this) {
                        if (consent != null) {
                            // changes made while loading win over the loaded ones
                            for (Consents.Consent changed : consents.asList()) {
                                consent.consent(changed.categoryId, changed.consented);
                            }
                            consent.agreements.putAll(consents.agreements);
                            consents = consent;
                        }
                        // Set even when the repository yielded null, so isLoaded means a load
                        // finished, not that data was found.
                        loaded = true;
                    }
                    return consent;
                });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Passes a 500 ms task to executors.debounce keyed on ConsentManager.class; the task reads
     * consents when it runs, so it saves the state current at that moment, including a set swapped
     * in by load.
     */
    public final void scheduleSave() {
        executors.debounce(ConsentManager.class, () -> {
            String accountId = userManager.getAccountId();
            repository.consent(accountId, consents);
        }, 500, TimeUnit.MILLISECONDS);
    }

}
