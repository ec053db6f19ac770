// Stand-in for the android.arch.lifecycle library (see Lifecycle.java): holds the last value.
package android.arch.lifecycle;

public class MutableLiveData<T> {
    private T value;

    public MutableLiveData() {
    }

    /**
     * Only stores the value, unlike the library, which notifies observers.
     */
    public void setValue(T value) {
        this.value = value;
    }
}
