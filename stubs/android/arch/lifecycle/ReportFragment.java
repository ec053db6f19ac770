// Stand-in for the android.arch.lifecycle library (see Lifecycle.java): nothing to report to.
package android.arch.lifecycle;

import android.app.Activity;

public class ReportFragment {
    /**
     * Empty here; the library adds a fragment that reports lifecycle events.
     */
    public static void injectIfNeededIn(Activity activity) {
    }
}
