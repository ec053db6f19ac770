package com.brameto.laguavrillavignemp3offline;

import android.content.Context;

// Facts about the installed app.
public class AppInfo {
    // The theme of the application as the manifest gives it.
    public static int getThemeResId(Context context) {
        // This is 0 when the manifest sets no theme for the application.
        return context.getApplicationInfo().theme;
    }

    // The app's label; every theme of the app shows the same name.
    public static String getAppName(Context context, int themeResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
