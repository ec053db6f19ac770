// Stand-in for the ad service: it shows no ad and reaches no network.
package com.brameto.laguavrillavignemp3offline;

import android.app.Activity;
import android.view.ViewGroup;

public class AdManager {
    public static void showContentAd(Activity activity, ViewGroup adLayout) {
    }

    public static void refreshAds() {
    }
}
