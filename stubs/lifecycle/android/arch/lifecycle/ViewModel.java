// Stand-in for android.arch.lifecycle.ViewModel (android.arch.lifecycle:viewmodel), which no registry serves.
package android.arch.lifecycle;

public abstract class ViewModel {

    /** Called when the owner of its ViewModelStore is gone for good. */
    protected void onCleared() {
    }
}
