/*
 * Hosts the consent flow as a horizontally paged set of cards: one card per data type category in
 * the app info, followed by a final agreement card, with a row of clickable page indicators and a
 * ticker showing the reward amount. The pager and indicators are built only once app info exists,
 * either right away or when the view model signals that loading finished. The pageIndex LiveData
 * is the state shared between the pager listener and every indicator, which combines it with its
 * own consent value to pick an icon. Consenting on a card advances the pager after a short delay,
 * and consents are saved when the fragment is destroyed if they have been loaded.
 */
package org.zennovia.ui.consent;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.robinhood.ticker.TickerView;

import java.util.Collection;
import java.util.List;

import lombok.val;

import org.zennovia.R;
import org.zennovia.sdk.Zennovia;
import org.zennovia.sdk.appinfo.AppInfo;
import org.zennovia.sdk.appinfo.DataTypeCategory;
import org.zennovia.sdk.internal.Functional;
import org.zennovia.ui.ConsentViewModel;
import org.zennovia.ui.utils.LiveDataUtils;

public class ConsentFragment extends Fragment {
    public ViewPager pager;
    public LinearLayout indicatorContainer;
    public ConsentViewModel viewModel;

    /**
     * Holds the currently selected page; it stays null until setupPager sets it to 0, and every
     * indicator observes it.
     */
    public MutableLiveData<Integer> pageIndex = new MutableLiveData<>();
    /**
     * Used to delay the automatic page advance after a consent click; created on the thread that
     * constructs the fragment.
     */
    public Handler handler = new Handler();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        val view = inflater.inflate(R.layout.fragment_consent, container, false);
        viewModel = ViewModelProviders.of(getActivity()).get(ConsentViewModel.class);
        pager = view.findViewById(R.id.pager_data_types);
        indicatorContainer = view.findViewById(R.id.container_page_indicators);

        // initialize consents from appInfo
        val appInfo = viewModel.getAppInfo();
        // If the app info has not arrived yet, setup is deferred until the load-finish event; the
        // error value it carries is ignored.
        if (appInfo != null) {
            setupFromAppInfo(appInfo);
        } else {
            viewModel.getLoadFinishEvent().observe(this, error -> onLoadFinish(this));
        }

        val ticker = (TickerView) view.findViewById(R.id.ticker_abl_amount);
        LiveDataUtils.bind(this,
                Transformations.map(viewModel.getAblAmount(), String::valueOf),
                ticker::setText);

