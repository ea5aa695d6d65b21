/*
 * Wraps a json-simple JSONObject so that reads never throw. Each typed getter returns the caller's
 * default when the key is absent, maps to null, or its text does not parse. Nested objects and
 * arrays are turned back into JSON text with toString and parsed again into new wrappers, so a
 * missing or malformed child comes back as an empty wrapper rather than null.
 */
package com.lannorix.alib.utils.data;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A wrapper of org.json.simple.JSONObject for easy use
 * Make all methods getters return default values when the specified key does not exist.
 */
public class JSimpleJSONObject {

	private JSONObject obj;

	public JSimpleJSONObject() {
		obj = new JSONObject();
	}

	/**
	 * A null or empty string gives an empty object. Text that fails to parse, or that parses to
	 * something other than an object (the cast fails), also gives an empty object after the stack
	 * trace is printed.
	 */
	public JSimpleJSONObject(String json) {
		if(json == null || json.length() == 0) {
			obj = new JSONObject();
		} else {
			try {
				JSONParser parser = new JSONParser();
				obj = (JSONObject)parser.parse(json);
			} catch(Exception e) {
				obj = new JSONObject();
				e.printStackTrace();
			}
		}
	}

	public boolean containsKey(String key) {
		return obj.containsKey(key);
	}

	public void put(String key, Object object) {
		if(obj == null) {
			obj = new JSONObject();
		}
		obj.put(key, object);
	}

	public String getString(String key, String defaultValue) {
		// A key mapped to null counts as missing. Other values come back as their toString text,
		// so a number 5 returns "5".
		return obj.containsKey(key) && obj.get(key) != null ? obj.get(key).toString() : defaultValue;
	}

	/**
	 * The value's text must be a plain integer: "12" gives 12, but a decimal such as 12.5 fails to
	 * parse and the default is kept.
	 */
	public int getInteger(String key, int defaultValue) {
		int retV = defaultValue;
		if(obj.containsKey(key) && obj.get(key) != null) {
			try {
				retV = Integer.parseInt(obj.get(key).toString());
			} catch(Exception e) {
			}
		}
		return retV;
	}

	public float getFloat(String key, float defaultValue) {
		float retV = defaultValue;
		if(obj.containsKey(key) && obj.get(key) != null) {
			try {
				retV = Float.parseFloat(obj.get(key).toString());
			} catch(Exception e) {
			}
		}
		return retV;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		boolean retV = defaultValue;
		if(obj.containsKey(key) && obj.get(key) != null) {
			try {
				// parseBoolean does not throw. Any text other than a case-insensitive "true", such
				// as "1", yields false instead of the default.
				retV = Boolean.parseBoolean(obj.get(key).toString());
			} catch(Exception e) {
			}
		}
		return retV;
	}

	public Object getObject(String key)
	{
		// A missing or null key returns a new plain Object, not null.
		return obj.containsKey(key) && obj.get(key) != null ? obj.get(key) : new Object();
	}

	/**
	 * A child that is a string rather than an object, e.g. "abc", fails to parse in the
	 * constructor and so yields an empty wrapper.
	 */
	public JSimpleJSONObject getJSONObject(String key) {
		JSimpleJSONObject retObj = null;
		if(obj.containsKey(key) && obj.get(key) != null) {
			try {
				retObj = new JSimpleJSONObject(obj.get(key).toString());
			} catch(Exception e) {
				e.printStackTrace();
				retObj = new JSimpleJSONObject();
			}
		} else {
			retObj = new JSimpleJSONObject();
		}
		return retObj;
	}

	public JSimpleJSONArray getJSONArray(String key) {
		JSimpleJSONArray retArr = null;
		if(obj.containsKey(key) && obj.get(key) != null) {
			try {
				retArr = new JSimpleJSONArray(obj.get(key).toString());
			} catch(Exception e) {
				e.printStackTrace();
				retArr = new JSimpleJSONArray();
			}
		} else {
			retArr = new JSimpleJSONArray();
		}
		return retArr;
	}

	public String toJSONString() {
		// Same lazy guard as put, so serializing always has an object to write.
		if(obj == null) {
			obj = new JSONObject();
		}
		return obj.toJSONString();
	}
}
