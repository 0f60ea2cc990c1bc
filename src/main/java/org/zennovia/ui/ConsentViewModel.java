/*
 * Holds the consent screen's state as LiveData and drives its steps with one-shot events. The
 * constructor loads app info and consents together; onLoadFinish then, on the UI executor, copies
 * consents, agreements and email into the values, computes the ABL amount and fires the intro
 * start. Each toggle flips a value, passes it to the consent manager and recomputes the amount.
 * Consents are saved only when finishConsent or saveConsents schedules it.
 */
package org.zennovia.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.util.Patterns;
import android.util.SparseArray;

import org.zennovia.sdk.Zennovia;
import org.zennovia.sdk.appinfo.AppInfo;
import org.zennovia.sdk.appinfo.DataTypeCategory;
import org.zennovia.sdk.consent.Consents;
import org.zennovia.sdk.internal.ZennoviaExecutors;
import org.zennovia.ui.utils.SingleLiveEvent;

/**
 * State of the consent screen, kept per activity: the app's info, the user's email, consents and
 * agreements, and the ABL amount they earn. Changes go through the SDK's managers.
 */
public class ConsentViewModel extends ViewModel {

    public Zennovia zennovia;
    public AppInfo appInfo;

    public MutableLiveData<String> email = new MutableLiveData<>();
    public MutableLiveData<Integer> ablAmount = new MutableLiveData<>();
    public SparseArray<MutableLiveData<Boolean>> consentsByCategory = new SparseArray<>();
    public MutableLiveData<Boolean> thirdPartyAgreement = new MutableLiveData<>();
    public MutableLiveData<Boolean> serviceAgreement = new MutableLiveData<>();

    public SingleLiveEvent<Throwable> loadFinishEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<Void> introStartEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<Void> introFinishEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<Void> consentFinishEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<Void> finishEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<Void> earnMoreAblEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<String> openUrlEvent = new SingleLiveEvent<>();

    public ConsentViewModel() {
        this.zennovia = Zennovia.instance;
        // Gives observers 0 and false before loading ends.
        ablAmount.setValue(0);
        thirdPartyAgreement.setValue(false);
        serviceAgreement.setValue(false);

        // Both requests start at once; thenCombine waits for both but keeps only the AppInfo,
        // since consents are then read from the manager. Results are handled on the UI executor
        // because LiveData's setValue must run on the main thread.
        zennovia.loadAppInfo()
                .thenCombine(zennovia.getConsents().load(), (appInfo, consents) -> appInfo)
                .whenCompleteAsync(this::onLoadFinish, ZennoviaExecutors.getInstance().getUiExecutor());
    }

