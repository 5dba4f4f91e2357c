package com.garnomex.supermarket.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in customer's values, kept in the app's SharedPreferences.
 */
public class Session {

    /**
     * Every Session uses this one file, so values set through one instance are seen by all others.
     */
    private static final String PREFER_NAME = "supermarket";

    SharedPreferences pref;

    public Session(Context context) {
        pref = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
    }

    /** Gives an empty string for a key never set, as the value goes straight into a request. */
    public String getData(String key) {
        return pref.getString(key, "");
    }

    public void setData(String key, String value) {
        // apply() writes to disk later, but getData sees the new value at once.
        pref.edit().putString(key, value).apply();
    }
}
