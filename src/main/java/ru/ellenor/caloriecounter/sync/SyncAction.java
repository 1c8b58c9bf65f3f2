/*
 * Represents one insert, update or delete of a row in a named table. It is built either from a
 * JSON object or from a table and action, and is written back as JSON members with no enclosing
 * braces. Column values are kept as strings in data.
 */
package ru.ellenor.caloriecounter.sync;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ellenor.caloriecounter.utils.Utils;

public class SyncAction {
	
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_INSERT = "insert";
	public static final String ACTION_DELETE = "delete";
	
	public Hashtable<String, String> data = new Hashtable<String, String>();
	public String action;
	public long age;
	public long id;
	public String table;
	

	public SyncAction() {
		
	}
	
	public SyncAction(String table, JSONObject obj) throws JSONException {
		
		this.table = table;
		
		// The opt getters return an empty string or 0 for missing keys, so an absent id stays 0,
		// and toJSON then leaves it out.
		action = obj.optString("action");
		id = obj.optLong("id");
		age = obj.optLong("age");
		
		JSONObject dataObj = obj.optJSONObject("data");
		
		if (dataObj == null) {
			return;
		}
		
		// When the data object is absent, the early return keeps the empty table from the field
		// initializer.
		data = new Hashtable<String, String>();
		
		Iterator<String> iter = dataObj.keys();
		
		while (iter.hasNext()) {
			
			String key = iter.next();
			
			data.put(key, dataObj.getString(key));
		}

	}

	public SyncAction(String table, String action) {
		
		this.table = table;
		this.action = action;
	}
	
	public String toJSON() {
		
		String json = 
				"\"table\": \"" + table + "\",\n" +
				"\"action\": \"" + action + "\",\n" +
				"\"age\": \"" + age + "\"";
		
		if (id != 0) {
			json += ",\n\"id\": \"" + id + "\"";
		}
		
		if (action.equals(ACTION_DELETE)) {
			
			return json;
		}
		
		// Таблица data есть только для этих действий
		// Во всех остальных - delete - она недействительна
		json += ",\n\"data\": {\n";
		
		// Hashtable enumeration order is unspecified, so member order can vary. A separator is
		// added only between entries: keys a=1 and b=2 give "a": "1",\n"b": "2".
		Enumeration<String> keys = data.keys();
		
		while (keys.hasMoreElements()) {
			
			String key = keys.nextElement();
			
			json += "\"" + key + "\": \"" + Utils.JsonEscape(data.get(key)) + "\"";
			
			if (keys.hasMoreElements()) {
				
				json += ",\n";
			}
			
		}
		
		json += "}";
		
		return json;
	}

}
