/*
 * Drives the consent screen in Robolectric as a user would: launching it from a host activity
 * through the consent manager, entering an email on the intro, consenting card by card while the
 * ABL ticker climbs, accepting agreements, and leaving from the finish screen or its links. Other
 * tests cover going back, the close confirmation and a failed load. Every step waits with await,
 * since loading, sign-in and fragment changes run through the main looper. The helpers at the end
 * find fragments by their class-name tag and read pager cards and indicator drawables.
 */
package org.zennovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.robinhood.ticker.TickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zennovia.R;
import org.zennovia.ServerTest;
import org.zennovia.sdk.Zennovia;
import org.zennovia.ui.consent.ConsentFragment;
import org.zennovia.ui.finish.FinishFragment;
import org.zennovia.ui.finish.SeeOtherAppsFragment;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest extends ServerTest {

    /**
     * This is a plain activity built for each test instance; it only serves as the context that
     * launchConsentManager starts from, and Robolectric records the intent it starts instead of
     * opening it.
     */
    public Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theUserConsentsFromTheIntroToTheFinishScreen() throws Exception {
        start(config(APP, TOKEN));
        ConsentActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.toolbar_back));
        assertNotNull(activity.findViewById(R.id.toolbar_close));
        // The intro appears only after the activity's asynchronous loading, so the test waits for
        // it instead of checking right after launch.
        await(() -> activity.getCurrentFragment() == activity.introFragmentInfo);

        // intro: an empty or malformed email shows the error hint
        EditText email = activity.findViewById(R.id.edit_consent_email);
        TextView hint = activity.findViewById(R.id.text_consent_hint);
        // Pressing Next on an empty field shows the error hint; typing anything, even a malformed
        // address, switches the hint back to the description, and Begin with a malformed address
        // brings the error back.
        email.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(activity.getString(R.string.input_email_error), hint.getText().toString());
        email.setText("not-an-email");
        assertEquals(activity.getString(R.string.input_email_desc), hint.getText().toString());
        activity.findViewById(R.id.button_begin).performClick();
        assertEquals(activity.getString(R.string.input_email_error), hint.getText().toString());
        email.setText("ada@example.com");
        activity.findViewById(R.id.button_begin).performClick();
        // With a valid address, Begin signs the user in and moves to the cards, and the test waits
        // for both the page change and the sign-in.
        await(() -> activity.getCurrentFragment() == activity.consentFragmentInfo
                && Zennovia.instance.getUsers().hasSignedIn());

        // cards: consenting moves to the next card and raises the ABL amount
        ConsentFragment consent = shown(activity, ConsentFragment.class);
        // The pager creates the card views after the fragment shows, so the first card's view is
        // awaited before its button is used.
        await(() -> card(consent, 0).getView() != null);
        TickerView ticker = consent.getView().findViewById(R.id.ticker_abl_amount);
        assertEquals("0", ticker.getText());
        // Consenting on a card advances the pager. The ticker goes from 0 to 30 here and to 80
        // after the second card, a step of 50 that matches the second category's rewardAmount
        // checked in the app info test.
        card(consent, 0).getView().findViewById(R.id.button_data_type_consent).performClick();
        await(() -> consent.pager.getCurrentItem() == 1);
        assertEquals("30", ticker.getText());
        // The indicator of a consented card shows the checked drawable, and the indicator of the
        // current card shows the selected one.
        assertEquals(R.drawable.indicator_checked, indicator(consent, 0));
        assertEquals(R.drawable.indicator_selected, indicator(consent, 1));
        card(consent, 1).getView().findViewById(R.id.button_data_type_consent).performClick();
        await(() -> consent.pager.getCurrentItem() == 2);
        assertEquals("80", ticker.getText());

        // agreement card: third-party bonus, finish only with the service agreement
        View agreement = card(consent, 2).getView();
        // The +20% label matches the third_party incentive rate of 20 read from app info, and the
        // 96 shown after the third-party agreement is 80 plus 20 percent.
        assertEquals("+20% ABL", ((TextView) agreement.findViewById(R.id.indicator_third_party_abl_bonus)).getText());
        View finish = agreement.findViewById(R.id.button_finish_consent);
        // Finish stays disabled until the service agreement is given; the third-party agreement
        // alone does not enable it.
        assertFalse(finish.isEnabled());
        agreement.findViewById(R.id.button_third_party_agreement).performClick();
        assertEquals("96", ticker.getText());
        agreement.findViewById(R.id.button_service_agreement).performClick();
        assertTrue(finish.isEnabled());
        finish.performClick();

        // finish screen: the app title, the email, the ABL amount; the server holds the consents
        View finishScreen = shown(activity, FinishFragment.class).getView();
        // The finish screen repeats the app title, the signed-in email and the same 96, and the
        // server ends up with both category consents and the service agreement.
        String title = ((TextView) finishScreen.findViewById(R.id.org_zennovia__text_finish_title)).getText().toString();
        assertTrue(title.contains(activity.getString(R.string.org_zennovia_sdk_consent_app_title)));
        assertEquals("ada@example.com", text(finishScreen, R.id.org_zennovia__text_confirm_email));
        assertEquals("96", text(finishScreen, R.id.text_abl_amount));
        String accountId = Zennovia.instance.getUsers().getAccountId();
        await(() -> server.consentsOf(APP, accountId) != null
                && server.consentsOf(APP, accountId).toString().contains("\"service\":true"));
        assertEquals(2, server.consentsOf(APP, accountId).getJSONArray("categories").length());

        // With the flow complete, Finish closes the activity with no confirmation dialog, unlike
        // the close button in the unfinished flow.
        finishScreen.findViewById(R.id.button_finish).performClick();
        await(activity::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theFinishScreenLeadsBackToTheCardsAndToUrls() {
        // The user signs in before launch, so Begin moves on without an email being typed, and the
        // service agreement alone is enough to reach the finish screen.
        signedIn("ada@example.com");
        ConsentActivity activity = launch();
        await(() -> activity.getCurrentFragment() == activity.introFragmentInfo);
        activity.findViewById(R.id.button_begin).performClick();
        ConsentFragment consent = shown(activity, ConsentFragment.class);
        // Waiting for the third card's view lets the test use the agreement card without
        // consenting on the first two cards.
        await(() -> card(consent, 2).getView() != null);
        card(consent, 2).getView().findViewById(R.id.button_service_agreement).performClick();
        card(consent, 2).getView().findViewById(R.id.button_finish_consent).performClick();
        View finishScreen = shown(activity, FinishFragment.class).getView();

        finishScreen.findViewById(R.id.button_learn_more).performClick();
        // peekNextStartedActivity checks for the intent without taking it, and
        // getNextStartedActivity then takes it, so the next wait sees only the intent started by
        // the other-apps button.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Earn more shows the other-apps screen, and its button opens the fixed portal address
        // checked below.
        finishScreen.findViewById(R.id.button_earn_more_abl).performClick();
        shown(activity, SeeOtherAppsFragment.class).getView().findViewById(R.id.button_see_other_apps).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://www.consent-portal.example/",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // Back from the other-apps screen returns to the finish screen, and Manage data then goes
        // back to the cards without finishing the activity.
        activity.findViewById(R.id.toolbar_back).performClick();
        await(() -> activity.getCurrentFragment() == activity.finishFragmentInfo);
        finishScreen.findViewById(R.id.button_manage_data).performClick();
        await(() -> activity.getCurrentFragment() == activity.consentFragmentInfo);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingAnUnfinishedFlowAsksForConfirmationAndBackGoesBack() {
        start(config(APP, TOKEN));
        ConsentActivity activity = launch();
        await(() -> activity.getCurrentFragment() == activity.introFragmentInfo);
        ((EditText) activity.findViewById(R.id.edit_consent_email)).setText("ada@example.com");
        activity.findViewById(R.id.button_begin).performClick();
        await(() -> activity.getCurrentFragment() == activity.consentFragmentInfo);
        // Back is visible on the cards and returns to the intro.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_back).getVisibility());

        activity.findViewById(R.id.toolbar_back).performClick();
        await(() -> activity.getCurrentFragment() == activity.introFragmentInfo);

        // Closing before the flow is finished shows a confirmation dialog and keeps the activity
        // open until the dialog's positive button is pressed.
        activity.findViewById(R.id.toolbar_close).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void aFailedLoadShowsAnErrorClosesTheScreenAndReportsTheLogs() {
        // With an app name the server does not know, the screen's load fails: the error toast
        // shows, the activity finishes, and the logs reach the server with the loading error
        // message.
        start(config("unknown-app", TOKEN));
        ConsentActivity activity = launch();

        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.error_popup), ShadowToast.getTextOfLatestToast());
        await(() -> !server.logsOf("unknown-app").isEmpty());
        assertTrue(server.logsOf("unknown-app").get(0).toString().contains("Error occurred on loading"));
    }

    /** Opens the consent screen the way an app does, from one of its activities. */
    private ConsentActivity launch() {
        // launchConsentManager starts ConsentActivity from the host; the recorded intent is
        // checked for its target and then used to build and set up the activity, so the activity
        // gets the same intent the manager built.
        Zennovia.instance.getConsents().launchConsentManager(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
    }

    /** The fragment of that type, once the activity shows it. */
    private static <T extends Fragment> T shown(ConsentActivity activity, Class<T> type) {
        // Fragments are looked up with their class name as the tag, and only a resumed one counts,
        // so its view has already been created.
        await(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(type.getName());
            return fragment != null && fragment.isResumed();
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static Fragment card(ConsentFragment consent, int index) {
        // The tests read views from the returned fragment, so they rely on this adapter's getItem
        // returning the card the pager attached.
        return ((android.support.v4.app.FragmentStatePagerAdapter) consent.pager.getAdapter()).getItem(index);
    }

    private static int indicator(ConsentFragment consent, int index) {
        ImageView icon = consent.indicatorContainer.getChildAt(index).findViewById(R.id.indicator);
        // Reports which drawable resource the indicator's image was created from, so tests compare
        // it against R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
