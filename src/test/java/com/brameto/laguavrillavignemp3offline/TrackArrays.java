package com.brameto.laguavrillavignemp3offline;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Lets a test give Audio615688's four track arrays other entries than the shipped ones, which
 * hold plain tracks only: @Config(shadows = TrackArrays.class), then set().
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {
    /**
     * Static, so a value set in one test stays until set(null, ...) is called.
     */
    private static String[][] arrays;

    @RealObject
    private Resources realResources;

    // Files, titles, descriptions and types; null for the shipped arrays.
    public static void set(String[] files, String[] titles, String[] descriptions, String[] types) {
        // A null files argument drops all four arrays; any other null array is kept as given.
        arrays = files == null ? null : new String[][]{files, titles, descriptions, types};
    }

    @Implementation
    protected String[] getStringArray(int id) {
        int[] ids = {R.array.Audio615688_track_files, R.array.Audio615688_track_titles,
                R.array.Audio615688_track_descriptions, R.array.Audio615688_track_types};
        for (int i = 0; arrays != null && i < ids.length; i++) {
            if (id == ids[i]) {
                return arrays[i];
            }
        }
        // @Direct calls the real Resources method instead of this shadow, so the call does not
        // loop back here.
        return reflector(ResourcesReflector.class, realResources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
