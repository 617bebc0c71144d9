package com.raldaro.towaiter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldaro.towaiter.MyApp;
import com.google.gson.Gson;

/**
 * One preferences file for the whole app. Writes are committed at once, so the next read, from
 * any screen, sees them.
 */
public class SharedPref {

    private final SharedPreferences prefs;

    private SharedPref(Context context) {
        // A callback may run after its fragment was detached and pass a null activity.
        prefs = (context != null ? context : MyApp.getInstance()).getSharedPreferences("towaiter", Context.MODE_PRIVATE);
    }

    public static SharedPref with(Context context) {
        return new SharedPref(context);
    }

    public void save(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void save(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Stored as JSON; read back with getObject.
     */
    public void save(String key, Object value) {
        prefs.edit().putString(key, new Gson().toJson(value)).commit();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * null when nothing is saved under key.
     */
    public <T> T getObject(String key, Class<T> a) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, a);
    }
}
