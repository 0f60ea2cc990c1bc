// Stand-in for android.arch.lifecycle.ViewModelStore (android.arch.lifecycle:viewmodel), which no registry serves.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/** The ViewModels of one owner (an activity or a fragment), kept by key while the owner lives. */
public class ViewModelStore {

    private final Map<String, ViewModel> viewModels = new HashMap<>();

    final void put(String key, ViewModel viewModel) {
        ViewModel previous = viewModels.put(key, viewModel);
        if (previous != null) {
            previous.onCleared();
        }
    }

    final ViewModel get(String key) {
        return viewModels.get(key);
    }

    public final void clear() {
        for (ViewModel viewModel : viewModels.values()) {
            viewModel.onCleared();
        }
        viewModels.clear();
    }
}
