/*
 * Renders the last consent page, where the user toggles a third-party agreement and a service
 * agreement, sees the third-party reward rate, and confirms. Each toggle click goes to the shared
 * ConsentViewModel, and the check icons and the finish button redraw by observing that model's
 * LiveData rather than being set directly. The finish button is usable only while the service
 * agreement is true, and pressing it hands control back to the view model through finishConsent.
 */
package org.zennovia.ui.consent;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lombok.val;

import org.zennovia.R;
import org.zennovia.ui.ConsentViewModel;
import org.zennovia.ui.utils.LiveDataUtils;

public class AgreementCardFragment extends Fragment {
    /**
     * Scoped to the hosting activity, so this card reads and toggles the same consent state as
     * ConsentFragment and the data-type cards.
     */
    public ConsentViewModel viewModel;

    public static AgreementCardFragment newInstance() {
        return new AgreementCardFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Using the activity rather than this fragment as the ViewModel owner is what shares one
        // ConsentViewModel instance across all pages of the pager.
        viewModel = ViewModelProviders.of(getActivity())
                .get(ConsentViewModel.class);
        View view = inflater.inflate(R.layout.card_policy_agreement, container, false);

        // third-party agreement rate indicator
        int thirdPartyRate =
                (int) viewModel.getAppInfo().getIncentiveRate("third_party");
        // The rate above is cast to int, so any fractional part is dropped before formatting, e.g.
        // 2.7 is shown as 2.
        val thirdPartyRateView = view.findViewById(R.id.indicator_third_party_abl_bonus);
        ((TextView) thirdPartyRateView).setText(
                String.format(getString(R.string.abl_reward_rate), thirdPartyRate));

        // bind check icons
        bindCheckIcon(view.findViewById(R.id.check_third_party_agreement), viewModel.getThirdPartyAgreement());
        bindCheckIcon(view.findViewById(R.id.check_service_agreement), viewModel.getServiceAgreement());

        // handle button clicks for checkbox
        view.findViewById(R.id.button_third_party_agreement)
                .setOnClickListener(v -> onThirdPartyAgreementClick(this));
        view.findViewById(R.id.button_service_agreement)
                .setOnClickListener(v -> onServiceAgreementClick(this));

        // linkify texts
        for (val textView : new TextView[]{
                view.findViewById(R.id.text_third_party_agreement),
                view.findViewById(R.id.text_service_agreement)
        }) {
             // Lets embedded links in the agreement texts respond to taps; links are recolored to
             // the surrounding text color so they don't stand out in the default link color.
             textView.setMovementMethod(LinkMovementMethod.getInstance());
             textView.setLinkTextColor(textView.getCurrentTextColor());
        }

        val consentButton = (Button) view.findViewById(R.id.button_finish_consent);
         consentButton.setOnClickListener(v -> onFinishConsentClick(this));

        // Only the service agreement gates the finish button; the third-party agreement can stay
        // unchecked and consent can still be finished.
        LiveDataUtils.bind(this,
                viewModel.getServiceAgreement(),
                value -> updateButtonState(consentButton, value));
        return view;
    }

    /**
     * Maps each emitted Boolean to a drawable id and applies it while this fragment's lifecycle is
     * active, so the icon follows later toggles without further calls.
     */
    public final void bindCheckIcon(ImageView icon, LiveData<Boolean> checked) {
        val iconRes = Transformations.map(checked, AgreementCardFragment::toCheckIconRes);
        iconRes.observe(this, icon::setImageResource);
    }

    public static void onThirdPartyAgreementClick(AgreementCardFragment self) {
         self.viewModel.toggleThirdPartyAgreement();
    }

    public static void onServiceAgreementClick(AgreementCardFragment self) {
         self.viewModel.toggleServiceAgreement();
    }

    public static void onFinishConsentClick(AgreementCardFragment self) {
        self.viewModel.finishConsent();
    }

    public static void updateButtonState(Button button, Boolean enabled) {
        // A null value, such as before the agreement has been set, counts as not agreed, so the
        // button starts disabled and uses the disabled background.
        val isEnabled = (enabled == Boolean.TRUE);
        button.setEnabled(isEnabled);

        val background = (isEnabled) ? R.drawable.btn_accent : R.drawable.bg_btn_disabled;
        button.setBackgroundResource(background);
    }

    public static Integer toCheckIconRes(Boolean agree) {
        // True selects the checked icon and false the default unchecked icon.
        return (agree ? R.drawable.ic_agreement_checked : R.drawable.ic_agreement_check_default);
    }
}
