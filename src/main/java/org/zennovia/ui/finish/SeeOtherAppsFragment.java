/*
 * Shows the "all done" dialog layout with a title that carries the app title, and one button that
 * opens the portal address. The view model comes from the activity scope, so it is the same one
 * the rest of the consent flow uses.
 */
package org.zennovia.ui.finish;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.zennovia.R;
import org.zennovia.ui.ConsentViewModel;

public class SeeOtherAppsFragment extends Fragment {

    public ConsentViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_consent_all_done, container, false);
        viewModel = ViewModelProviders.of(getActivity()).get(ConsentViewModel.class);

        TextView titleText = rootView.findViewById(R.id.org_zennovia__text_alldone_title);
        // The title text from the layout is used as a format pattern for the app title, and the
        // result is parsed as HTML.
        titleText.setText(Html.fromHtml(String.format(titleText.getText().toString(),
            getString(R.string.org_zennovia_sdk_consent_app_title))));

        Button btnSeeOtherApps = rootView.findViewById(R.id.button_see_other_apps);
        btnSeeOtherApps.setOnClickListener(this::onSeeOtherAppsClick);

        return rootView;
    }

    private void onSeeOtherAppsClick(View view) {
        // Opening the address is left to the shared view model.
        viewModel.openUrl("https://www.consent-portal.example/");
    }

}
