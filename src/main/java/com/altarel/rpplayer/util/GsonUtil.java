/*
 * Thin wrappers around Gson that create a new Gson instance for each call, plus a quick check of
 * whether a string looks like a JSON object or array.
 */
package com.altarel.rpplayer.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class GsonUtil<T> {

    /**
     * Unlike the Type overload below, this one lets JsonSyntaxException propagate; the Type
     * overload prints it and returns null.
     */
    public static <T> T fromJson(String json, Class<T> t) {
        Gson gson = new Gson();
        return gson.fromJson(json, t);
    }
    public static <T> T fromJson(String json, Type t) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, t);
        }  catch(JsonSyntaxException ex){
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isJsonFormat(String jsonStr)
    {
        if (!StringUtil.isStringValid(jsonStr))
        {
            return false;
        }
        jsonStr = jsonStr.trim();
        // Checks only the first and last non-blank characters, so "{x}" passes even though it is
        // not valid JSON.
        if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
            return true;
        }else if (jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
            return true;
        }else{
            return false;
        }
    }
}