        viewModel.getIntroFinishEvent().observe(this, aVoid -> {
            // when intro is finished, move back to the first page
            pager.setCurrentItem(0, false);
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Consents are saved only when the SDK reports them as loaded, so an unloaded state is
        // never written back.
        super.onDestroy();
        // save consents once and for all
        if (Zennovia.instance.getConsents().isLoaded()) {
            viewModel.saveConsents();
        }
    }

    public static void onLoadFinish(ConsentFragment self) {
        self.setupFromAppInfo(self.viewModel.getAppInfo());
    }

    /**
     * Indicators are added in the same iteration order the pager adapter uses for its cards, so
     * indicator i maps to page i. For example, with 3 categories pages 0 to 2 are data-type cards
     * and the agreement indicator gets index 3, matching the adapter's extra last page.
     */
    public final void setupFromAppInfo(AppInfo appInfo) {
        int index = 0;
        val categories = appInfo.categories.values();
        val agreementIndicatorIndex = categories.size();

        // setup page and indicators
        setupPager(categories);
        for (val category : categories) {
            indicatorContainer.addView(createIndicator(
                    viewModel.getConsentOf(category), index++));
        }
        indicatorContainer.addView(createIndicator(
                viewModel.getServiceAgreement(), agreementIndicatorIndex));
    }

    public final void setupPager(Collection<DataTypeCategory> categories) {
        pager.setAdapter(new DataTypePagerAdapter(getChildFragmentManager(), categories));
        // Reset to page 0 before any page change can arrive, so indicators have a non-null index
        // to compare against.
        pageIndex.setValue(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageScrollStateChanged(int i) {}

            @Override
            public void onPageSelected(int i) {
                pageIndex.setValue(i);
            }
        });

        val padding = getResources().getDimensionPixelSize(R.dimen.consent_card_page_padding);
        pager.setClipToPadding(false);
        pager.setPadding(padding, 0, padding, 0);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.consent_card_page_margin));
        // Covers all categories plus the agreement page; with 3 categories the limit is 4, which
        // keeps every page alive and avoids re-creating cards while swiping.
        pager.setOffscreenPageLimit(categories.size() + 1);
    }

    /**
     * Each indicator jumps to its page when tapped and recomputes its icon whenever either its
     * consent value or the selected page changes.
     */
    public final View createIndicator(LiveData<Boolean> consent, int index) {
        val view = View.inflate(getContext(), R.layout.indicator_consent, null);
        view.setOnClickListener(s -> goToPage(this, index));

        // consents and currently selected index affects indicator icon.
        val indicatorRes = new MediatorLiveData<Integer>();
        // Starts with the normal icon so the image has a valid resource before either source
        // emits.
        indicatorRes.setValue(R.drawable.indicator_normal);
        val observer = (Observer) s -> updateIndicator(this, index, indicatorRes, consent);
        indicatorRes.addSource(consent, observer);
        indicatorRes.addSource(pageIndex, observer);

        val icon = (ImageView) view.findViewById(R.id.indicator);
        Observer<Integer> iconObserver = icon::setImageResource;
        indicatorRes.observe(this, iconObserver);
        // Applied once by hand so the icon shows immediately, since the lifecycle observer only
        // delivers once the fragment is started.
        iconObserver.onChanged(indicatorRes.getValue());

        return view;
    }

    public static void goToPage(ConsentFragment self, int pageIndex) {
        self.pager.setCurrentItem(pageIndex, true);
    }

    public static void updateIndicator(
            ConsentFragment self, int index,
            MediatorLiveData<Integer> iconRes, LiveData<Boolean> agree) {

        // The four icons combine two facts: whether this indicator's page is selected and whether
        // its consent is exactly true; null consent is drawn as not consented.
        if (self.pageIndex.getValue() == index) {
            iconRes.setValue((agree.getValue() == Boolean.TRUE) ?
                    R.drawable.indicator_selected_checked :
                    R.drawable.indicator_selected);
        } else {
            iconRes.setValue((agree.getValue() == Boolean.TRUE) ?
                    R.drawable.indicator_checked :
                    R.drawable.indicator_normal);
        }
    }

    /**
     * Pages 0 to n-1 are the category cards in the given order and page n is the single agreement
     * card, so the count is always one more than the number of categories.
     */
    class DataTypePagerAdapter extends FragmentStatePagerAdapter {
        public AgreementCardFragment agreementFragment = AgreementCardFragment.newInstance();
        public List<DataTypeCardFragment> cardFragments;

        public DataTypePagerAdapter(FragmentManager fm, Collection<DataTypeCategory> categories) {
            super(fm);
            cardFragments = Functional.map(categories, category -> {
                val fragment = DataTypeCardFragment.newInstance(category);
                // Each card reports a consent click back so the pager can step forward to the next
                // page.
                fragment.setOnClickConsentListener(() -> onConsentClick(ConsentFragment.this));
                return fragment;
            });
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int i) {
            if (i == cardFragments.size()) {
                return agreementFragment;
            } else {
                return cardFragments.get(i);
            }
        }

        @Override
        public int getCount() {
            return cardFragments.size() + 1;
        }
    }

    public static void onConsentClick(ConsentFragment consentFragment) {
        val currentIndex = consentFragment.pager.getCurrentItem();
        // The current page is captured now and checked again after 400 ms; the pager advances only
        // if the user has not moved to another page in between. For example, a consent on page 1
        // moves to page 2, and a consent on the last category card moves to the agreement page.
        consentFragment.handler.postDelayed(() -> {
            // when consent is clicked, check if currently viewing page is same as consented
            if (currentIndex != consentFragment.pager.getCurrentItem()) {
                return;
            }
            // if it is, move to next page
            consentFragment.pager.setCurrentItem(currentIndex + 1);
        }, 400L);
    }
}
