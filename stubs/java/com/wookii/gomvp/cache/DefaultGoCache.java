/* Stand-in for GoMVP's default cache: text values kept in SharedPreferences. */
package com.wookii.gomvp.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.wookii.gomvp.respository.GoDataSource;

public class DefaultGoCache implements GoDataSource.GoCache<String, String> {
    private final SharedPreferences preferences;

    public DefaultGoCache(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("go_cache", Context.MODE_PRIVATE);
    }

    @Override
    public void onAdd(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    @Override
    public String onQuery(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void onRemove(String key) {
        preferences.edit().remove(key).commit();
    }
}
