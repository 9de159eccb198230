/*
 * Turns a bean into JSON with Gson and keeps it in SharedPreferences under a key; restoring reads
 * the string back and has Gson build an instance of the caller's class.
 */
package it.zenbevel.immergas.ui.fragments.beans;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BaseFragBean {
    public String toJSon() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public boolean saveToSharedPrefs(SharedPreferences prefs, String key){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, this.toJSon());
        // commit writes synchronously and returns whether it succeeded, which the caller gets
        // back.
        return editor.commit();
    }

    public static BaseFragBean restoreFromSharedPrefs(SharedPreferences prefs, String key, Class retClass){
        return restoreBean(prefs.getString(key, ""), retClass);
    }

    public static BaseFragBean restoreBean(String curSettings, Class retClass){
        // A missing key reads as the empty default, so it returns null just as null input does.
        if (curSettings != null && !curSettings.equals(""))
        {
            Gson gson = new GsonBuilder().create();
            // retClass must be a BaseFragBean subclass, or this cast throws ClassCastException.
            return (BaseFragBean) gson.fromJson(curSettings, retClass);
        }
        // Nothing stored: no bean to restore
        return null;
    }

}
