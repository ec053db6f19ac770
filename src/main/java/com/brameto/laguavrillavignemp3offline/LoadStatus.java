package com.brameto.laguavrillavignemp3offline;

// What a playlist manager last did with its playlist; stored by name in its preferences.
public enum LoadStatus {
    /**
     * Names are stored, so a renamed constant no longer matches values saved before.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
