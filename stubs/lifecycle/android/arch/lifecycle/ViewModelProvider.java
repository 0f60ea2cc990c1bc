// Stand-in for android.arch.lifecycle.ViewModelProvider (android.arch.lifecycle:viewmodel), which no registry serves.
package android.arch.lifecycle;

import android.app.Application;

/** Gives the ViewModel of a class from a store, creating it with the factory the first time. */
public class ViewModelProvider {

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        String key = ViewModelProvider.class.getName() + ":" + modelClass.getName();
        ViewModel viewModel = store.get(key);
        if (modelClass.isInstance(viewModel)) {
            return modelClass.cast(viewModel);
        }
        T created = factory.create(modelClass);
        store.put(key, created);
        return created;
    }

    /** Creates a ViewModel through its public no-argument constructor. */
    public static class NewInstanceFactory implements Factory {

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            try {
                return modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
        }
    }

    /** The factory that ViewModelProviders hands the application to. */
    public static class AndroidViewModelFactory extends NewInstanceFactory {

        public static AndroidViewModelFactory getInstance(Application application) {
            return new AndroidViewModelFactory(application);
        }

        public AndroidViewModelFactory(Application application) {
        }
    }
}
