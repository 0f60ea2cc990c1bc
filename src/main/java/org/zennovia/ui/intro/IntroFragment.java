/*
 * Shows the intro screen and collects an email before the consent flow goes on, using a view model
 * shared with the host activity. The begin button starts disabled and a text watcher enables it
 * while the field holds any text. Tapping it, or the keyboard's Next action, goes through
 * submitEmail, which asks the view model to finish the intro. If that is refused, the hint and
 * field switch to error styling until the next edit. KeyboardVisibilityUtils scrolls the page when
 * the keyboard opens and later hides it.
 */
package org.zennovia.ui.intro;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.zennovia.R;
import org.zennovia.sdk.internal.logger.ZennoviaLogger;
import org.zennovia.ui.ConsentViewModel;
import org.zennovia.ui.utils.KeyboardVisibilityUtils;
import org.zennovia.ui.utils.LiveDataUtils;

public class IntroFragment extends Fragment {

    /**
     * Obtained from the activity's provider, so fragments of the same activity get the same
     * instance.
     */
    public ConsentViewModel viewModel;
    public TextView hintView;
    public EditText emailField;

    /**
     * Created in onCreateView; submitEmail needs it, so it must not run before the view exists.
     */
    public KeyboardVisibilityUtils keyboardUtils;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_intro, container, false);
        viewModel = ViewModelProviders.of(getActivity())
                .get(ConsentViewModel.class);

        TextView descriptionTitle = root.findViewById(R.id.org_zennovia__text_intro_title);
        // The title's layout text serves as a format template: the app title fills its placeholder
        // and the result is then parsed as HTML.
        descriptionTitle.setText(Html.fromHtml(
                String.format(
                        descriptionTitle.getText().toString(), getString(R.string.org_zennovia_sdk_consent_app_title))
        ));

        root.findViewById(R.id.container_learn_zennovia_tracker)
                .setOnClickListener(v -> openLearnMoreUrl());

        final View beginButton = root.findViewById(R.id.button_begin);
        // The button must start disabled because the watcher only reacts to later edits.
        beginButton.setEnabled(false);
        beginButton.setBackgroundResource(R.color.grey300);
        beginButton.setOnClickListener(v -> submitEmail());

        hintView = root.findViewById(R.id.text_consent_hint);
        emailField = root.findViewById(R.id.edit_consent_email);
        // Pushes the view model's email into the field; each later setText also runs the watcher
        // below, updating the button and clearing error styling.
        LiveDataUtils.bind(this, viewModel.getEmail(), emailField::setText);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only emptiness is checked here; whether the email is acceptable is decided by
                // finishIntro on submit.
                if (editable.length() == 0) {
                    beginButton.setEnabled(false);
                    beginButton.setBackgroundResource(R.color.grey300);
                } else {
                    beginButton.setEnabled(true);
                    beginButton.setBackgroundResource(R.drawable.btn_primary_bottom);
                }

                // Any edit resets the error look that submitEmail may have set.
                hintView.setText(R.string.input_email_desc);
                hintView.setTextColor(getResources().getColor(R.color.grey600));
                emailField.setBackgroundResource(R.drawable.bg_edit);
            }
        });
        // Returning true consumes the action; other actions return false and keep their default
        // handling.
        emailField.setOnEditorActionListener((v, actionId, event) -> {
            return handleEditorAction(actionId);
        });

        final ScrollView scrollView = root.findViewById(R.id.scroll_intro);
        keyboardUtils = new KeyboardVisibilityUtils(getActivity());
        keyboardUtils.adjustScrollOnKeyboardInput(scrollView);
        final ViewGroup containerView = root.findViewById(R.id.container_intro);
        // Runs once after the first layout and removes itself at the end, so later layouts never
        // resize the container.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ZennoviaLogger.d("scroll.getMeasuredHeight(): %d", scrollView.getMeasuredHeight());
                // Makes the content at least as tall as the scroll view's viewport, so short
                // content still fills the screen.
                containerView.setMinimumHeight(scrollView.getMeasuredHeight());
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        return root;
    }

    private void openLearnMoreUrl() {
        viewModel.openUrl("https://www.datapocket.io/");
    }

    private boolean handleEditorAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            submitEmail();
            return true;
        }
        return false;
    }

    /**
     * Shared by the button and the keyboard action; hides the keyboard only when finishIntro
     * returns true.
     */
    public final void submitEmail() {
        final String email = emailField.getText().toString();
        if (!viewModel.finishIntro(email)) {
            hintView.setText(R.string.input_email_error);
            hintView.setTextColor(getResources().getColor(R.color.error));
            emailField.setBackgroundResource(R.drawable.bg_edit_error);
        } else {
            keyboardUtils.hideKeyboardFrom(emailField);
        }
    }
}
