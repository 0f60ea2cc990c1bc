/*
 * Runs a multi-step consent flow. onCreate gets the shared ConsentViewModel and subscribes to its
 * events. Each event moves to one screen (intro, consent, finish or see-other-apps), opens a URL,
 * or reports a load result. Every screen change goes through the inherited navigateTo, and
 * updateCurrentFragment then records the fragment, logs the back stack and sets whether the
 * toolbar back button shows. The exitConfirmRequired flag is raised when intro is shown and
 * cleared at finish, so closing asks for confirmation only between those two points.
 */
package org.zennovia.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java8.util.StringJoiner;
import java8.util.stream.StreamSupport;

import org.zennovia.R;
import org.zennovia.sdk.internal.logger.ZennoviaLogger;
import org.zennovia.ui.consent.ConsentFragment;
import org.zennovia.ui.finish.FinishFragment;
import org.zennovia.ui.finish.SeeOtherAppsFragment;
import org.zennovia.ui.intro.IntroFragment;

public class ConsentActivity extends ZennoviaNavigationActivity {

    public FragmentInfo introFragmentInfo = new FragmentInfo(
            IntroFragment.class, IntroFragment::new);
    public FragmentInfo consentFragmentInfo = new FragmentInfo(
            ConsentFragment.class, ConsentFragment::new);
    public FragmentInfo finishFragmentInfo = new FragmentInfo(
            FinishFragment.class, FinishFragment::new);
    public FragmentInfo seeOtherAppsFragmentInfo = new FragmentInfo(
            SeeOtherAppsFragment.class, SeeOtherAppsFragment::new);

    public ContentLoadingProgressBar progressBar;
    public View backButton;

    /**
     * Starts false, so closing before the intro event arrives exits at once, with no dialog.
     */
    public boolean exitConfirmRequired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        ConsentViewModel vm = ViewModelProviders.of(this).get(ConsentViewModel.class);
        bindToolbar();

        progressBar = findViewById(R.id.progress_loading);
        // The spinner is shown and the load result observed only while the view model has no app
        // info. When app info is already present, the spinner stays hidden and no load result is
        // observed.
        if (vm.getAppInfo() == null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.show();
            vm.getLoadFinishEvent()
                    .observe(this, t -> showLoadError(t));
        }

        vm.getIntroStartEvent()
                .observe(this, v -> showIntroFragment());
        vm.getIntroFinishEvent()
                .observe(this, v -> showConsentFragment());
        vm.getConsentFinishEvent()
                .observe(this, v -> showFinishFragment());
        vm.getFinishEvent()
                .observe(this, v -> exitOnFinish());
        vm.getEarnMoreAblEvent()
                .observe(this, v -> showSeeOtherApps());

        vm.getOpenUrlEvent().observe(this, url -> openUrl(url));
    }

    @Override
    public void updateCurrentFragment(FragmentInfo fragmentInfo) {
        this.currentFragment = fragmentInfo;
        // fragmentInfos is keyed by class name and keeps the first FragmentInfo registered for
        // each name, while currentFragment always takes the newest.
        if (!this.fragmentInfos.containsKey(fragmentInfo.className)) {
            this.fragmentInfos.put(fragmentInfo.className, fragmentInfo);
        }

        // The back button is hidden only on a root fragment whose name is not intro's, so intro
        // keeps it visible even as the root.
        StringJoiner joiner = new StringJoiner(", ");
        StreamSupport.stream(getBackStackNames()).forEach(joiner::add);
        ZennoviaLogger.d("Current Fragment: %s (backstack = %s)",
                fragmentInfo.className,
                joiner.toString());

        // Toolbar -> Back 버튼 Visible 여부 설정
        backButton.setVisibility(
                // Root 화면에서는 뒤로 가기 기능을 제공하지 않음
                isRootFragment() && !fragmentInfo.className.equals(introFragmentInfo.className)
                        ? View.GONE
                        : View.VISIBLE
        );
    }

    /**
     * Must run before any updateCurrentFragment call, since that method uses backButton; onCreate
     * calls it right after setContentView for that reason.
     */
    public final void bindToolbar() {
        // Backspace 버튼 기능 설정
        backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(v -> goBack());

        // 'x' 버튼 기능 설정
        findViewById(R.id.toolbar_close).setOnClickListener(v -> exitFromBackButton());
    }

    /**
     * With the flag set, "yes" finishes the activity and "no" just closes the dialog. Without the
     * flag, the activity finishes immediately.
     */
    public final void confirmExit() {
        if (exitConfirmRequired) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.exit_confirm_dialog_title)
                    .setMessage(R.string.exit_confirm_dialog_content)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> finishActivity())
                    .setNegativeButton(android.R.string.no, (dialog, which) -> doNothing())
                    .show();
        } else {
            finish();
        }
    }

    private void doNothing() {

    }

    private void finishActivity() {
        finish();
    }

    private void exitFromBackButton() {
        confirmExit();
    }

    private void goBack() {
        onBackPressed();
    }

    /**
     * activity 가 소비되는 시점 (플로우 마지막) 에 호출됨
     */
    private void exitOnFinish() {
        // If showFinishFragment ran before this, it cleared the flag, so this finishes without a
        // dialog.
        confirmExit();
    }

    private void openUrl(String url) {
        // startActivity throws ActivityNotFoundException when no installed app can handle the
        // parsed URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void showIntroFragment() {
        navigateTo(introFragmentInfo);

        // Set after navigation, so from the intro onward the close button asks before leaving.
        exitConfirmRequired = true;
    }

    private void showConsentFragment() {
        navigateTo(consentFragmentInfo);
    }

    private void showFinishFragment() {
        // Unlike the other screens, finish is navigated with the extra true argument, and it also
        // clears the exit confirmation.
        navigateTo(finishFragmentInfo, true);

        exitConfirmRequired = false;
    }

    private void showSeeOtherApps() {
        navigateTo(seeOtherAppsFragmentInfo);
    }

    private void showLoadError(@Nullable Throwable throwable) {
        // A null throwable marks a successful load and only hides the spinner. A non-null one
        // logs, shows a short toast and finishes, and the spinner is still hidden afterwards.
        if (throwable != null) {
            ZennoviaLogger.wtf("Error occurred on loading", throwable);

            Toast.makeText(this, getString(R.string.error_popup),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        progressBar.hide();
        progressBar.setVisibility(View.GONE);
    }

}
