/*
 * Builds the closing screen of the consent flow from the activity's shared ConsentViewModel. It
 * fills the title with the app title, shows the confirmed email and the ABL amount as the view
 * model publishes them, and sends each of four buttons to a view model action.
 */
package org.zennovia.ui.finish;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zennovia.R;
import org.zennovia.ui.ConsentViewModel;
import org.zennovia.ui.utils.LiveDataUtils;

public class FinishFragment extends Fragment {

    public ConsentViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finish, container, false);
        // Fetched with the activity as scope, so this screen reads the same email and amount that
        // earlier screens of the flow set.
        viewModel = ViewModelProviders.of(getActivity()).get(ConsentViewModel.class);

        TextView titleText = rootView.findViewById(R.id.org_zennovia__text_finish_title);
        // The title text from the layout is used as a format pattern: the app title string is
        // placed into it, then the result is parsed as HTML so that markup in it is rendered.
        titleText.setText(Html.fromHtml(String.format(titleText.getText().toString(),
            getString(R.string.org_zennovia_sdk_consent_app_title))));

        TextView emailText = rootView.findViewById(R.id.org_zennovia__text_confirm_email);
        LiveDataUtils.bind(this, viewModel.getEmail(), emailText::setText);

        TextView ablAmountText = rootView.findViewById(R.id.text_abl_amount);
        // Turns each amount into text before it is shown, so an amount of 25 is displayed as "25".
        LiveData<String> abl = Transformations.map(viewModel.getAblAmount(),
            amount -> String.valueOf(amount));
        LiveDataUtils.bind(this, abl, ablAmountText::setText);

        // Every button is wired here, on each view creation, and its method hands the work to the
        // view model.
        rootView.findViewById(R.id.button_manage_data).setOnClickListener(this::onManageDataClick);
        rootView.findViewById(R.id.button_learn_more).setOnClickListener(this::onLearnMoreClick);
        rootView.findViewById(R.id.button_earn_more_abl).setOnClickListener(this::onEarnMoreClick);
        rootView.findViewById(R.id.button_finish).setOnClickListener(this::onFinishClick);

        return rootView;
    }

    public void onFinishClick(View view) {
        viewModel.finish();
    }

    public void onManageDataClick(View view) {
        viewModel.startModifyConsent();
    }

    public void onLearnMoreClick(View view) {
        // Opens the fixed portal address through the view model, so the view model decides how it
        // is opened.
        viewModel.openUrl("https://www.consent-portal.example/");
    }

    public void onEarnMoreClick(View view) {
        viewModel.goEarnMoreAbl();
    }

}
