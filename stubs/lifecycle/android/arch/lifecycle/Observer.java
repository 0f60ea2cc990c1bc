// Stand-in for android.arch.lifecycle.Observer (android.arch.lifecycle:livedata-core), which no registry serves.
package android.arch.lifecycle;

import android.support.annotation.Nullable;

public interface Observer<T> {

    void onChanged(@Nullable T t);
}
