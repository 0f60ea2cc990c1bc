// Stand-in for android.arch.lifecycle.LiveData (android.arch.lifecycle:livedata-core), which no registry serves.
// MediatorLiveData and Transformations of the served livedata 1.1.0 AAR build on it.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value that its observers see change. An observer bound to a lifecycle owner hears of it
 * only while the owner is started, gets the latest value when it becomes so, and is dropped
 * when the owner is destroyed; one observed forever is always active.
 */
public abstract class LiveData<T> {

    static final int START_VERSION = -1;

    private final Map<Observer<T>, Binding> bindings = new LinkedHashMap<>();
    private int activeCount;
    private T value;
    private int version = START_VERSION;

    /**
     * Re-observing with a different owner is ignored here; LiveData throws
     * IllegalArgumentException.
     */
    public void observe(LifecycleOwner owner, Observer<T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || bindings.containsKey(observer)) {
            return;
        }
        OwnerBinding binding = new OwnerBinding(owner, observer);
        bindings.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    /**
     * Ignored here even when bound to an owner; LiveData throws IllegalArgumentException then.
     */
    public void observeForever(Observer<T> observer) {
        if (bindings.containsKey(observer)) {
            return;
        }
        Binding binding = new Binding(observer);
        bindings.put(observer, binding);
        binding.setActive(true);
    }

    public void removeObserver(Observer<T> observer) {
        Binding binding = bindings.remove(observer);
        if (binding != null) {
            binding.detach();
            binding.setActive(false);
        }
    }

    public void removeObservers(LifecycleOwner owner) {
        for (Binding binding : new ArrayList<>(bindings.values())) {
            if (binding instanceof LiveData.OwnerBinding && ((LiveData.OwnerBinding) binding).owner == owner) {
                removeObserver(binding.observer);
            }
        }
    }

    public T getValue() {
        return value;
    }

    /**
     * No main-thread check here, unlike LiveData, which throws IllegalStateException off the main
     * thread.
     */
    protected void setValue(T value) {
        this.value = value;
        version++;
        for (Binding binding : new ArrayList<>(bindings.values())) {
            if (bindings.get(binding.observer) == binding) {
                binding.deliver();
            }
        }
    }

    int getVersion() {
        return version;
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    /** Called when the number of active observers goes from 0 to 1. */
    protected void onActive() {
    }

    /** Called when the number of active observers goes from 1 to 0. */
    protected void onInactive() {
    }

    private class Binding {
        final Observer<T> observer;
        boolean active;
        int seenVersion = START_VERSION;

        Binding(Observer<T> observer) {
            this.observer = observer;
        }

        void setActive(boolean active) {
            if (this.active == active) {
                return;
            }
            this.active = active;
            activeCount += active ? 1 : -1;
            if (active && activeCount == 1) {
                onActive();
            } else if (!active && activeCount == 0) {
                onInactive();
            }
            if (active) {
                deliver();
            }
        }

        void deliver() {
            if (active && seenVersion < version) {
                seenVersion = version;
                observer.onChanged(value);
            }
        }

        void detach() {
        }
    }

    private class OwnerBinding extends Binding implements GenericLifecycleObserver {
        final LifecycleOwner owner;

        OwnerBinding(LifecycleOwner owner, Observer<T> observer) {
            super(observer);
            this.owner = owner;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
            } else {
                setActive(state.isAtLeast(Lifecycle.State.STARTED));
            }
        }

        @Override
        void detach() {
            owner.getLifecycle().removeObserver(this);
        }
    }
}
