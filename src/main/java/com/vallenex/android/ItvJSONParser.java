/*
 * Used by ItvList to build each parsed element. getConstructor finds only a public constructor
 * that takes exactly a JSONObject; otherwise it throws NoSuchMethodException.
 */
package com.vallenex.android;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;

/**
 * Builds objects from JSON through their public (JSONObject) constructor.
 */
public class ItvJSONParser {
	/**
	 * An exception thrown by the constructor arrives wrapped in InvocationTargetException.
	 */
	public static <T> T parse(Class<T> cls, JSONObject json) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		return cls.getConstructor(JSONObject.class).newInstance(json);
	}
}
