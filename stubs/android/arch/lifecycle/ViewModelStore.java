// Stand-in for the android.arch.lifecycle library (see Lifecycle.java): the app keeps no view models.
package android.arch.lifecycle;

public class ViewModelStore {
    public ViewModelStore() {
    }

    /**
     * Empty here; the library calls onCleared on each stored model.
     */
    public final void clear() {
    }
}
