package com.lannorix.alib.utils.data;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper of org.json.simple.JSONArray for easy use, beside JSimpleJSONObject.
 * Unparsable input gives an empty array; getters return defaults instead of throwing.
 */
public class JSimpleJSONArray {

	private JSONArray arr;

	public JSimpleJSONArray() {
		arr = new JSONArray();
	}

	public JSimpleJSONArray(String json) {
		if(json == null || json.length() == 0) {
			arr = new JSONArray();
		} else {
			try {
				arr = (JSONArray)new JSONParser().parse(json);
			} catch(Exception e) {
				arr = new JSONArray();
				e.printStackTrace();
			}
		}
	}

	public int getSize() {
		return arr.size();
	}

	/**
	 * The element is re-parsed, so the result is a separate copy; a missing or non-object element gives an
	 * empty object.
	 */
	public JSimpleJSONObject getJSONObject(int index) {
		if(index >= 0 && index < arr.size() && arr.get(index) != null) {
			return new JSimpleJSONObject(arr.get(index).toString());
		}
		return new JSimpleJSONObject();
	}

	public List<String> toStringArray() {
		List<String> list = new ArrayList<>();
		for(Object o : arr) {
			list.add(o == null ? "" : o.toString());
		}
		return list;
	}

	public String toJSONString() {
		return arr.toJSONString();
	}
}