    public final void onLoadFinish(AppInfo appInfo, Throwable error) {
        // On failure only the error is posted; appInfo stays null, and updateAblAmount and the
        // toggles need it set.
        if (error != null) {
            loadFinishEvent.setValue(error);
            return;
        }
        this.appInfo = appInfo;
        Consents consents = zennovia.getConsents().consents;
        // Creates each category's value on first use, keyed by its id.
        for (DataTypeCategory category : appInfo.categories.values()) {
            getConsentOf(category).setValue(consents.isConsented(category.id));
        }
        thirdPartyAgreement.setValue(consents.isAgreed("third_party"));
        serviceAgreement.setValue(consents.isAgreed("service"));
        // The user id is the email, as finishIntro signs in with it.
        if (zennovia.getUsers().hasSignedIn()) {
            email.setValue(zennovia.getUsers().getId());
        }
        updateAblAmount();
        // A null value tells the screen the load succeeded.
        loadFinishEvent.setValue(null);
        introStartEvent.call();
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public LiveData<Throwable> getLoadFinishEvent() {
        return loadFinishEvent;
    }

    public LiveData<Void> getIntroStartEvent() {
        return introStartEvent;
    }

    public LiveData<Void> getIntroFinishEvent() {
        return introFinishEvent;
    }

    public LiveData<Void> getConsentFinishEvent() {
        return consentFinishEvent;
    }

    public LiveData<Void> getFinishEvent() {
        return finishEvent;
    }

    public LiveData<Void> getEarnMoreAblEvent() {
        return earnMoreAblEvent;
    }

    public LiveData<String> getOpenUrlEvent() {
        return openUrlEvent;
    }

    public LiveData<String> getEmail() {
        return email;
    }

    public LiveData<Integer> getAblAmount() {
        return ablAmount;
    }

    public MutableLiveData<Boolean> getConsentOf(DataTypeCategory category) {
        // The same category id always gives the same LiveData, so observers bound before loading
        // receive the loaded value.
        MutableLiveData<Boolean> consent = consentsByCategory.get(category.id);
        if (consent == null) {
            consent = new MutableLiveData<>();
            consent.setValue(false);
            consentsByCategory.put(category.id, consent);
        }
        return consent;
    }

    public LiveData<Boolean> getThirdPartyAgreement() {
        return thirdPartyAgreement;
    }

    public LiveData<Boolean> getServiceAgreement() {
        return serviceAgreement;
    }

    /** Signs the user in with the email and ends the intro; false, and nothing done, if it is no email address. */
    public boolean finishIntro(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return false;
        }
        this.email.setValue(email);
        // The email is shown before signIn is asked, then the intro ends.
        zennovia.getUsers().signIn(email);
        introFinishEvent.call();
        return true;
    }

    public boolean toggleConsent(DataTypeCategory category) {
        // Flip first, then tell the manager, then recompute, so the amount matches the new
        // consent.
        boolean allow = toggle(getConsentOf(category));
        zennovia.getConsents().consent(category, allow);
        updateAblAmount();
        return allow;
    }

    public void toggleThirdPartyAgreement() {
        zennovia.getConsents().setAgreement("third_party", toggle(thirdPartyAgreement));
        updateAblAmount();
    }

    public void toggleServiceAgreement() {
        // The service agreement does not enter the ABL amount, so nothing is recomputed.
        zennovia.getConsents().setAgreement("service", toggle(serviceAgreement));
    }

    /** Flips the value, and gives the new one. */
    public static boolean toggle(MutableLiveData<Boolean> value) {
        // Null counts as false, so an unset value flips to true.
        boolean flipped = value.getValue() != Boolean.TRUE;
        value.setValue(flipped);
        return flipped;
    }

    /** The consented categories' rewards, raised by the third-party incentive rate (percent) while that is agreed. */
    public final void updateAblAmount() {
        int amount = 0;
        // Example: consented rewards 100 and 50 give 150; with a 5 percent rate, 150 * 5 / 100 =
        // 7.5 rounds to 8, giving 158.
        for (DataTypeCategory category : appInfo.categories.values()) {
            if (getConsentOf(category).getValue() == Boolean.TRUE) {
                amount += category.rewardAmount;
            }
        }
        if (thirdPartyAgreement.getValue() == Boolean.TRUE) {
            amount += (int) Math.round(amount * appInfo.getIncentiveRate("third_party") / 100);
        }
        ablAmount.setValue(amount);
    }

    public void finishConsent() {
        // The save is scheduled before the event fires, so it is requested even if an observer
        // closes the screen.
        saveConsents();
        consentFinishEvent.call();
    }

    public void saveConsents() {
        zennovia.getConsents().scheduleSave();
    }

    public void startModifyConsent() {
        // Fires the same event as the end of the intro, which returns the screen to its consent
        // step.
        introFinishEvent.call();
    }

    public void finish() {
        finishEvent.call();
    }

    public void goEarnMoreAbl() {
        earnMoreAblEvent.call();
    }

    public void openUrl(String url) {
        // setValue carries the URL to the observer, unlike the payload-free call of the other
        // events.
        openUrlEvent.setValue(url);
    }
}
