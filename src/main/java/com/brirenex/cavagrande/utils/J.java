package com.brirenex.cavagrande.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient JSON readers: a missing or null key gives the default instead of an exception.
 */
public class J {

    /**
     * "" when the key is missing or null.
     */
    public static String getString(JSONObject o, String key) {
        return getString(o, key, "");
    }

    public static String getString(JSONObject o, String key, String def) {
        return o.isNull(key) ? def : o.optString(key, def);
    }

    /**
     * 0 when missing; numeric strings are parsed.
     */
    public static int getInt(JSONObject o, String key) {
        return o.optInt(key);
    }

    /**
     * Accepts true/false as well as the 1/0 and "1"/"0" flags servers send.
     */
    public static boolean getBool(JSONObject o, String key, boolean def) {
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL)
            return def;
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    /**
     * Empty when the key is missing or not an array.
     */
    public static String[] getStringArray(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        String[] s = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < s.length; i++)
            s[i] = a.optString(i);
        return s;
    }

    /**
     * Parses a raw resource; null when it can't be read or isn't an array.
     */
    public static JSONArray getJSONArray(int rawId, Context context) {
        String s = Utils.getRawString(rawId, context);
        try {
            return s == null ? null : new JSONArray(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getJSONObject(int rawId, Context context) {
        String s = Utils.getRawString(rawId, context);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }
}
