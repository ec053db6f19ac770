/*
 * Reads the player type from the app's private preferences, where it is kept as a PlayerType
 * constant's name under one key.
 */
package com.brameto.laguavrillavignemp3offline;

import android.content.Context;
import android.content.SharedPreferences;

// The player settings shared by the audio screens.
public class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.brameto.laguavrillavignemp3offline.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    // A missing or unknown value gives STREAM.
    public static PlayerType loadPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The default is STREAM's name rather than null, so a missing key goes through the same
        // name match as a stored value.
        String name = preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching by hand avoids valueOf, which throws on a name no constant has, such as one
        // from an older set of values.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
