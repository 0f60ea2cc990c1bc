package org.zennovia.ui.utils;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;

public class LiveDataUtils {

    public static <T> void bind(LifecycleOwner owner,
                                LiveData<T> liveData,
                                Observer<T> observer) {
        liveData.observe(owner, observer);
        observer.onChanged(liveData.getValue());
    }

}
