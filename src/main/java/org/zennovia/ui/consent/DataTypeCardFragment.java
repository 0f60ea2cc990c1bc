/*
 * Shows one data-type category as a card with its name, description, reward, icon and a consent
 * button, all tied to the activity's shared ConsentViewModel. The category travels as a JSON
 * string in the fragment arguments: newInstance writes it and onCreate rebuilds it, so onCreate
 * must run before onCreateView uses it. onCreateView subscribes the button background and the
 * consented or not-consented labels and indicators to the category's consent LiveData. A tap
 * toggles consent in the view model and may notify the host's listener, and onDestroyView drops
 * the observers again.
 */
package org.zennovia.ui.consent;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zennovia.R;
import org.zennovia.sdk.appinfo.DataTypeCategory;
import org.zennovia.sdk.internal.JsonData;
import org.zennovia.ui.ConsentViewModel;
import org.zennovia.ui.utils.LiveDataUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DataTypeCardFragment extends Fragment {

    /**
     * The category is stored as a JSON string under the key "DATA_TYPE_CATEGORY", and onCreate
     * reads that same key back, so the two must stay in step.
     */
    public static DataTypeCardFragment newInstance(DataTypeCategory type) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA_TYPE_CATEGORY", type.toJson().toString());

        DataTypeCardFragment fragment = new DataTypeCardFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fetched with the activity as scope, so every card in the same activity shares one view model
     * and one set of consent states.
     */
    public ConsentViewModel viewModel;
    /**
     * Rebuilt from the arguments in onCreate, and left null when the JSON cannot be parsed.
     */
    public DataTypeCategory category;

    interface OnClickConsentListener {
        void onClickConsent();
    }

    public OnClickConsentListener listener;
    /**
     * Held in a field so that onDestroyView can detach the observer added to it.
     */
    public LiveData<Integer> consentBackground;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            try {
                JSONObject object = new JSONObject(args.getString("DATA_TYPE_CATEGORY"));
                category = DataTypeCategory.fromJson(JsonData.fromJSON(object));
            } catch (JSONException e) {
                // malformed category argument leaves the category unset
            }
        } else {
            // A fragment created without arguments, and so not through newInstance, fails here.
            throw new IllegalArgumentException("No arguments passed.");
        }
        viewModel = ViewModelProviders.of(getActivity()).get(ConsentViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.card_data_type, container, false);
        // Supplies the consent state for this category, which drives the button background below.
        MutableLiveData<Boolean> consent = viewModel.getConsentOf(category);

        ((TextView) rootView.findViewById(R.id.text_data_type_name)).setText(category.name);
        ((TextView) rootView.findViewById(R.id.text_data_type_desc)).setText(category.desc);
        ((TextView) rootView.findViewById(R.id.text_data_type_reward)).setText(String.valueOf(category.rewardAmount));

        ImageView icon = rootView.findViewById(R.id.image_data_type_icon);
        // Only the icon keys "view" and "purchases" set a drawable; any other value, null
        // included, keeps the image from the layout, and calling equals on the literal never
        // throws on null.
        if ("view".equals(category.icon)) {
            icon.setImageResource(R.drawable.ic_data_type_view);
        } else if ("purchases".equals(category.icon)) {
            icon.setImageResource(R.drawable.ic_data_type_purchases);
        }

        View consentButton = rootView.findViewById(R.id.button_data_type_consent);
        consentButton.setOnClickListener(v -> {
            // toggleConsent runs on every tap, but the host hears about it only when toggleConsent
            // returns true and a listener has been set.
            if (viewModel.toggleConsent(category) && listener != null) {
                listener.onClickConsent();
            }
        });

        // Maps true to the checked drawable and false to the blue one, so the background follows
        // each consent change.
        consentBackground = Transformations.map(consent, DataTypeCardFragment::getConsentBackground);
        consentBackground.observe(this, consentButton::setBackgroundResource);

        TextView consented = rootView.findViewById(R.id.text_data_type_consented);
        TextView notConsented = rootView.findViewById(R.id.text_data_type_not_consented);
        TextView indicatorOff = rootView.findViewById(R.id.indicator_data_type_off);
        TextView indicatorOn = rootView.findViewById(R.id.indicator_data_type_on);
        // A second observer on the consent state switches the label and indicator pairs through
        // updateConsentViews.
        LiveDataUtils.bind(this, viewModel.getConsentOf(category),
            b -> updateConsentViews(notConsented, consented, indicatorOff, indicatorOn, b));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the observers of this view go with it
        consentBackground.removeObservers(this);
        // Removes every observer on the consent LiveData that was registered with this fragment as
        // owner.
        viewModel.getConsentOf(category).removeObservers(this);
    }

    private static void updateConsentViews(TextView notConsented, TextView consented,
                                           TextView indicatorOff, TextView indicatorOn, Boolean consent) {
        // Anything other than Boolean.TRUE, null included, shows the not-consented label and the
        // off indicator.
        if (consent == Boolean.TRUE) {
            notConsented.setVisibility(View.GONE);
            consented.setVisibility(View.VISIBLE);
            indicatorOff.setVisibility(View.GONE);
            indicatorOn.setVisibility(View.VISIBLE);
        } else {
            notConsented.setVisibility(View.VISIBLE);
            consented.setVisibility(View.GONE);
            indicatorOff.setVisibility(View.VISIBLE);
            indicatorOn.setVisibility(View.GONE);
        }
    }

    private static Integer getConsentBackground(Boolean consent) {
        return consent ? R.drawable.bg_btn_checked : R.drawable.bg_btn_blue;
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setOnClickConsentListener(OnClickConsentListener onClickConsentListener) {
        this.listener = onClickConsentListener;
    }
}
