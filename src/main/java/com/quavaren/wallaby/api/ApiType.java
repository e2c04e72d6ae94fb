/*
 * Lists the integration kinds with the integer codes stored in serialized JSON and maps codes back
 * to constants. It also decides which Api to expose for a type and builds concrete Api subclasses
 * during deserialization.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.PushManagerInterface;
import com.quavaren.wallaby.PushProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

public enum ApiType implements EnumConverter<ApiType, Integer> {
	UNKNOWN(0),
	FACEBOOK(1),
	TWITTER(2),
	LOCALYTICS(3),
	/**
	 * Codes are not contiguous, so gaps such as 4 or 6 fall back to UNKNOWN in getForValue.
	 */
	GOOGLE_ANALYTICS(5),
	TRITON_LOYALTY(10),
	GOOGLE_CAST(11),
	GIGYA(12),
	JACAPUSH(15),
	APTIVADA(16),
	OAUTH(17);

	private static final ReverseEnumMap<ApiType, Integer> REVERSEMAP = new ReverseEnumMap<>(ApiType.class);
	private final int _value;

	public static ApiType getForValue(int value) {
		ApiType t = REVERSEMAP.get(value);
		return t != null ? t : ApiType.UNKNOWN;
	}

	ApiType(int v) {
		_value = v;
	}

	public int getValue() {
		return _value; 
	}

	@Override
	public Integer convert() {
		return _value;
	}

	/**
	 * JACAPUSH ignores the config and exists only when the push manager reports the JACAPUSH
	 * provider; every other type comes from the config, or is null when there is no config.
	 */
	public static Api getApiOfType(ApiType type, AppConfig config, PushManagerInterface pushManager) {
		if (type == ApiType.JACAPUSH) {
			if (pushManager != null && pushManager.getPushMessagingProvider() == PushProvider.JACAPUSH) {
				return new Jacapush();
			} else {
				return null;
			}
		}

		return config != null ? config.getApiOfType(type) : null;
	}

	static Api instantiateApi(ApiType type, JsonObject settings) {
		if (type != null) {
			switch(type) {
				case FACEBOOK:
					return new Facebook(settings);
				case TWITTER:
					return new Twitter(settings);
				case LOCALYTICS:
					return new Localytics(settings);
				case GOOGLE_ANALYTICS:
					return new GoogleAnalytics(settings);
				case TRITON_LOYALTY:
					return new TritonLoyalty(settings);
				case GOOGLE_CAST:
					return new GoogleCast(settings);
				case GIGYA:
					return new Gigya(settings);
				case JACAPUSH:
					return new Jacapush(settings);
				case APTIVADA:
					return new Aptivada(settings);
				case OAUTH:
					return new OAuth(settings);
			}
		}
		// UNKNOWN, a null type and any constant without a case all end up here.
		return new UnknownApi(type, settings);
	}
}
