package org.zennovia.ui.utils;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;

/**
 * Helpers for binding LiveData to views.
 */
public class LiveDataUtils {

    public static <T> void bind(LifecycleOwner owner,
                                LiveData<T> liveData,
                                Observer<T> observer) {
        liveData.observe(owner, observer);
        // a started owner gets the value from the registration itself, a destroyed one gets none
        Lifecycle.State state = owner.getLifecycle().getCurrentState();
        // An owner that is created but not yet started gets the current value pushed directly,
        // which is null if none was ever set.
        if (state != Lifecycle.State.DESTROYED && !state.isAtLeast(Lifecycle.State.STARTED)) {
            observer.onChanged(liveData.getValue());
        }
    }

}
