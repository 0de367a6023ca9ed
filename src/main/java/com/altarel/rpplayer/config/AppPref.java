package com.altarel.rpplayer.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.altarel.rpplayer.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for managing setting and getting application preferences.
 */
public class AppPref
{
    private static final String TAG = "AppPref";

    /**
     * Returns the preferences base name.
     * @param context context to use
     * @return preferences base name for this application
     */
    public static String getPreferencesBaseName(Context context)
    {
        return context.getPackageName();
    }

    /**
     * A generic method for storing/persisting objects
     * to preferences.
     *
     * @param key key associated with the property
     * @param value object value associated with the key
     */
    public static void setPrefObject(String key, Object value)
    {
        Context context = MyApplication.getInstance();
        // Every accessor opens the same file, named after the package plus "_preferences". A value
        // written through one overload can therefore be read by any getter that uses the same key
        // and type.
        SharedPreferences.Editor editor = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE).edit();

        String string = null;
        if (value != null)
        {
            // Serialize object to a string using Base64 encoding
            try
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(value);
                objectOutputStream.close();
                byte[] arr = byteArrayOutputStream.toByteArray();
                // NO_WRAP keeps the encoded value on one line, and the decoder uses the same flag.
                string = Base64.encodeToString(arr, Base64.NO_WRAP);
            }
            catch (Exception e)
            {
                // When serialization fails, string stays null. The key is then still written with
                // null, which clears any earlier value instead of leaving it in place.
                Log.e(TAG, "Could not serialize object", e);
            }
        }

        editor.putString(key, string);
        // apply writes asynchronously. A read that runs straight after still sees the new value
        // through the same SharedPreferences instance.
        editor.apply();

        // Post notification
        postPrefsChangeNotification();
    }

    /**
     * A generic method for storing/persisting simple key/value pair types
     * to preferences.
     *
     * @param key key associated with the property
     * @param value string value associated with the key
     */
    public static void setPref(String key, String value)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences.Editor editor = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();

        // Post notification
        postPrefsChangeNotification();
    }

    /**
     * A generic method for storing/persisting simple key/value pair types
     * to preferences.
     *
     * @param key key associated with the property
     * @param value long value associated with the key
     */
    public static void setPref(String key, long value)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences.Editor editor = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();

        // Post notification
        postPrefsChangeNotification();
    }

    /**
     * A generic method for storing/persisting simple key/value pair types
     * to preferences.
     *
     * @param key key associated with the property
     * @param value boolean value associated with the key
     */
    public static void setPref(String key, boolean value)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();

        // Post notification
        postPrefsChangeNotification();
    }

    /**
     * A generic method for storing/persisting a List of string types
     * to preferences.
     *
     * @param key key associated with the property
     * @param strings list associated with the key
     */
    public static void setPref(String key, List<String> strings)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences.Editor editor = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE).edit();

        // A list is stored as a count under key_size plus one entry per index. For example, key
        // "k" with two items writes k_size=2, k_0 and k_1.
        editor.putInt(key + "_size", strings.size());

        for (int i = 0; i < strings.size(); i++)
        {
            // Entries from an earlier, longer list are not removed. Readers stop at the new size,
            // so those stale entries stay hidden.
            editor.putString(key + "_" + i, strings.get(i));
        }

        editor.apply();

        // Post notification
        postPrefsChangeNotification();
    }

    /**
     * Post notification that preferences have changed.
     * Currently does nothing.
     */
    public static void postPrefsChangeNotification()
    {
    }

    /**
     * A generic method for accessing/retrieving objects
     * from preferences.
     *
     * @param key key associated with the property
     * @param defaultValue default value to be returned if associated key/value is not found
     * @return object associated with the key
     */
    public static Object getPrefObject(String key, Object defaultValue)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        String string = pref.getString(key, null);
        Object value = defaultValue;

        // An empty or missing string returns defaultValue without trying to decode.
        if ((string != null) && (string.length() > 0))
        {
            // Deserialize object from a string using Base64 decoding
            try
            {
                byte[] buffer = Base64.decode(string, Base64.NO_WRAP);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                ObjectInputStream ois = new ObjectInputStream(bais);
                value = ois.readObject();
            }
            catch (Exception e)
            {
                // Any decoding or class error falls back to defaultValue, so the caller cannot
                // tell corrupt data apart from a missing key.
                Log.e(TAG, "Could not deserialize object", e);
            }
        }

        return value;
    }

    /**
     * A generic method to remove a list of string types
     * from preferences.
     *
     * @param key key associated with the property
     */
    public static void removeStringListFromPref(String key)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Removal relies on the stored count. Stale entries past that count, left by an earlier
        // longer list, are not deleted.
        int size = pref.getInt(key + "_size", 0);

        for (int i = 0; i < size; i++)
        {
            editor.remove(key + "_" + i);
        }

        editor.remove(key + "_size");
        editor.apply();

        // Post notification
        postPrefsChangeNotification();
    }

    /**
     * A generic method for accessing/retrieving a list of strings
     * from preferences.
     *
     * @param key key associated with the property
     * @return value associated with the key
     */
    public static List<String> getPref(String key)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        List<String> value = new ArrayList<String>();

        int size = pref.getInt(key + "_size", 0);

        for (int i = 0; i < size; i++)
        {
            // An index missing below the stored size is read as an empty string, so the list
            // length always equals the stored size.
            value.add(pref.getString(key + "_" + i, ""));
        }

        return value;
    }

    /**
     * A generic method for accessing/retrieving simple key/value pairs
     * from preferences.
     *
     * @param key key associated with the property
     * @param defaultValue default value to be returned if associated key/value is not found
     * @return value associated with the key
     */
    public static boolean getPref(String key, boolean defaultValue)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        boolean value = pref.getBoolean(key, defaultValue);
        return value;
    }

    /**
     * A generic method for accessing/retrieving simple key/value pairs
     * from preferences.
     *
     * @param context context to use
     * @param key key associated with the property
     * @param defaultValue default value to be returned if associated key/value is not found
     * @return value associated with the key
     */
    public static boolean getPref(Context context, String key, boolean defaultValue)
    {
        // This overload takes the context from the caller, so it can be used without going through
        // the application singleton.
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        boolean value = pref.getBoolean(key, defaultValue);
        return value;
    }

    /**
     * A generic method for accessing/retrieving simple key/value pairs
     * from preferences.
     *
     * @param key key associated with the property
     * @param defaultValue default value to be returned if associated key/value is not found
     * @return value associated with the key
     */
    public static String getPref(String key, String defaultValue)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        String value = pref.getString(key, defaultValue);
        return value;
    }

    /**
     * A generic method for accessing/retrieving simple key/value pairs
     * from preferences.
     *
     * @param key key associated with the property
     * @param defaultValue default value to be returned if associated key/value is not found
     * @return value associated with the key
     */
    public static long getPref(String key, long defaultValue)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE);
        long value = pref.getLong(key, defaultValue);
        return value;
    }

    /**
     * A generic method for accessing/deleting simple key/value pairs
     * from preferences.
     *
     * @param key key associated with the property
     */
    public static void removePref(String key)
    {
        Context context = MyApplication.getInstance();
        SharedPreferences.Editor editor = context.getSharedPreferences(getPreferencesBaseName(context) + "_preferences", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();

        // Post notification
        postPrefsChangeNotification();
    }
}
