package com.quavaren.wallaby.volley;

import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

/**
 * A Gson deserializer that names the type it reads, for registering it with a GsonBuilder.
 */
public interface GsonCustomDeserializer<T> extends JsonDeserializer<T> {

    /**
     * The type to pass to GsonBuilder.registerTypeAdapter, as AppConfig.fromJson does.
     */
    Type getType();
}
