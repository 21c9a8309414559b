/*
 * Converts org.json objects to plain Gson maps and pulls nested maps or lists out of them,
 * returning null instead of throwing when an entry is missing or has the wrong type.
 */
package tv.ixtavik.publisher.tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class JsonSerialization {

	public static Map<String,Object> getJsonRootMap(JSONObject root){
		return new Gson().fromJson(root.toString(),
				new TypeToken<Map<String,Object>>() {}.getType());
	}

	public static Map<String,Object> getMap(String key,Map<String,Object> map){
		try {
			// Looks inside a nameValuePairs entry first, so this only finds keys in maps that
			// carry that wrapper.
			Map<String,Object> nameValuePairsMap = (Map<String,Object>)map.get("nameValuePairs");
			return (Map<String,Object>)nameValuePairsMap.get(key);
		}catch (Exception exception){
		}
		return null;
	}

	public static ArrayList<Map<String,Object>> getArray(String key,Map<String,Object> map){
		try {
			return (ArrayList<Map<String, Object>>) map.get(key);
		}catch (Exception e){
		}
		return null;
	}

}
