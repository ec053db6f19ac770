// Stand-in for the analytics service the app reports to: it records nothing and reaches no network.
package com.brameto.laguavrillavignemp3offline;

public class Analytics {
    public static void logEvent(String category, String action, String label) {
    }
}
