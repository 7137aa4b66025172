/*
 * A Gson deserializer that ignores the outer object and decodes only its "login" member into the
 * requested type.
 */
package com.zenlatia.converter;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UserSiteConverter<T> implements JsonDeserializer<T> {
    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement content = jsonObject.get("login");
        Log.d("response", " : " + json.toString());
        // Uses a fresh Gson, so this deserializer is not reapplied and no other registered
        // adapters are used. A missing "login" yields null, and non-object input makes
        // getAsJsonObject throw.
        return new Gson().fromJson(content, typeOfT);
    }
}
