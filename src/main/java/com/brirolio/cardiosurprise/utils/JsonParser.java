/*
 * Static Gson helpers: marshall writes an object to JSON, and the unmarshall overloads read JSON
 * into a Class or into a full generic Type.
 */
package com.brirolio.cardiosurprise.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class JsonParser {

    public static <T> String marshall(final T aObject) {
        Type type = new TypeToken<T>() {}.getType();

        Gson gson = new Gson();
        return gson.toJson(aObject, type);
    }

    public static <T> T unmarshall(final String aVal, final Class<T> aClass) {
        Gson gson = new Gson();
        return gson.fromJson(aVal, aClass);
    }

    /**
     * Use this overload for generic targets such as lists.
     */
    public static <T> T unmarshall(final String aVal, final Type aType) {
        Gson gson = new Gson();
        return gson.fromJson(aVal, aType);
    }
}
