/*
 * Extends org.json's JSONObject so callers can put values without handling JSONException, and
 * turns text into objects that answer null or empty instead of throwing.
 */
package com.renrovan.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSONObject whose puts never throw, with helpers that parse text into it.
 */
public class Json extends JSONObject {

	public Json() {
		super();
	}

	/**
	 * Copies the top-level entries of jsonObject; a null object gives an empty Json.
	 */
	public Json(JSONObject jsonObject) {
		super();
		if (jsonObject != null) {
			// Only top-level keys are walked; nested objects and arrays are carried over as opt
			// returns them.
			for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
				String key = keys.next();
				putSafe(key, jsonObject.opt(key));
			}
		}
	}

	/**
	 * Parses text as a JSON object; null for null text or text that is not a JSON object.
	 */
	public static Json json(String text) {
		// Asks for null on bad text so that a failed parse yields null rather than an empty Json.
		JSONObject jsonObject = createJsonObject(text, false);
		return jsonObject != null ? new Json(jsonObject) : null;
	}

	/**
	 * Parses text as a JSON object. When it can't be parsed, an empty object is returned if
	 * emptyWhenInvalid is set, otherwise null.
	 */
	public static JSONObject createJsonObject(String text, boolean emptyWhenInvalid) {
		// Null or empty text never reaches the parser, so it takes the same invalid answer as
		// malformed text.
		if (text != null && text.length() > 0) {
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
				// falls through to the invalid answer
			}
		}
		return emptyWhenInvalid ? new JSONObject() : null;
	}

	/**
	 * Puts value under key; a null key or a value JSON can't hold is skipped.
	 */
	public Json putSafe(String key, Object value) {
		return putSafe(this, key, value);
	}

	/**
	 * Puts value into self and returns self, so subclasses keep their own type in chained calls.
	 */
	public <T extends JSONObject> T putSafe(T self, String key, Object value) {
		// A null self is handed back as null, untouched.
		if (self != null && key != null) {
			try {
				self.put(key, value);
			} catch (JSONException e) {
				// a value JSON can't hold, such as NaN, is left out
			}
		}
		return self;
	}
}
