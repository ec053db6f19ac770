// Stand-in for the android.arch.lifecycle library (see Lifecycle.java).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
