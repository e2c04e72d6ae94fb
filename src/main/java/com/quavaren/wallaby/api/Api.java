/*
 * Converts lists of Api objects to and from a JSON array whose entries each hold an integer "type"
 * and a "settings" object, using the nested converter registered for Api. On reading, the
 * converter maps the integer to an ApiType and passes the settings to ApiType.instantiateApi,
 * which picks the concrete subclass. Subclasses read their settings through the protected getters,
 * and equality and hashing use both type and settings.
 */
package com.quavaren.wallaby.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class Api {
	protected ApiType _type;
	protected JsonObject _settings;

	public static String toJsonString(List<Api> apis) {
		Gson gson = new GsonBuilder().registerTypeAdapter(Api.class, new ApiGsonConverter()).create();
		Type apiType = new TypeToken<List<Api>>() {}.getType();
		return gson.toJson(apis, apiType);
	}

	public static ArrayList<Api> fromJsonString(String json) {
		Gson gson = new GsonBuilder().registerTypeAdapter(Api.class, new ApiGsonConverter()).create();
		Type apiType = new TypeToken<ArrayList<Api>>() {}.getType();
		try {
			return gson.fromJson(json, apiType);

		} catch (JsonSyntaxException e) {
			// Malformed JSON gives an empty list instead of an exception.
			return new ArrayList<>(0);
		}
	}

	protected Api(ApiType type, JsonObject settings) {
		// A null type becomes UNKNOWN, so serialize can call getValue on it.
		_type = type == null ? ApiType.UNKNOWN : type;
		_settings = settings;
	}

	protected String getSettingString(String name) {
			// Relies on _settings being non-null, which the deserializer ensures by substituting
			// an empty object; an absent key gives null.
			JsonElement e = _settings.get(name);
			return (e != null) ? e.getAsString() : null;
	}

	protected boolean getSettingsBoolean(String name, boolean defaultValue) {
		JsonElement e = _settings.get(name);
		// The default applies only when the key is absent.
		return (e != null) ? e.getAsBoolean() : defaultValue;
	}

	public ApiType getType() {
		return _type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Gives 31*(31 + settingsHash) + typeHash, built from the same two fields that equals
		// compares.
		result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
		result = prime * result + ((_type == null) ? 0 : _type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so two different subclasses with equal settings and type are never
		// equal.
		if (getClass() != obj.getClass())
			return false;
		Api other = (Api) obj;
		if (_settings == null) {
			if (other._settings != null)
				return false;
		} else if (!_settings.equals(other._settings))
			return false;
		return _type == other._type;
	}


    public static class ApiGsonConverter implements GsonCustomDeserializer<Api>, JsonSerializer<Api> {


        @Override
        public JsonElement serialize(Api exportable, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject api = new JsonObject();
            api.addProperty("type", exportable._type.getValue());
            api.add("settings", exportable._settings);
            return api;
        }

        @Override
        public Api deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

            JsonObject obj = json.getAsJsonObject();
            JsonElement typeValue = obj.get("type");
            if (typeValue == null) {
                throw new JsonParseException("Missing type field in Api");
            }
            // Codes with no enum constant, for example 4, resolve to UNKNOWN and so become an
            // UnknownApi.
            ApiType apiType = ApiType.getForValue(typeValue.getAsInt());

            JsonElement settings = obj.get("settings");

            // A missing or non-object settings value is replaced by an empty object, so the
            // setting getters always have an object to read.
            if (settings == null || !settings.isJsonObject()) {
                settings = new JsonObject();
            }
            return ApiType.instantiateApi(apiType, settings.getAsJsonObject());
        }

        @Override
        public Type getType() {
            return Api.class;
        }
    }
}
