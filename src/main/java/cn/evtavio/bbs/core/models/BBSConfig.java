package cn.evtavio.bbs.core.models;

import android.content.Context;

import cn.evtavio.bbs.core.lib.Util;

/**
 * A server setting, kept in the app's settings under its name.
 */
public class BBSConfig {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void saveToCache(Context context) {
        Util.getSettingEditor(context).putString(name, value).commit();
    }

    // "" when the setting was never saved
    public static String getConfig(Context context, String name) {
        return Util.getSetting(context).getString(name, "");
    }
}
