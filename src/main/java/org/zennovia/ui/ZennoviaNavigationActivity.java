/*
 * Hosts fragments in one container and moves between them, using each fragment's class name as its
 * transaction tag, back stack entry name and registry key. navigateTo chooses between popping,
 * reusing or creating a fragment, then updateCurrentFragment marks the target as current and
 * registers its FragmentInfo. onBackPressed uses that registry to map the fragment shown after a
 * pop back to its info. fragmentManager is set in onCreate, so navigation has to wait until then.
 */
package org.zennovia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.StringJoiner;
import java8.util.function.Supplier;
import java8.util.stream.StreamSupport;

import org.zennovia.R;
import org.zennovia.sdk.internal.logger.ZennoviaLogger;

public class ZennoviaNavigationActivity extends AppCompatActivity {

    public FragmentManager fragmentManager;
    public FragmentInfo currentFragment;
    /**
     * Keyed by class name; filled by updateCurrentFragment and read when going back.
     */
    public Map<String, FragmentInfo> fragmentInfos;

    public ZennoviaNavigationActivity() {
        this.fragmentInfos = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    public void onBackPressed() {
        // At the root there is nothing to go back to, so the activity closes without popping.
        if (isRootFragment()) {
            finish();
            return;
        }
        super.onBackPressed();

        Fragment fragment = fragmentManager.findFragmentById(R.id.content_main);
        if (fragment == null) {
            finish();
            return;
        }
        // Only fragments whose class was registered earlier resolve here.
        updateCurrentFragment(fragmentInfos.get(fragment.getClass().getName()));
    }

    public void navigateTo(FragmentInfo fragmentInfo, boolean force) {
        Fragment fragmentToMove = fragmentManager.findFragmentByTag(fragmentInfo.className);
        List<String> backStackNames = getBackStackNames();

        // With force, the inclusive pop removes the target's own entry as well and a new instance
        // is added, so [A, B, C] with target A ends as a fresh [A]; without force, flag 0 pops
        // only the entries above it, leaving the existing A alone in [A].
        if (force && backStackNames.contains(fragmentInfo.className)) {
            // if force == true, destroy the existing instance of the fragment and start over again.
            // this ensures the target fragment is at the top of the backstack.
            fragmentManager.popBackStackImmediate(fragmentInfo.className, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment fragment = fragmentInfo.create();
            fragmentManager.beginTransaction().add(R.id.content_main, fragment, fragmentInfo.className)
                    .addToBackStack(fragmentInfo.className).commit();

        } else if (backStackNames.contains(fragmentInfo.className)) {
            // no need for operations. just pop till to its position
            fragmentManager.popBackStackImmediate(fragmentInfo.className, 0);

        } else if (fragmentToMove != null) {
            // fragment that matches to the Fragment class found.
            // this fragment hasn't been popped yet so it's deliverable.
            ZennoviaLogger.i("Existing fragment %s", fragmentInfo.className);
            // A tagged fragment that is not on the back stack is swapped in without a back stack
            // entry, so going back does not restore the fragment it replaces.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_main, fragmentToMove, fragmentInfo.className)
                    .commit();

        } else {
            // no matching class found. this is a new fragment; create it, load it, and add to the backstack.
            ZennoviaLogger.i("New fragment %s", fragmentInfo.className);
            Fragment fragment = fragmentInfo.create();
            // commit runs later, so the back stack logged by updateCurrentFragment may not include
            // this entry yet.
            fragmentManager.beginTransaction().add(R.id.content_main, fragment, fragmentInfo.className)
                    .addToBackStack(fragmentInfo.className).commit();
        }

        // swap fragment info
        updateCurrentFragment(fragmentInfo);
    }

    public void navigateTo(FragmentInfo fragmentInfo) {
        navigateTo(fragmentInfo, false);
    }

    public void updateCurrentFragment(FragmentInfo fragmentInfo) {
        this.currentFragment = fragmentInfo;

        // The first FragmentInfo registered for a class name is kept, and later ones are ignored.
        if (!fragmentInfos.containsKey(fragmentInfo.className)) {
            fragmentInfos.put(fragmentInfo.className, fragmentInfo);
        }

        StringJoiner joiner = new StringJoiner(", ");
        StreamSupport.stream(getBackStackNames()).forEach(joiner::add);
        ZennoviaLogger.d("Current Fragment: %s (backstack = %s)",
                fragmentInfo.className,
                joiner.toString());
    }

    public boolean isRootFragment() {
        List<String> backStackNames = getBackStackNames();
        return backStackNames.isEmpty() ||
                (backStackNames.size() == 1 && backStackNames.get(0).equals(currentFragment.className));
    }

    public FragmentInfo getCurrentFragment() {
        return currentFragment;
    }

    public final List<String> getBackStackNames() {
        // Names run from the bottom entry at index 0 to the top; String.valueOf turns an unnamed
        // entry into the text null.
        List<String> backStackNames = new ArrayList<>(fragmentManager.getBackStackEntryCount());

        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            backStackNames.add(String.valueOf(fragmentManager.getBackStackEntryAt(i).getName()));
        }
        return backStackNames;
    }

    public static class FragmentInfo {

        public String className;
        public Supplier<Fragment> factory;

        public FragmentInfo(Class<? extends Fragment> klass, Supplier<Fragment> factory) {
            this.className = klass.getName();
            this.factory = factory;
        }

        public Fragment create() {
            // Each call asks the factory again, which navigateTo relies on when it needs a fresh
            // instance.
            return factory.get();
        }
    }
}
